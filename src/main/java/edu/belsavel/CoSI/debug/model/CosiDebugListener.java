/*
 * Records, for debugging, which constraints ran during each propagation and which properties each
 * one read and changed, and watches for objects whose delayed initialization is never completed.
 * Between propagationStarting and propagationFinished the activity callbacks gather touched
 * properties, ranConstraint files them under the constraint just run, and propagationFinished
 * merges them into the cumulative maps and a history of at most 100 constraints. Each public
 * getter reports a read on one simulated property, and the matching change is reported when the
 * data behind it is updated. The fIgnorePropagation flag mutes the recording callbacks while the
 * listener touches those properties itself, and a daemon thread polls the uninitialized set every
 * five seconds.
 */
package edu.belsavel.CoSI.debug.model;

import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiActivityListener;
import edu.belsavel.CoSI.CosiBoolean;
import edu.belsavel.CoSI.CosiProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class responsible for maintaining state required to debug Cosi.
 */
public class CosiDebugListener implements CosiActivityListener {

    /**
     * Single shared instance. Building it starts a daemon thread that loops for the life of the
     * process and only stops if interrupted; it does not keep the JVM from exiting.
     */
    public static final CosiDebugListener INSTANCE = new CosiDebugListener();

    /**
     * One simulated property per kind of debug data; a getter reports a read on its property and
     * the code that updates that data reports a change on the same property.
     */
    private final SimulatedCosiProperty fUnitializedObjectsChanged = new SimulatedCosiProperty();
    private final SimulatedCosiProperty fConstraintHistoryChanged = new SimulatedCosiProperty();
    private final SimulatedCosiProperty fConstraintDependenciesChanged = new SimulatedCosiProperty();
    private final SimulatedCosiProperty fConstraintModificationsChanged = new SimulatedCosiProperty();

    /**
     * Written by the polling thread: true when at least one object was uninitialized at two
     * consecutive checks.
     */
    private final CosiBoolean fPersistentObjects = new CosiBoolean(false);

    /**
     * Constraints from recent propagations, oldest first, trimmed to the last 100 in
     * propagationFinished.
     */
    private final List<Constraint> fConstraintHistory = new ArrayList<Constraint>();
    /**
     * Constraints in the order they ran during the current propagation; cleared by
     * propagationStarting.
     */
    private final List<Constraint> fConstraintsFromLastPropagation = new ArrayList<Constraint>();

    /**
     * Properties read or changed since the last ranConstraint call, gathered only while
     * fPropagating is true; ranConstraint copies and clears them, so they are credited to the next
     * constraint that finishes.
     */
    private final Set<CosiProperty> fPropsAccessedByThisConstraint = new HashSet<CosiProperty>();
    private final Set<CosiProperty> fPropsChangedByThisConstraint = new HashSet<CosiProperty>();

    /**
     * Per-propagation results keyed by constraint; if a constraint runs twice in one propagation,
     * its later run replaces the earlier entry.
     */
    private final Map<Constraint, Set<CosiProperty>> fConstraintDependenciesFromThisPropagation = new HashMap<Constraint, Set<CosiProperty>>();
    private final Map<Constraint, Set<CosiProperty>> fConstraintModificationsFromThisPropagation = new HashMap<Constraint, Set<CosiProperty>>();

    /**
     * Cumulative results; putAll replaces an existing entry, so each constraint keeps only the
     * sets from its latest run, and entries are never removed.
     */
    private final Map<Constraint, Set<CosiProperty>> fConstraintDependencies = new HashMap<Constraint, Set<CosiProperty>>();
    private final Map<Constraint, Set<CosiProperty>> fConstraintModifications = new HashMap<Constraint, Set<CosiProperty>>();

    /**
     * Methods that set this save the previous value and restore it in finally, so a nested call
     * does not clear it while an outer call still needs it.
     */
    private boolean fIgnorePropagation = false;
    private boolean fPropagating = false;

    /**
     * Sleep between polls, and also the duration quoted in the warning.
     */
    private final long MillisBetweenChecks = 5000;

    /**
     * Used for creating simulated CoSI properties that aren't actually part of the dependency network.
     */
    private static class SimulatedCosiProperty extends CosiProperty {

        public void callValueChanged() {
            valueChanged();
        }

        public void callValueAccessed() {
            valueAccessed();
        }
    }

    private CosiDebugListener() {

        // Reports an object only when it appears in two consecutive snapshots, so it has stayed
        // uninitialized for at least one full interval.
        Thread sThread = new Thread("Runs occasionally to see if an unitialized object persists.") {

            private Set<Object> fLastUnitializedObjects = new HashSet<Object>();

            public void run() {

                while (true) {

                    // Copied so the next pass compares against this moment's contents rather than
                    // a view that keeps changing.
                    Set<Object> currentUnitializedObjects = new HashSet<Object>(getUnitializedObjects());

                    boolean persisting = false;
                    for (Object object : currentUnitializedObjects) {

                        // Example: if X is in the snapshot at one check and still there five
                        // seconds later, the second check prints the warning and sets persisting.
                        if (fLastUnitializedObjects.contains(object)) {

                            System.err.println("\"" + object + "\" (class=" + object.getClass() +
                                    ") has been initializing for " + MillisBetweenChecks + " milliseconds. It should call " +
                                    "Cosi.CompleteInitialization...");
                            persisting = true;
                        }
                    }

                    // Replacing the snapshot means an object dropped from the set is no longer
                    // remembered; if it reappears, it must survive a further check before being
                    // reported.
                    fLastUnitializedObjects = currentUnitializedObjects;
                    fPersistentObjects.set(persisting);
                    try {
                        sleep(MillisBetweenChecks);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Interruption ends the loop and the thread, so no further checks are
                        // made.
                        throw new IllegalStateException("Thread was inturrupted by " + e, e);
                    }
                }
            }
        };

        sThread.setDaemon(true);
        sThread.start();

        // Called last so the fields and the polling thread already exist when Cosi is told this
        // object is initialized.
        Cosi.completeInitialization(this, CosiDebugListener.class);
    }

