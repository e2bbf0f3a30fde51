/*
 * Covers delayed initialization: methods marked @CosiConstraint wait until completeInitialization
 * is called with the object's own runtime class, so a superclass constructor's call does not start
 * them for a subclass. Also checks the list of unfinished objects, the shutdown report for objects
 * never completed (run in a child JVM through main), and that a CosiActivityListener receives each
 * kind of event.
 */
package edu.belsavel.CoSI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class CosiTest {

    public static class Base {
        final CosiInt fInput = new CosiInt (1);
        final List<String> fRuns = new ArrayList<String> ();

        public Base () {
            // For a Derived or Unfinished object this passes Base.class, not the runtime class, so
            // the object stays unfinished.
            Cosi.completeInitialization (this, Base.class);
        }

        @CosiConstraint
        private void baseConstraint () {
            fRuns.add ("base " + fInput.get ());
        }
    }

    public static class Derived extends Base {
        boolean fWaitedForMe;

        public Derived () {
            // True only if Base's constraint has not run yet and the object is listed as
            // unfinished at this point.
            fWaitedForMe = fRuns.isEmpty () && Cosi.getUnitializedObjects ().contains (this);
            Cosi.completeInitialization (this, Derived.class);
        }

        /**
         * constraintClass names the AutoConstraint subclass that runs this method.
         */
        @CosiConstraint (constraintClass = CountingConstraint.class)
        public void derivedConstraint () {
            fRuns.add ("derived " + fInput.get ());
        }
    }

    public static class CountingConstraint extends AutoConstraint {
        /**
         * Static and shared by every Derived, so tests compare against a baseline.
         */
        static int sRuns;

        @Override
        public void run () {
            sRuns++;
            // super.run is what invokes derivedConstraint; without it the "derived" entries never
            // appear.
            super.run ();
        }
    }

    /** Its constructor never completes initialization for its own class. */
    public static class Unfinished extends Base {
    }

    @Test
    public void annotatedConstraintsRunOnceTheMostDerivedConstructorCompletes () {
        int countingRuns = CountingConstraint.sRuns;
        Derived derived = new Derived ();
        assertTrue (derived.fWaitedForMe);
        // Compared as sets, since the order of the two constraints is not asserted.
        assertEquals (new HashSet<String> (Arrays.asList ("base 1", "derived 1")), new HashSet<String> (derived.fRuns));
        derived.fInput.set (2);
        assertTrue (derived.fRuns.containsAll (Arrays.asList ("base 2", "derived 2")));
        // Two counted runs: the first after construction and the rerun after the set to 2.
        assertEquals (countingRuns + 2, CountingConstraint.sRuns);

        // A null object, or one that is not a Base, is rejected with IllegalArgumentException.
        assertThrows (IllegalArgumentException.class, () -> Cosi.completeInitialization (null, Base.class));
        assertThrows (IllegalArgumentException.class, () -> Cosi.completeInitialization ("text", Base.class));
    }

    @Test
    public void unfinishedObjectIsListedAndItsConstraintsWait () {
        // Unfinished inherits Base's constructor, which passes Base.class only.
        Unfinished unfinished = new Unfinished ();
        try {
            assertTrue (Cosi.getUnitializedObjects ().contains (unfinished));
            assertTrue (unfinished.fRuns.isEmpty ());
        } finally {
            // Completing in finally keeps the object from staying listed if an assertion fails;
            // the base constraint then runs exactly once.
            Cosi.completeInitialization (unfinished, Unfinished.class);
        }
        assertFalse (Cosi.getUnitializedObjects ().contains (unfinished));
        assertEquals (Arrays.asList ("base 1"), unfinished.fRuns);
    }

    /** Leaves an object unfinished and exits, for the shutdown hook test. */
    public static void main (String[] args) {
        new Unfinished ();
    }

    @Test
    public void shutdownHookNamesUnfinishedClasses () throws Exception {
        // Runs CosiTest.main in a fresh JVM with the same classpath so the shutdown hook fires at
        // its exit.
        Process process = new ProcessBuilder (System.getProperty ("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty ("java.class.path"), CosiTest.class.getName ()).start ();
        ByteArrayOutputStream err = new ByteArrayOutputStream ();
        // Reads stderr to its end before waiting, so a full pipe cannot block the child.
        process.getErrorStream ().transferTo (err);
        process.waitFor ();
        String text = err.toString ();
        assertTrue (text, text.contains ("A constructor in Unfinished didn't call \"Cosi.completeInitialization(this, Unfinished.class);"));
        assertTrue (text, text.contains ("IllegalStateException: Didn't call Cosi.completeInitialization()"));
    }

    @Test
    public void activityListenerReceivesEachKindOfEvent () {
        final List<String> events = new ArrayList<String> ();
        // The listener is global; it is reset to NULL_LISTENER in finally so later tests record
        // nothing.
        Cosi.setCosiListener (new CosiActivityListener () {
            public void valueAccessed (CosiProperty cosiObj) { events.add ("valueAccessed"); }
            public void valueChanged (CosiProperty cosiObj) { events.add ("valueChanged"); }
            public void ranConstraint (Constraint cons) { events.add ("ranConstraint"); }
            public void propagationStarting () { events.add ("propagationStarting"); }
            public void propagationFinished () { events.add ("propagationFinished"); }
            public void newDelayedInitializationObject (Object obj) { events.add ("newDelayedInitializationObject"); }
            public void initializationComplete (Object obj) { events.add ("initializationComplete"); }
        });
        try {
            Unfinished unfinished = new Unfinished ();
            Cosi.completeInitialization (unfinished, Unfinished.class);
            unfinished.fInput.set (2);
        } finally {
            Cosi.setCosiListener (CosiActivityListener.NULL_LISTENER);
        }
        // containsAll checks only that each event kind appeared, not order or count.
        assertTrue (events.toString (), events.containsAll (Arrays.asList ("valueAccessed", "valueChanged", "ranConstraint",
                "propagationStarting", "propagationFinished", "newDelayedInitializationObject", "initializationComplete")));
        // null is refused; NULL_LISTENER is the way to switch listening off.
        assertThrows (NullPointerException.class, () -> Cosi.setCosiListener (null));
    }
}
