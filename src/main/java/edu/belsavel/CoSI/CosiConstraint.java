package edu.belsavel.CoSI;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Designates a method that is a constraint to be processed by the propagator.
 * The method may optionally specify an approriate constraint class.  By default
 * {@link AutoConstraint} is used to instantiate a {@link Constraint}
 * that simply calls through to the actual method.  Any method annotated with this annotation
 * must have no parameters and return {@code void}
 * 
 * @see Cosi#completeInitialization(Object, Class)
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CosiConstraint {

    /**
     * Optional class to use to handle the running of the constraint.  If not specified
     * an automatically generated implementation that calls the annotated method is used.
     * 
     * It is important to note that this must be an {@link AutoConstraint} or a subclass
     * of it with a public no-argument constructor.  This restriction is only expressed
     * through documentation.
     */
    Class constraintClass() default AutoConstraint.class;
}