    public List<Constraint> getRecentConstraints() {
        boolean fIgnorePropagation = this.fIgnorePropagation;
        try {
            this.fIgnorePropagation = true;

            fConstraintHistoryChanged.callValueAccessed();
            // An unmodifiable view of the live list, so later propagations change what the caller
            // sees.
            return Collections.unmodifiableList(fConstraintHistory);
        } finally {
            this.fIgnorePropagation = fIgnorePropagation;
        }
    }

    public Set<Object> getUnitializedObjects() {
        boolean fIgnorePropagation = this.fIgnorePropagation;
        try {
            this.fIgnorePropagation = true;

            fUnitializedObjectsChanged.callValueAccessed();
        } finally {
            this.fIgnorePropagation = fIgnorePropagation;
        }

        // The flag is restored before this call, so only the simulated read is muted.
        return Collections.unmodifiableSet(Cosi.getUnitializedObjects());
    }

    public boolean areUnitializedObjectsPersisting() {
        boolean fIgnorePropagation = this.fIgnorePropagation;
        try {
            this.fIgnorePropagation = true;

            return fPersistentObjects.get();
        } finally {
            this.fIgnorePropagation = fIgnorePropagation;
        }
    }

    public Map<Constraint, Set<CosiProperty>> getConstraintDependencies() {
        boolean fIgnorePropagation = this.fIgnorePropagation;
        try {
            this.fIgnorePropagation = true;

            fConstraintDependenciesChanged.callValueAccessed();
            return Collections.unmodifiableMap(fConstraintDependencies);
        } finally {
            this.fIgnorePropagation = fIgnorePropagation;
        }
    }

    public Map<Constraint, Set<CosiProperty>> getConstraintModifications() {
        boolean fIgnorePropagation = this.fIgnorePropagation;
        try {
            this.fIgnorePropagation = true;

            fConstraintModificationsChanged.callValueAccessed();
            return Collections.unmodifiableMap(fConstraintModifications);
        } finally {
            this.fIgnorePropagation = fIgnorePropagation;
        }
    }

    public void initializationComplete(Object object) {
        fIgnorePropagation = true;
        // Entering or leaving the uninitialized set both mark that set as changed.
        fUnitializedObjectsChanged.callValueChanged();
        fIgnorePropagation = false;
    }

    public void newDelayedInitializationObject(Object object) {
        fIgnorePropagation = true;
        fUnitializedObjectsChanged.callValueChanged();
        fIgnorePropagation = false;
    }

    public void ranConstraint(Constraint constraint) {
        if (!fIgnorePropagation) {
            System.out.println("Ran Constraint: " + constraint);
            // Muted runs, including those triggered while this listener updates its own
            // properties, are left out of the history.
            fConstraintsFromLastPropagation.add(constraint);

            // Copies are stored because the working sets are cleared and reused for the next
            // constraint.
            fConstraintDependenciesFromThisPropagation.put(constraint,
                    new HashSet<CosiProperty>(fPropsAccessedByThisConstraint));
            fConstraintModificationsFromThisPropagation.put(constraint,
                    new HashSet<CosiProperty>(fPropsChangedByThisConstraint));

            fPropsAccessedByThisConstraint.clear();
            fPropsChangedByThisConstraint.clear();
        }
    }

    public void propagationFinished() {
        // Cleared before the ignore check, so a propagation that ends while muted still stops
        // property gathering.
        fPropagating = false;

        if (!fIgnorePropagation) {
            boolean fIgnorePropagation = this.fIgnorePropagation;
            try {
                this.fIgnorePropagation = true;

                // Merges only after the whole propagation, so readers never see a half-filled
                // propagation.
                fConstraintDependencies.putAll(fConstraintDependenciesFromThisPropagation);
                fConstraintModifications.putAll(fConstraintModificationsFromThisPropagation);

                fConstraintHistory.addAll(fConstraintsFromLastPropagation);
                // Drops from the front: 95 entries plus a 10-constraint propagation gives 105, so
                // the 5 oldest are removed.
                while (fConstraintHistory.size() > 100) {
                    fConstraintHistory.remove(0);
                }

                // Fired while still muted, so anything that runs in response is not recorded as
                // part of this propagation.
                fConstraintDependenciesChanged.callValueChanged();
                fConstraintHistoryChanged.callValueChanged();
                fConstraintModificationsChanged.callValueChanged();

            } finally {
                this.fIgnorePropagation = fIgnorePropagation;
            }

        }
    }

    public void propagationStarting() {
        fPropagating = true;
        // Clears the per-propagation results so each propagation starts fresh.
        fConstraintsFromLastPropagation.clear();
        fConstraintDependenciesFromThisPropagation.clear();
        fConstraintModificationsFromThisPropagation.clear();
    }

    public void valueAccessed(CosiProperty property) {
        if (!fIgnorePropagation) {
            // Accesses outside a propagation are not attributed to any constraint.
            if (fPropagating) {
                fPropsAccessedByThisConstraint.add(property);
            }
        }
    }

    public void valueChanged(CosiProperty property) {
        if (!fIgnorePropagation) {
            if (fPropagating) {
                fPropsChangedByThisConstraint.add(property);
            }
        }
    }
}
