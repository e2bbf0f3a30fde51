/*
 * Exercises derived and overridable properties: values computed by a Calculator, recalculation
 * when a value it read changes, swapping the calculator, bean events as a trigger, waiting on an
 * owner's initialization, and a pinned override. The last test covers CosiPropertyChangeSupport
 * fired from inside a constraint.
 */
package edu.belsavel.CoSI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.beans.PropertyChangeSupport;

import org.junit.Test;

public class CosiDerivedPropertyTest {

    @Test
    public void derivedValueFollowsWhatItsCalculatorRead () {
        final CosiInt input = new CosiInt (2);
        // The initial 0 is replaced at once by the calculated 2 * 2 = 4.
        CosiDerivedProperty<Integer> derived = CosiDerivedProperty.createProperty (0, () -> input.get () * 2);
        assertEquals (Integer.valueOf (4), derived.get ());
        input.set (3);
        // Setting the input recalculates eagerly, so even a dependency-free read sees 3 * 2 = 6.
        assertEquals (Integer.valueOf (6), derived.getWithoutDependencies ());
        // The new calculator replaces the old one and runs at once: 3 + 100 = 103.
        derived.setCalc (() -> input.get () + 100);
        assertEquals (Integer.valueOf (103), derived.get ());
        // With no calculator the value becomes null, not the initial 0.
        derived.setCalc (null);
        assertNull (derived.get ());
    }

    @Test
    public void beanEventRecalculates () {
        final int[] plain = {1};
        // A plain array is not a CoSI value, so the calculator records no dependency on it.
        CosiDerivedProperty<Integer> derived = CosiDerivedProperty.createProperty (0, () -> plain[0]);
        PropertyChangeSupport support = new PropertyChangeSupport (this);
        // The derived property is itself a PropertyChangeListener; a fired event makes it
        // recalculate.
        support.addPropertyChangeListener (derived);
        plain[0] = 5;
        assertEquals (Integer.valueOf (1), derived.get ());
        support.firePropertyChange ("plain", 1, 5);
        assertEquals (Integer.valueOf (5), derived.get ());
    }

    @Test
    public void uninitializedPropertyWaitsForItsOwner () {
        final CosiInt input = new CosiInt (3);
        Object owner = new Object ();
        // Holds -1 without calculating until the owner completes; completion sits in finally so
        // the owner is never left unfinished if the assertion fails.
        CosiDerivedProperty<Integer> derived = CosiDerivedProperty.createUninitializedProperty (owner, -1, () -> input.get ());
        try {
            assertEquals (Integer.valueOf (-1), derived.get ());
        } finally {
            Cosi.completeInitialization (owner, Object.class);
        }
        assertEquals (Integer.valueOf (3), derived.get ());
    }

    @Test
    public void overriddenValueHoldsUntilOverridingStops () {
        final CosiInt input = new CosiInt (1);
        CosiOverridableProperty<Integer> property = CosiOverridableProperty.createProperty (0, () -> input.get () * 10);
        assertEquals (Integer.valueOf (10), property.get ());
        // While overridden, the input change to 2 is ignored; stopping recalculates to 2 * 10 =
        // 20.
        property.overrideValue (7);
        input.set (2);
        assertEquals (Integer.valueOf (7), property.get ());
        property.stopOverriding ();
        assertEquals (Integer.valueOf (20), property.get ());
    }

    @Test
    public void beanEventsQueueConstraintsAndCosiSupportRecordsNoDependency () {
        final CosiInt outer = new CosiInt (0);
        final CosiInt readByListener = new CosiInt (0);
        final int[] outerRuns = {0};
        final int[] listenerRuns = {0};
        final CosiPropertyChangeSupport support = new CosiPropertyChangeSupport (this);
        // A Constraint used as a bean listener: the event makes it run, so listenerRuns is already
        // 1 when addConstraint returns.
        support.addPropertyChangeListener (new Constraint (this, "bean listener") {
            public void run () {
                listenerRuns[0]++;
            }
        });
        // The lambda reads readByListener during the event, yet setting it later reruns nothing,
        // so that read is not charged to the firing constraint.
        support.addPropertyChangeListener (event -> readByListener.get ());
        Propagator.addConstraint (new Constraint (this, "fires events") {
            public void run () {
                outerRuns[0]++;
                support.firePropertyChange ("outer", null, outer.get ());
            }
        });
        assertEquals (1, listenerRuns[0]);
        readByListener.set (1);
        assertEquals (1, outerRuns[0]);
        // Only outer is a dependency of the firing constraint: it reruns (2) and fires again,
        // running the listener constraint a second time (2).
        outer.set (1);
        assertEquals (2, outerRuns[0]);
        assertEquals (2, listenerRuns[0]);
    }
}
