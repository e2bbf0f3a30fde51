/*
 * Checks when set notifies: CosiObject notifies for any new reference, even an equal one, while
 * ImmutableCosiObject subclasses compare with equals, null included.
 */
package edu.belsavel.CoSI;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CosiObjectTest {

    /**
     * Returns the counter array so later sets can be checked; it starts at 1 from the run at
     * registration.
     */
    private static int[] countRuns (final CosiObject<?> value) {
        final int[] runs = {0};
        Propagator.addConstraint (new Constraint (null, "reads value") {
            public void run () {
                value.get ();
                runs[0]++;
            }
        });
        return runs;
    }

    @Test
    public void setNotifiesDependentsOnlyWhenTheValueChanges () {
        String first = "first";
        CosiObject<String> text = new CosiObject<String> (first);
        int[] textRuns = countRuns (text);
        text.set (first);
        assertEquals (1, textRuns[0]);
        // An equal but distinct String still counts as a change, giving a second run.
        text.set (new String (first));
        assertEquals (2, textRuns[0]);

        CosiBoolean flag = new CosiBoolean (false);
        int[] flagRuns = countRuns (flag);
        flag.set (true);
        // Boolean.TRUE equals the held true, so the count stays at 2.
        flag.set (Boolean.TRUE);
        assertEquals (2, flagRuns[0]);
        assertEquals (Boolean.TRUE, flag.get ());
    }

    @Test
    public void equalIntegerSetOnACosiIntRunsNoDependent () {
        CosiInt number = new CosiInt (1000);
        int[] runs = countRuns (number);
        // 1000 lies outside the default Integer cache, so valueOf gives a distinct but equal
        // object, which is skipped.
        number.set (Integer.valueOf (1000));
        assertEquals (1, runs[0]);
        // 1000 to null is a change (run 2); null to null is not.
        number.set (null);
        number.set (null);
        assertEquals (2, runs[0]);
    }
}
