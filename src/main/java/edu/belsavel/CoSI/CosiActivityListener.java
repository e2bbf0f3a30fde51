/*
 * Callback interface for observing CoSI activity: property reads and writes, constraint runs,
 * propagation start and finish, and delayed object initialization.
 */
package edu.belsavel.CoSI;

public interface CosiActivityListener {
    
    /**
     * No-op listener; Cosi starts with it and setCosiListener rejects null, so pass this to
     * silence events.
     */
    public static CosiActivityListener NULL_LISTENER = new CosiActivityListener () {
        public void valueAccessed (CosiProperty cosiObj) { }
        public void valueChanged (CosiProperty cosiObj) { }
        public void ranConstraint (Constraint cons) { }
        public void propagationStarting () { }
        public void propagationFinished () { }
        public void newDelayedInitializationObject (Object obj) { }
        public void initializationComplete (Object obj) { }
    };
    
    public void valueAccessed (CosiProperty cosiObj);
    public void valueChanged (CosiProperty cosiObj);
    public void ranConstraint (Constraint cons);
    public void propagationStarting ();
    public void propagationFinished ();
    public void newDelayedInitializationObject (Object obj);
    public void initializationComplete (Object obj);
    
}
