/*
 * Tests how constraints are run: at once when added and again when a value they read changes;
 * constraints added during a run wait until it ends and then run in order; one that throws is
 * reported on System.err and the rest still run; a constraint's own writes do not queue it again;
 * reads made without dependencies are not tracked; and a finished thread can be garbage-collected.
 */
package edu.belsavel.CoSI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PropagatorTest {

    /**
     * Logs its own name when run, to show the order of runs.
     */
    private static Constraint recorder (final List<String> log, final String name) {
        return new Constraint (null, name) {
            public void run () {
                log.add (name);
            }
        };
    }

    @Test
    public void constraintRunsAtOnceAndAgainWhenWhatItReadChanges () {
        final CosiInt input = new CosiInt (1);
        final List<Integer> seen = new ArrayList<Integer> ();
        Propagator.addConstraint (new Constraint (this, "reads input") {
            public void run () {
                seen.add (input.get ());
            }
        });
        input.set (2);
        assertEquals (Arrays.asList (1, 2), seen);
    }

    @Test
    public void aThreadThatHasEndedIsNotHeldByItsPropagator () throws Exception {
        // The CoSI write gives this thread propagator state; once the thread has ended, that state
        // must not keep it reachable.
        Thread thread = new Thread (() -> new CosiInt (1).set (2));
        thread.start ();
        thread.join ();
        WeakReference<Thread> ended = new WeakReference<Thread> (thread);
        thread = null;
        // System.gc is only a request, so it is retried up to 50 times, 20 ms apart.
        for (int i = 0; i < 50 && ended.get () != null; i++) {
            System.gc ();
            Thread.sleep (20);
        }
        assertNull (ended.get ());
    }

    @Test
    public void constraintsQueuedByARunRunAfterItInOrderAndAFailingOneIsSkipped () {
        final List<String> log = new ArrayList<String> ();
        final Constraint failing = new Constraint (null, "failing") {
            public void run () {
                throw new IllegalStateException ("constraint failed on purpose");
            }
        };
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream ();
        // Captures stderr to check the failure report; the original stream is restored in finally.
        System.setErr (new PrintStream (captured, true));
        try {
            Propagator.addConstraint (new Constraint (null, "first") {
                public void run () {
                    log.add ("first");
                    // Queued while first is running, so they run only after "first done"; failing
                    // throws, is printed and skipped, and third still runs.
                    Propagator.addConstraint (recorder (log, "second"));
                    Propagator.addConstraint (failing);
                    Propagator.addConstraint (recorder (log, "third"));
                    log.add ("first done");
                }
            });
        } finally {
            System.setErr (err);
        }
        assertEquals (Arrays.asList ("first", "first done", "second", "third"), log);
        assertTrue (captured.toString ().contains ("constraint failed on purpose"));
    }

    @Test
    public void constraintChangingWhatItReadsIsNotQueuedAgainButStaysDependent () {
        final CosiInt counter = new CosiInt (0);
        final int[] runs = {0};
        // First run: counter 0 to 1, with no requeue by its own write. Setting 5 reruns it once,
        // reading 5 and writing 6.
        Propagator.addConstraint (new Constraint (this, "increments") {
            public void run () {
                runs[0]++;
                counter.set (counter.get () + 1);
            }
        });
        assertEquals (1, runs[0]);
        assertEquals (Integer.valueOf (1), counter.get ());
        counter.set (5);
        assertEquals (2, runs[0]);
        assertEquals (Integer.valueOf (6), counter.get ());
    }

    @Test
    public void readsWithoutDependenciesDoNotRunTheConstraintAgain () {
        final CosiInt recorded = new CosiInt (0);
        final CosiInt unrecorded = new CosiInt (0);
        final CosiObject<String> alsoUnrecorded = new CosiObject<String> ("a");
        final int[] runs = {0};
        Propagator.addConstraint (new Constraint (this, "reads three") {
            public void run () {
                runs[0]++;
                recorded.get ();
                // Neither this read nor the one in runWithoutDependencies is recorded; only
                // recorded triggers a rerun.
                alsoUnrecorded.getWithoutDependencies ();
                Propagator.runWithoutDependencies (new Runnable () {
                    public void run () {
                        unrecorded.get ();
                    }
                });
            }
        });
        unrecorded.set (1);
        alsoUnrecorded.set ("b");
        assertEquals (1, runs[0]);
        recorded.set (1);
        assertEquals (2, runs[0]);
    }
}
