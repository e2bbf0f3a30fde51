/*
 * Keeps an order total in step with its inputs: the derived quantity sums the list, the
 * updateTotal constraint multiplies that sum by the price into fTotal, and main feeds command-line
 * numbers in and prints the result after each added quantity. The debug listener is installed
 * before the Order is built, so the order's activity is recorded for the dialog opened at the end.
 */
package edu.belsavel.CoSI.example;

import edu.belsavel.CoSI.Calculator;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.CoSI.CosiDerivedProperty;
import edu.belsavel.CoSI.CosiInt;
import edu.belsavel.CoSI.CosiList;
import edu.belsavel.CoSI.debug.model.CosiDebugListener;
import edu.belsavel.CoSI.debug.view.CosiDebugView;

/**
 * Keeps an order's total up to date from its price and quantities, then opens the debug dialog.
 * Usage: OrderExample price quantity [quantity ...]
 */
public class OrderExample {

    public static class Order {
        final CosiInt fPrice = new CosiInt (0);
        final CosiList<Integer> fQuantities = CosiList.arrayList ();
        /**
         * Holds 0 and does not calculate until completeInitialization runs for this Order; its
         * calculator reads fQuantities, so each add to the list recalculates the sum.
         */
        final CosiDerivedProperty<Integer> fQuantity = CosiDerivedProperty.createUninitializedProperty (this, 0,
                new Calculator<Integer> () {
                    public Integer calculate () {
                        int sum = 0;
                        for (Integer quantity : fQuantities) {
                            sum += quantity;
                        }
                        return sum;
                    }
                });
        final CosiInt fTotal = new CosiInt (0);

        public Order () {
            // Must stay the constructor's last step: the derived quantity and updateTotal wait
            // until it runs.
            Cosi.completeInitialization (this, Order.class);
        }

        @CosiConstraint
        public void updateTotal () {
            // Reads both fQuantity and fPrice, so a change to either reruns this; e.g. price 3
            // with quantities 2 then 4 gives totals 6 and then 18.
            fTotal.set (fQuantity.get () * fPrice.get ());
        }
    }

    public static void main (String[] args) {
        if (args.length < 2) {
            System.err.println ("Usage: OrderExample price quantity [quantity ...]");
            return;
        }
        Cosi.setCosiListener (CosiDebugListener.INSTANCE);
        Order order = new Order ();
        // Integer.parseInt throws NumberFormatException for non-numeric arguments, which ends the
        // program before the dialog opens.
        order.fPrice.set (Integer.parseInt (args[0]));
        for (int i = 1; i < args.length; i++) {
            order.fQuantities.add (Integer.parseInt (args[i]));
            // Propagation runs inside add, so the printed quantity and total already include the
            // quantity just added.
            System.out.println ("Quantity " + order.fQuantity + " at " + order.fPrice + " = " + order.fTotal);
        }
        // Opens the dialog titled "Cosi Debug Tools", which reads what the listener recorded.
        new CosiDebugView ().showWindow ();
    }
}
