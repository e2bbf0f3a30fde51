package edu.belsavel.CoSI;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * One propagator per thread, so the queue, the running constraint and the suppression level are
 * never shared across threads.
 */
public class Propagator
{
    // Weak keys, so the propagator of a thread that has ended goes with the thread.
    private static final Map<Thread, Propagator> propagators = Collections.synchronizedMap(new WeakHashMap<Thread, Propagator>());

    private final Queue<Constraint> constraintQueue = new LinkedList<Constraint>();
    private Constraint currentConstraint = null;

    private int dependencySupressionLevel = 0;


	private Propagator() {}
	
    /**
     * Get the Propagator instance for this thread.
     */
    private static final Propagator getPropagator()
    {
        // Get followed by put is not atomic, but only the current thread ever writes its own key.
        Propagator propagator = propagators.get(Thread.currentThread());
        if (propagator == null) {
            propagator = new Propagator();
            propagators.put(Thread.currentThread(), propagator);
        }
        return propagator;
    }


    /**
     * Add a constraint to the propagator system.
     *
     * @param constraint The constraint to add to the system
     */
    public static final void addConstraint(Constraint constraint)
    {
        getPropagator()._addConstraint(constraint);
    }


    private final void _addConstraint(Constraint constraint)
    {
        if (!constraint.isQueued())
        {
            constraintQueue.add(constraint);
            constraint.setQueued(true);
            // Only the outermost add on a thread starts propagation. Adds made while a constraint
            // runs only queue, and the same loop runs them later.
            if (currentConstraint == null) propagate();
        }
    }


    protected static final void addConstraints(Set<Constraint> constraints)
    {
        getPropagator()._addConstraints(constraints);
    }


    private final void _addConstraints(Set<Constraint> constraints)
    {
        synchronized (constraints)
        {
            // A constraint that changes a value it depends on is not queued again by that change.
            // It is put back into the set after the clear so that it stays a dependent.
            boolean needToRequeueCurrentConstraint = constraints.contains(currentConstraint);
            for (Constraint constraint : constraints)
            {
                if (!constraint.isQueued() && constraint != currentConstraint)
                {
                    constraintQueue.add(constraint);
                    constraint.setQueued(true);
                }
            }
            // Dependents are dropped here and register again on their next read.
            constraints.clear();
            if (needToRequeueCurrentConstraint) constraints.add(currentConstraint);
        }
        if (currentConstraint == null) propagate();
    }


    /**
     * Propagate constraints until the constraint queue is empty.
     *
     * <p>Constraints are run in the order they are added to the queue.  A
     * constraint is not added to the queue again while it is still waiting
     * in the queue.
     *
     * <p>This method is called whenever a constraint is added to the queue and
     * no constraints are already running.  It runs constraints until the queue
     * is empty.  If a constraint modifies values that change other constraints,
     * the new constraints are added to the queue and executed after the
     * current constraint finishes running.
     */
    private final void propagate()
    {
        Cosi.getCosiDebugListener().propagationStarting();
        while (!constraintQueue.isEmpty())
        {
            try
            {
                currentConstraint = constraintQueue.poll();
                // Cleared before running, so the constraint can be queued again while it runs.
                currentConstraint.setQueued(false);
                currentConstraint.run();
                Cosi.getCosiDebugListener().ranConstraint(currentConstraint);
            }
            catch (Exception e)
            {
                // A failing constraint is printed and skipped, and the loop goes on with the next
                // one.
                e.printStackTrace();
            }
            finally
            {
                // Each constraint must leave begin and end calls balanced. Otherwise this throws
                // out of the loop and any exception from run is lost.
                if (dependencySupressionLevel != 0) throw new IllegalStateException(
                        "Propagator.dependencySupressionLevel not 0 " +
                        "after constraint " + currentConstraint);
            }
        }
        // Reset only once the queue is empty, so propagate is never entered again while it is
        // running.
        currentConstraint = null;
        Cosi.getCosiDebugListener().propagationFinished();
    }


    /**
     * Get the current constraint or <code>null</code> if no constraint is running
     * or if dependencies are suppressed.
     */
    protected static final Constraint getCurrentConstraint()
    {
        Propagator propagator = getPropagator();
        return propagator.dependencySupressionLevel == 0 ? propagator.currentConstraint : null;
    }


    /**
     * Suppress recording of the running constraint's dependencies until
     * the matching call to {@link #endListeningEvents()}.
     */
    protected static final void beginListeningEvents()
    {
        getPropagator()._beginListeningEvents();
    }


    private final void _beginListeningEvents()
    {
        // Counted only while a constraint runs. Outside propagation both calls do nothing and the
        // level stays 0.
        if (currentConstraint != null) dependencySupressionLevel++;
    }


    /**
     * End a suppression of dependency recording begun with
     * <code>beginListeningEvents()</code>.
     */
    protected static final void endListeningEvents()
    {
        getPropagator()._endListeningEvents();
    }


    private final void _endListeningEvents()
    {
        if (currentConstraint != null) dependencySupressionLevel--;
    }


    /**
     * Runs the supplied runnable without recording any constraint's dependencies.
     */
    public static final void runWithoutDependencies(Runnable runnable)
    {
        try
        {
            // The finally block keeps the level balanced even if the runnable throws, which the
            // check in propagate requires.
            beginListeningEvents();
            runnable.run();
        }
        finally
        {
            endListeningEvents();
        }
    }
}
