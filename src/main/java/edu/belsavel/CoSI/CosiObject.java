/*
 * Holds one value and ties reads and writes to constraint propagation: get() registers the running
 * constraint through valueAccessed, and set() stores a new value and queues those constraints
 * through valueChanged.
 */
package edu.belsavel.CoSI;

public class CosiObject<T> extends CosiProperty
{
    private T value;


    public CosiObject()
    {
        super();
    }


    public CosiObject(T initialValue)
    {
        set(initialValue);
    }


    public T get()
    {
        valueAccessed();
        return retrieve();
    }


    public final T getWithoutDependencies()
    {
        return retrieve();
    }


    protected T retrieve()
    {
        return value;
    }


    public void set(T aValue)
    {
        // This compares references, so an equal but distinct object still counts as a change.
        if (retrieve() != aValue)
        {
            store(aValue);
            valueChanged();
        }
    }


    protected void store(T aValue)
    {
        value = aValue;
    }


    @Override
    public String toString()
    {
        return retrieve() == null ? null : retrieve().toString();
    }
}
