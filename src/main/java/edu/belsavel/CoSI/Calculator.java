package edu.belsavel.CoSI;

/**
 * Calculates the value of a {@link CosiDerivedProperty}. The CoSI values read while calculating
 * become the derived property's dependencies.
 */
public interface Calculator<T> {
    public T calculate ();
}
