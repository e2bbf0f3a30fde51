/*
 * Integer-valued property type whose two constructors only forward to ImmutableCosiObject.
 */
package edu.belsavel.CoSI;

public class CosiInt extends ImmutableCosiObject<Integer> {
    
    public CosiInt () {
        super ();
    }
    
    public CosiInt (Integer value) {
        super (value);
    }
}
