package edu.belsavel.CoSI;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * This utility class is responsible for ensuring that {@link Constraint}
 * objects are run in the correct order after each relevant field is
 * changed in an object being verified using CoSI.
 *
 */
public final class Cosi {
    
    private static CosiActivityListener sDebugListener = CosiActivityListener.NULL_LISTENER;
	
    private static final Map<Class, Set<Method>> sCosiMethodCache;
    private static final Map<Object, Set<Constraint>> sDelayedInitialize;
    
	static {
	    // Make sure that all delayed initialization objects have been initialized
	    // before the JVM shuts down
	    Runtime.getRuntime().addShutdownHook (new Thread ("Cosi State Validator") {
	        @Override
	        public void run ()
	        {
	            // If any object is still waiting on completeInitialization at JVM exit, its class
	            // is reported and an exception is thrown from the hook.
	            if (!sDelayedInitialize.keySet().isEmpty()) {
	                System.err.println("Cosi State Validator Shutdown Hook Running");
	                for (Object obj : sDelayedInitialize.keySet()) {
	                    String clazz = obj.getClass().getSimpleName();
                        System.err.println("A constructor in " + clazz + " didn't call "
	                                + "\"Cosi.completeInitialization(this, " + clazz + ".class);");
	                }
	                throw new IllegalStateException("Didn't call Cosi.completeInitialization() see error output for details.");
	            }
	        };
	    });
	    // Use a synchronized HashMap to store the method cache
	    sCosiMethodCache = Collections.synchronizedMap (new HashMap<Class, Set<Method>>());
	    sDelayedInitialize = Collections.synchronizedMap (new HashMap<Object, Set<Constraint>> ());
	}
	
	private Cosi()
	{
	    // Don't allow instantiation
	}
	
    protected static final void delayInitialization (Constraint constraint) {
        // Constraints whose parent is still being constructed are held until the parent's
        // most-derived constructor calls completeInitialization.
        ensureConstraintSetForObject (constraint.getParent()).add (constraint);
    }
	
    private static final Set<Constraint> ensureConstraintSetForObject (Object obj) {
        Set<Constraint> constraints = sDelayedInitialize.get (obj);
        if (constraints == null) {
            // Insertion order is kept, so delayed constraints are handed to Propagator in the
            // order they were registered. The same constraint added twice is held once.
            constraints = new LinkedHashSet<Constraint> ();
            sDelayedInitialize.put (obj, constraints);
            sDebugListener.newDelayedInitializationObject (obj);
        }
        return constraints;
    }
    
    public static final void completeInitialization (Object obj, Class<?> sourceClass) {
        // isInstance is false for null, so a null obj also ends up here.
        if (!sourceClass.isInstance (obj)) {
            throw new IllegalArgumentException ("\"" + obj + "\" can't be null and must be an instance of "
                    + "\"" + sourceClass.getSimpleName() + "\".");
        } else {
            // Each constructor in a hierarchy calls this with its own class. With B extends A, A's
            // call only records the object; B's call, where getClass() equals B.class, queues the
            // constraints.
            if (obj.getClass() == sourceClass) {
                // This is the final trip through, the object being passed in here is the last object to be constructed
                for (Method method : getCosiMethods (sourceClass)) {
                    try {
                        // The annotation's constraint class must be an AutoConstraint, since it is
                        // initialized with the annotated method
                        AutoConstraint constraint = (AutoConstraint) method.getAnnotation(CosiConstraint.class).constraintClass().newInstance ();
                        constraint.initialize (obj, method);
                        Propagator.addConstraint (constraint);
                    } catch (InstantiationException e) {
                        throw new IllegalStateException (e);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException (e);
                    }
                }
                // The entry is removed before the delayed constraints are queued, so the object no
                // longer counts as uninitialized. A single-class object with no delayed
                // constraints has no entry and gets null.
                Set<Constraint> delayedSet = sDelayedInitialize.remove (obj);
                sDebugListener.initializationComplete(obj);
                if (delayedSet != null) {
                    Propagator.addConstraints(delayedSet);
                }
            } else {
                // This is not the last object in our hierarchy being initialized, let's store this
                // object off, when it is truly complete, we'll kick off the initialization
                ensureConstraintSetForObject (obj);
            }
        }
    }

    /**
     * Scan a class looking for CoSI constraints 
     * @param clazz The class to scan
     * @return A set of all the CoSI constraint methods in the passed class
     */
    private final static Set<Method> getCosiMethods (Class clazz) {
        // Quick escape in case we've seen the class before
        if (sCosiMethodCache.containsKey (clazz)) {
            // Check and get are separate steps, so two threads may both scan a class. The later
            // put replaces the first result with an equal set.
            return sCosiMethodCache.get (clazz);
        }
        
        Set<Method> methods = findCosiMethods (clazz);
        sCosiMethodCache.put (clazz, methods);
        return methods;
    }
 
    private static final Set<Method> findCosiMethods (Class clazz) {
        Set<Method> methods = new HashSet<Method>();
        // Look for the public methods as those don't require any extra work
        for (Method m : clazz.getMethods()) {
            if (m.isAnnotationPresent(CosiConstraint.class)) {
                methods.add(m);
            }
        }
        // Walk up the class hierarchy looking for private CoSI constraints
        Class<?> walker = clazz;
        while (walker != Object.class) {
            for (Method m : walker.getDeclaredMethods()) {
                if (m.isAnnotationPresent(CosiConstraint.class)) {
                    if (Modifier.isPrivate(m.getModifiers())) {
                        // Needed so that AutoConstraint can invoke a private method reflectively.
                        m.setAccessible(true);
                        methods.add(m);
                    }
                }
            }
            walker = walker.getSuperclass();
        }
        
        return methods;
    }
    
    public static final Set<Object> getUnitializedObjects () {
        // The returned view is read-only but live, so it shrinks as objects complete
        // initialization.
        return Collections.unmodifiableSet (sDelayedInitialize.keySet());
    }

    public static void setCosiListener (CosiActivityListener debugListener) {
        // Null is rejected so that notifications never need a null check. NULL_LISTENER serves as
        // the no-op listener.
        if (debugListener == null) {
            throw new NullPointerException ("Use CosiDebugListener.NULL_LISTENER instead of <null>");
        }
        sDebugListener = debugListener;
    }
    
    static CosiActivityListener getCosiDebugListener () {
        return sDebugListener;
    }

}
