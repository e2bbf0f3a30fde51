/*
 * Drives the debug dialog through Swing: registers two unfinished owners and one constraint, opens
 * the view, finds the dialog by title among open windows and checks both tabs. Initializing one
 * selected object must shrink the list and count label to 1, and selecting the constraint in the
 * history must show what it read and that it changed nothing. The finally block completes both
 * owners, resets the global listener and disposes every dialog found, so no state or window
 * outlives the test.
 */
package edu.belsavel.CoSI.debug.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiActivityListener;
import edu.belsavel.CoSI.CosiDerivedProperty;
import edu.belsavel.CoSI.CosiInt;
import edu.belsavel.CoSI.Propagator;
import edu.belsavel.CoSI.debug.model.CosiDebugListener;

public class CosiDebugViewTest {

    /**
     * Depth-first search returning the first component of the type, or null if none.
     */
    private static <T extends Component> T find (Component component, Class<T> type) {
        if (type.isInstance (component)) {
            return type.cast (component);
        }
        // Does not descend into lists or scroll bars, so their internal parts are never returned
        // in place of the tab's own label or button.
        if (component instanceof Container && !(component instanceof JList || component instanceof JScrollBar)) {
            for (Component child : ((Container) component).getComponents ()) {
                T found = find (child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void dialogShowsUnfinishedObjectsAndConstraintHistory () throws Exception {
        Object first = new Object ();
        Object second = new Object ();
        final CosiInt input = new CosiInt (41);
        Constraint reader = new Constraint (this, "reads input") {
            public void run () {
                input.get ();
            }
        };
        // Installed before the owners and the constraint are created, so the listener records
        // them.
        Cosi.setCosiListener (CosiDebugListener.INSTANCE);
        List<JDialog> dialogs = new ArrayList<JDialog> ();
        try {
            CosiDerivedProperty.createUninitializedProperty (first, null, null);
            CosiDerivedProperty.createUninitializedProperty (second, null, null);
            Propagator.addConstraint (reader);
            new CosiDebugView ().showWindow ();
            // Collects every JDialog, including older ones, so the finally block can dispose them
            // all; the last showing one with the title is used.
            for (Window window : Window.getWindows ()) {
                if (window instanceof JDialog) {
                    dialogs.add ((JDialog) window);
                }
            }
            JDialog dialog = null;
            for (JDialog each : dialogs) {
                if (each.isShowing () && "Cosi Debug Tools".equals (each.getTitle ())) {
                    dialog = each;
                }
            }
            JTabbedPane tabs = find (dialog, JTabbedPane.class);
            // Titles are matched exactly as spelled in the dialog.
            assertEquals ("Unitialized Objects", tabs.getTitleAt (0));
            assertEquals ("Constraint History", tabs.getTitleAt (1));

            final JList<?> objects = find (tabs.getComponentAt (0), JList.class);
            final JButton initialize = find (tabs.getComponentAt (0), JButton.class);
            JLabel count = find (tabs.getComponentAt (0), JLabel.class);
            assertEquals (2, objects.getModel ().getSize ());
            assertEquals ("2 unitialized objects", count.getText ());
            assertEquals ("Initialize Selected", initialize.getText ());
            // invokeAndWait runs the selection and click on the event thread and waits, so the
            // following checks see the result.
            SwingUtilities.invokeAndWait (() -> {
                objects.setSelectedIndex (0);
                initialize.doClick ();
            });
            assertEquals (1, objects.getModel ().getSize ());
            assertEquals ("1 unitialized objects", count.getText ());

            final JList<?> history = find (tabs.getComponentAt (1), JList.class);
            // Selecting the constraint fills the detail label; the input read 41 and the
            // constraint wrote nothing.
            SwingUtilities.invokeAndWait (() -> history.setSelectedValue (reader, false));
            String details = find (tabs.getComponentAt (1), JLabel.class).getText ();
            assertTrue (details, details.contains ("Depends Upon:<br>\"41\"<br>"));
            assertTrue (details, details.contains ("Modified:<br>Made no changes."));
        } finally {
            // Completed here, even when an assertion failed, so neither owner stays listed for
            // other tests.
            Cosi.completeInitialization (first, Object.class);
            Cosi.completeInitialization (second, Object.class);
            Cosi.setCosiListener (CosiActivityListener.NULL_LISTENER);
            for (JDialog dialog : dialogs) {
                dialog.dispose ();
            }
        }
    }
}
