package edu.belsavel.CoSI;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base class for Cosi constraints.  Subclasses should implement the {@link Runnable#run()}
 * method to change the value of a {@link CosiProperty}.  Objects that use CoSI pass
 * instances of Constraints into the {@link Propagator} in order to make sure that their
 * {@link #run()} method gets run when one of the objects that the Constraint depends
 * on changes.
 * 
 *
 */

public abstract class Constraint implements PropertyChangeListener, Runnable
{

    private Object parent;
    private String name;
    private boolean isQueued = false;
    
    protected Constraint () {
        
    }

    /**
     * Create a new {@link Constraint} with the passed description.  The description is optional and
     * may only be used for debugging purposes.
     * 
     * @param parent known object containing the property that this constraint affects.
     * @param description optional description of this constraint.  Used for debugging.
     */

	public Constraint(Object parent, String description)
	{
		initialize (parent, description);
	}
	
	/**
	 * Returns this so that subclasses can chain it, as AutoConstraint.initialize does.
	 */
	public Constraint initialize (Object parent, String description) {
        this.parent = parent;
        this.name = description;
        return this;
	}
	
    public void propertyChange (PropertyChangeEvent evt)
    {
        // Every property change event queues this constraint with Propagator, whatever the event's
        // contents.
        Propagator.addConstraint(this);
    }
	
    protected final boolean isQueued () {
        return isQueued;
    }
    
    protected final void setQueued (boolean queued) {
        isQueued = queued;
    }
    
    @Override
    public String toString() {
        // A null parent prints "<null>" in place of a class name, so this never throws on an unset
        // parent.
        return "Constraint: \"" + name + "\" on: \"" + parent + "\" (class: "
                    + (parent == null ? "<null>" : parent.getClass().getSimpleName()) + ")";
    }

    protected final Object getParent () {
        return parent;
    }
}
