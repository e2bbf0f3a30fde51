package edu.belsavel.CoSI;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * An immutable object that derives its specified value via calculations
 *
 */
public class CosiDerivedProperty<T> extends CosiProperty
        implements PropertyChangeListener{

    /**
     * The calculator is held in a CosiObject, so replacing it through setCalc goes through that
     * object's set.
     */
    private final CosiObject<Calculator<T>> fCalculator = new CosiObject<Calculator<T>> ();
    // Last calculated value
    private T fValue;
    final Constraint fConstraint;

    /**
     * The constraint's parent is modificationSource rather than this, which lets Cosi delay it
     * until that object finishes initializing.
     */
    CosiDerivedProperty (Object modificationSource, T originalValue, Calculator<T> calculator) {
        fCalculator.set (calculator);
        fValue = originalValue;
        fConstraint = makeConstraint (modificationSource);
    }
    
    CosiDerivedProperty (T value, Calculator<T> calculator) {
        fCalculator.set (calculator);
        fValue = value;
        fConstraint = makeConstraint (this);
    }

    /**
     * Creates the constraint that recalculates the derived value.
     */
    private Constraint makeConstraint (Object modificationSource) {
        return new Constraint (modificationSource, "Derived Property Calculation Constraint") {
            @Override
            public void run () {
                refreshPropertyValue ();
            }
        };
    }

    
    void refreshPropertyValue () {
        Calculator<T> calc = fCalculator.get();
        // A null calculator yields a null value, and this counts as a change if the previous value
        // was non-null.
        T newValue = (calc == null) ? null : calc.calculate();
        
        storeValue (newValue);
    }
    
    void storeValue (T newVal) {
        // Only a different reference counts as a change
        if (fValue != newVal) {
            fValue = newVal;
            valueChanged();
        }
    }
    
    public T get () {
        valueAccessed();
        return fValue;
    }
    
    /**
     * Returns the value of this CosiDerivedProperty but does not set up any dependency checking.
     */
    public T getWithoutDependencies () {
        return fValue;
    }
    
    /**
     * Queues the calculation constraint when a watched property changes.
     */
    public void propertyChange (PropertyChangeEvent evt) {
        Propagator.addConstraint (fConstraint);
    }
    
    /**
     * Set calculator.
     */
    public void setCalc (Calculator<T> calculator) {
        fCalculator.set (calculator);
    }
    
    public static <T> CosiDerivedProperty<T> createUninitializedProperty (Object obj, T originalValue, Calculator<T> calculator) {
        CosiDerivedProperty<T> dp = new CosiDerivedProperty<T> (obj, originalValue, calculator);
        // The constraint runs only after Cosi.completeInitialization is called for obj. Until then
        // get returns originalValue.
        Cosi.delayInitialization (dp.fConstraint);
        return dp;
    }
    
    public static <T> CosiDerivedProperty<T> createProperty (T originalValue, Calculator<T> calculator) {
        CosiDerivedProperty<T> dp = new CosiDerivedProperty<T> (originalValue, calculator);
        // Queued at once, so the calculator runs and replaces originalValue when propagation
        // happens.
        Propagator.addConstraint (dp.fConstraint);
        return dp;
    }
    
    public String toString () {
        // A null value prints as an empty string.
        return fValue == null ? "" : fValue.toString();
    }

}
