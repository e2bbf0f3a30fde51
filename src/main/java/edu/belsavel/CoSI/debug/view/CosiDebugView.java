/*
 * Shows the debug data in a two-tab Swing dialog: objects still awaiting delayed initialization,
 * with a button that completes it for the selected ones, and the recent constraint history, where
 * selecting a constraint lists the properties it read and changed. The data comes from the shared
 * debug listener; the methods marked @CosiConstraint read its getters and rewrite the list models
 * and labels from the result. The constructor builds the widgets before completing this object's
 * own initialization, and showWindow rebuilds the dialog around the same models before showing it.
 */
package edu.belsavel.CoSI.debug.view;

import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.CoSI.CosiProperty;
import edu.belsavel.CoSI.debug.model.CosiDebugListener;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CosiDebugView {

    /**
     * Shared listener instance that every getter call below reads from.
     */
    private static CosiDebugListener SIMPLE_LISTENER = CosiDebugListener.INSTANCE;
    private static String NONE_SELECTED_TEXT = "Select a constraint to see it's dependencies.";

    private JDialog fMainDialog;
    private JPanel fUnitializedObjectsPanel;
    private JList fUnitializedObjects;
    private final DefaultListModel fUnitializedObjectModel = new DefaultListModel();
    private final JLabel fInitializedCount = new JLabel();
    private final JButton fCompleteButton =
            new JButton(new AbstractAction("Initialize Selected") {

                public void actionPerformed(ActionEvent e) {

                    // Every entry in the list model is a wrapper built in updateObjectModel, so
                    // the cast holds.
                    Object[] selectedValues = fUnitializedObjects.getSelectedValues();
                    if (selectedValues != null) {
                        for (Object wrapper : selectedValues) {
                            UnitializedObjectWrapper unitializedObjetWrapper = (UnitializedObjectWrapper) wrapper;
                            // Completes initialization of each wrapped object using its runtime
                            // class, not the wrapper's.
                            Cosi.completeInitialization(unitializedObjetWrapper.fToWrap,
                                    unitializedObjetWrapper.fToWrap.getClass());
                        }
                    }
                }
            });

    private JPanel fConstraintHistoryPanel;
    private final DefaultListModel fRecentConstraintsModel = new DefaultListModel();
    private JList fRecentConstaints;
    private final JLabel fSelectedConstraintDetails = new JLabel(NONE_SELECTED_TEXT);

    public CosiDebugView() {
        configureGUI();
        Cosi.completeInitialization(this, CosiDebugView.class);
    }

    private void configureGUI() {
        System.out.println("-----> Configuring GUI");

        // A null owner gives a dialog that is not tied to any frame.
        fMainDialog = new JDialog((Frame) null, "Cosi Debug Tools");
        fMainDialog.setSize(new Dimension(600, 400));

        JTabbedPane mainTabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);

        configureUnitializedObjectsPanel();
        configureConstraintHistoryPanel();

        mainTabbedPane.addTab("Unitialized Objects", fUnitializedObjectsPanel);
        mainTabbedPane.addTab("Constraint History", fConstraintHistoryPanel);

        fMainDialog.add(mainTabbedPane);
    }

    private void configureUnitializedObjectsPanel() {

        fUnitializedObjectsPanel = new JPanel();
        fUnitializedObjects = new JList(fUnitializedObjectModel);
        fUnitializedObjects.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        fUnitializedObjects.setLayoutOrientation(JList.VERTICAL);
        fUnitializedObjects.setVisibleRowCount(-1);

        JScrollPane listScroller = new JScrollPane(fUnitializedObjects);
        listScroller.setPreferredSize(new Dimension(200, 200));

        Box unitializedObjectsGroupBox = Box.createHorizontalBox();
        unitializedObjectsGroupBox.add(fCompleteButton);
        unitializedObjectsGroupBox.add(fInitializedCount);

        Box boxOfElements = Box.createVerticalBox();
        boxOfElements.add(listScroller);
        boxOfElements.add(unitializedObjectsGroupBox);

        fUnitializedObjectsPanel.add(boxOfElements);
    }

    private void configureConstraintHistoryPanel() {

        fConstraintHistoryPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fRecentConstaints = new JList(fRecentConstraintsModel);
        fRecentConstaints.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fRecentConstaints.setLayoutOrientation(JList.VERTICAL);
        fRecentConstaints.setVisibleRowCount(-1);

        fRecentConstaints.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {

                // Waits until the selection settles, so dragging across rows rebuilds the details
                // once instead of on every step.
                if (!e.getValueIsAdjusting()) {
                    setSelectedConstraintDetailsText();
                }
            }
        });

        JScrollPane listScroller = new JScrollPane(fRecentConstaints);
        listScroller.setPreferredSize(new Dimension(380, 380));

        Box boxOfElements = Box.createHorizontalBox();
        boxOfElements.add(listScroller);
        boxOfElements.add(fSelectedConstraintDetails);

        fConstraintHistoryPanel.add(boxOfElements);
    }

    public void showWindow() {
        // Builds a new dialog, panels and lists each time, and disposes of the previous dialog.
        // The models, the label and the button are final fields, so their contents carry over
        // into the new window.
        fMainDialog.dispose();
        configureGUI();
        fMainDialog.setVisible(true);
    }

    @CosiConstraint
    private void setSelectedConstraintDetailsText() {
        System.out.println("Running setSelectedDetails.");

        String text;
        // With no list or no selection, the label falls back to the placeholder text.
        if (fRecentConstaints != null && !fRecentConstaints.isSelectionEmpty()) {

            Constraint selectedValue = (Constraint) fRecentConstaints.getSelectedValue();

            // Example: dependencies "a" and "b" with no modifications produce "<html>Depends
            // Upon:<br>"a"<br>"b"<br><br>Modified:<br>Made no changes.</html>".
            text = "<html>Depends Upon:<br>";

            // Yields null for a constraint with no recorded entry, which is reported the same way
            // as an empty set.
            Set<CosiProperty> dependencies = SIMPLE_LISTENER.getConstraintDependencies().get(selectedValue);
            if (dependencies != null && !dependencies.isEmpty()) {
                for (CosiProperty dependency : dependencies) {
                    text += "\"" + dependency + "\"<br>";
                }
            } else {
                text += "No Dependencies.<br>";
            }

            text += "<br>Modified:<br>";

            Set<CosiProperty> modifications = SIMPLE_LISTENER.getConstraintModifications().get(selectedValue);
            if (modifications != null && !modifications.isEmpty()) {
                for (CosiProperty modification : modifications) {
                    text += "\"" + modification + "\"<br>";
                }
            } else {
                text += "Made no changes.";
            }

            text += "</html>";
        } else {
            text = NONE_SELECTED_TEXT;
        }

        fSelectedConstraintDetails.setText(text);
    }

    /**
     * Updates the JList against the actual Set of Unitialized objects.
     */
    @CosiConstraint
    private void updateObjectModel() {

        // Rebuilt from scratch on each run, so entries for objects that have finished initializing
        // disappear.
        fUnitializedObjectModel.removeAllElements();
        Set<Object> unitializedObjects = SIMPLE_LISTENER.getUnitializedObjects();
        for (Object unitializedObject : unitializedObjects) {
            fUnitializedObjectModel.addElement(new UnitializedObjectWrapper(unitializedObject));
        }
        // Called directly so the count label matches the model that was just rebuilt.
        updateInitializedCount();
    }

    /**
     * Compares the Constraint History and updates the recent constraints list as nessicary.
     */
    @CosiConstraint
    private void updateRecentConstraintsModel() {

        // Updates the model in place instead of clearing it: entries that survive keep their
        // positions and new ones are appended.
        List<Constraint> recentConstraints = SIMPLE_LISTENER.getRecentConstraints();

        // iterate over all of the model and remove if the recentConstraints does not contain it.
        for (int modelIndex = 0; modelIndex < fRecentConstraintsModel.size(); ) {
            // The index advances only when nothing is removed, because a removal shifts the next
            // element into the current slot.
            if (!recentConstraints.contains(fRecentConstraintsModel.get(modelIndex))) {
                fRecentConstraintsModel.remove(modelIndex);
            } else {
                modelIndex++;
            }
        }

        // iterate over all of the recent constraints and add if the model does not have it.
        for (Constraint constraint : recentConstraints) {
            // Example: model [A, B, C] and history [B, C, D]: A is removed, B and C stay, and D is
            // appended, giving [B, C, D]; each constraint appears at most once even if the history
            // repeats it.
            if (!fRecentConstraintsModel.contains(constraint)) {
                fRecentConstraintsModel.addElement(constraint);
            }
        }
    }

    @CosiConstraint
    private void updateInitializedCount() {

        // Gives "No unitialized objects" when the model is empty, otherwise a number such as "3
        // unitialized objects".
        Object count = fUnitializedObjectModel.isEmpty() ? "No" : fUnitializedObjectModel.size();

        fInitializedCount.setText(count + " unitialized objects");
    }

    /**
     * Wraps each object so the list shows its class and a readable label while the button can
     * still reach the object itself.
     */
    private static class UnitializedObjectWrapper {

        private final Object fToWrap;

        public UnitializedObjectWrapper(Object toWrap) {
            if (toWrap == null) {
                // Rejects null here, so toString can call methods on the wrapped object without a
                // check.
                throw new NullPointerException();
            }

            fToWrap = toWrap;
        }

        public String toString() {

            String safeToString = fToWrap.toString();
            // Example: an object of class Foo whose toString gives " bar " displays as "Foo: bar";
            // a blank result displays as "Foo: <No toString() Value>".
            if (safeToString == null || "".equals(safeToString.trim())) {
                safeToString = "<No toString() Value>";
            } else {
                safeToString = safeToString.trim();
            }

            return "" + fToWrap.getClass().getSimpleName() + ": " + safeToString;
        }
    }
}
