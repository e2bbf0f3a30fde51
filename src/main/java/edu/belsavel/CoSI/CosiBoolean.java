/*
 * Boolean CoSI value; setting an equal Boolean notifies no dependents.
 */
package edu.belsavel.CoSI;

public class CosiBoolean extends ImmutableCosiObject<Boolean> {
    
    public CosiBoolean (Boolean value) {
        super (value);
    }
}
