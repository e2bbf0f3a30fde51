/*
 * Records each constraint that reads this property and hands them all to the Propagator when the
 * property changes. The Propagator empties that set, so a constraint stays registered only by
 * reading the property again on each run.
 */
package edu.belsavel.CoSI;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class CosiProperty
{
    private Set<Constraint> constraints = Collections.synchronizedSet(new LinkedHashSet<Constraint>(5));


    protected final void valueAccessed()
    {
        Cosi.getCosiDebugListener().valueAccessed(this);
        Constraint currentConstraint = Propagator.getCurrentConstraint();
        if (currentConstraint != null) constraints.add(currentConstraint);
    }


    protected final void valueChanged()
    {
        Cosi.getCosiDebugListener().valueChanged(this);
        Propagator.addConstraints(constraints);
    }
}
