package edu.belsavel.CoSI;

import java.lang.reflect.Method;

/**
 * Class that automatically runs the appropriate constraint method
 * when added to the propagator.  This is usually created automatically
 * by CoSI when it enocunters a method annotated with the @CosiConstraint 
 * annotation.
 *
 */
public class AutoConstraint extends Constraint {
    /**
     * Default constructor only exists so that AutoConstraint can be 
     * created with Class.newInstance()
     */
    public AutoConstraint () { }
    
    /**
     * Creates the constraint directly for an annotated method and records the method invoked on
     * each run.
     */
    public AutoConstraint (Object object, Method method) {
        super(object, method.getName ());
        this.method = method;
    }
    
    /**
     * The method is stored before the parent is set and this is returned, so a no-argument
     * instance made by Cosi.completeInitialization is ready to run as soon as this returns.
     */
    public Constraint initialize (Object object, Method method) {
        this.method = method;
        return super.initialize (object, method.getName ());
    }
    
    /**
     * Uses reflection to invoke the method annotated with @CosiConstraint that
     * this AutoConstraint represents.
     */
    @Override
    public void run () {
        try {
            // The parent is the receiver and no arguments are passed, so the annotated method must
            // take none. Any exception from it is printed here and not rethrown.
            method.invoke (getParent ());
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }
    
    private Method method;
    
}
