/*
 * A derived property whose calculated value can be replaced by a fixed one. While the fOverridden
 * flag is set, refreshPropertyValue skips the parent's recalculation, so the value stored by
 * overrideValue stays. Instances come only from the two factories, which either defer the
 * constraint through Cosi.delayInitialization or queue it with the Propagator.
 */
package edu.belsavel.CoSI;

public final class CosiOverridableProperty<T> extends CosiDerivedProperty<T>
{
    private CosiBoolean fOverridden = new CosiBoolean(false);


    private CosiOverridableProperty(Object owner, T initialValue, Calculator<T> calculator)
    {
        super(owner, initialValue, calculator);
    }


    private CosiOverridableProperty(T initialValue, Calculator<T> calculator)
    {
        super(initialValue, calculator);
    }


    @Override
    void refreshPropertyValue()
    {
        if (!fOverridden.get()) super.refreshPropertyValue();
    }


    public void overrideValue(T aValue)
    {
        fOverridden.set(true);
        storeValue(aValue);
    }


    public void stopOverriding()
    {
        // Only clears the flag; this method requests no recalculation itself.
        fOverridden.set(false);
    }


    public static <T> CosiOverridableProperty<T> createUninitializedProperty(Object owner, T initialValue, Calculator<T> calculator)
    {
        CosiOverridableProperty<T> property = new CosiOverridableProperty<T>(owner, initialValue, calculator);
        Cosi.delayInitialization(property.fConstraint);
        return property;
    }


    public static <T> CosiOverridableProperty<T> createProperty(T initialValue, Calculator<T> calculator)
    {
        CosiOverridableProperty<T> property = new CosiOverridableProperty<T>(initialValue, calculator);
        // If no constraint is running on this thread, the Propagator runs the queued constraint
        // before this method returns.
        Propagator.addConstraint(property.fConstraint);
        return property;
    }


    @Override
    public String toString()
    {
        return super.toString() + " (override? " + fOverridden + ")";
    }
}
