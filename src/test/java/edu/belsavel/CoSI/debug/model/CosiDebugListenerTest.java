/*
 * Tests the shared debug listener: it prints each constraint run to System.out, keeps a capped
 * list of recent runs with what each read and changed, lets a program exit while it is installed,
 * and reports on System.err objects left unfinished across two background checks. The listener and
 * standard streams are process-wide, so each test restores them in finally.
 */
package edu.belsavel.CoSI.debug.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiActivityListener;
import edu.belsavel.CoSI.CosiDerivedProperty;
import edu.belsavel.CoSI.CosiInt;
import edu.belsavel.CoSI.Propagator;

public class CosiDebugListenerTest {

    /**
     * One instance shared by all tests, including other test classes that install it.
     */
    private static final CosiDebugListener LISTENER = CosiDebugListener.INSTANCE;

    @Test
    public void recordsRecentRunsAndWhatEachReadAndChanged () {
        final CosiInt input = new CosiInt (0);
        final CosiInt output = new CosiInt (0);
        Constraint doubler = new Constraint (this, "doubler") {
            public void run () {
                output.set (input.get () * 2);
            }
        };
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream ();
        System.setOut (new PrintStream (captured, true));
        Cosi.setCosiListener (LISTENER);
        try {
            Propagator.addConstraint (doubler);
            // One run on adding plus 120 reruns gives 121 runs, more than the 100 kept.
            for (int i = 1; i <= 120; i++) {
                input.set (i);
            }
        } finally {
            Cosi.setCosiListener (CosiActivityListener.NULL_LISTENER);
            System.setOut (out);
        }
        assertTrue (captured.toString ().contains ("Ran Constraint: " + doubler));
        List<Constraint> recent = LISTENER.getRecentConstraints ();
        assertEquals (100, recent.size ());
        // The newest run sits last, at index 99.
        assertSame (doubler, recent.get (99));
        // Each map holds, per constraint, exactly what it read and what it changed in its runs.
        assertEquals (Collections.singleton (input), LISTENER.getConstraintDependencies ().get (doubler));
        assertEquals (Collections.singleton (output), LISTENER.getConstraintModifications ().get (doubler));
    }

    /** Registers the listener and returns, for the exit test. */
    public static void main (String[] args) {
        // Installs the listener and returns; the child JVM must still exit while the listener's
        // background checks run.
        Cosi.setCosiListener (LISTENER);
    }

    @Test
    public void programUsingTheListenerExitsWhenMainEnds () throws Exception {
        Process process = new ProcessBuilder (System.getProperty ("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty ("java.class.path"), CosiDebugListenerTest.class.getName ()).start ();
        // Waits up to 20 s; destroyForcibly ends a hung child before the assertion so it is not
        // left running.
        boolean exited = process.waitFor (20, TimeUnit.SECONDS);
        process.destroyForcibly ();
        assertTrue (exited);
    }

    /** Waits for two or three background checks, about 5 s apart. */
    @Test (timeout = 30000)
    public void objectUnfinishedAcrossTwoChecksIsReportedUntilItCompletes () throws Exception {
        Object owner = new Object ();
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream ();
        System.setErr (new PrintStream (captured, true));
        try {
            // Null value and calculator; the call only registers owner as unfinished.
            CosiDerivedProperty.createUninitializedProperty (owner, null, null);
            // Polls until the listener has seen the owner unfinished in two checks.
            while (!LISTENER.areUnitializedObjectsPersisting ()) {
                Thread.sleep (100);
            }
        } finally {
            // Completing in finally keeps the owner from staying listed if something fails.
            Cosi.completeInitialization (owner, Object.class);
            System.setErr (err);
        }
        // The report names the owner's toString and its class.
        assertTrue (captured.toString ().contains ("\"" + owner + "\" (class=class java.lang.Object) has been initializing"));
        // Waits for a later check to drop the report; the 30 s timeout fails the test if it never
        // does.
        while (LISTENER.areUnitializedObjectsPersisting ()) {
            Thread.sleep (100);
        }
    }
}
