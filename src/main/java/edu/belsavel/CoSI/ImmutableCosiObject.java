package edu.belsavel.CoSI;

import java.util.Objects;

/**
 * A CosiObject for values that never change in place, such as Integer or Boolean. Equal values are
 * interchangeable, so setting a value equal to the held one is no change and notifies nothing.
 */
public class ImmutableCosiObject<T> extends CosiObject<T> {
    
    public ImmutableCosiObject () {
        super ();
    }
    
    public ImmutableCosiObject (T value) {
        super (value);
    }
    
    @Override
    public void set (T value) {
        if (!Objects.equals (retrieve (), value)) {
            super.set (value);
        }
    }
}
