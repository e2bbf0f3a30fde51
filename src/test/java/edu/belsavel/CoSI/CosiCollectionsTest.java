/*
 * Checks that CoSI lists, maps, sets and wrapped collections record reads and notify dependents on
 * writes made through any route: direct calls, iterators, sublists, entry and key views, and bulk
 * operations. Each test registers a reader with record; the constraint runs once when added and
 * again after each change it depends on, so the returned list holds the starting state first and
 * then one entry per notification. No-op writes must add no entry.
 */
package edu.belsavel.CoSI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;

public class CosiCollectionsTest {

    /** Adds a constraint that records what the reader returns each time it runs. */
    private static <T> List<T> record (final Supplier<T> reader) {
        // Shared with the constraint; it already holds one entry when returned, because
        // addConstraint runs the constraint at once.
        final List<T> seen = new ArrayList<T> ();
        Propagator.addConstraint (new Constraint (null, "records a read") {
            public void run () {
                seen.add (reader.get ());
            }
        });
        return seen;
    }

    private static String join (Iterable<String> strings) {
        StringBuilder joined = new StringBuilder ();
        for (String string : strings) {
            joined.append (string);
        }
        return joined.toString ();
    }

    @Test
    public void listWritesNotifyReadersThroughEveryView () {
        // Trace: "a"; add gives "ab"; set(0) gives "cb"; a fresh listIterator adds at index 0,
        // giving "dcb"; clearing subList(0, 1) removes "d", giving "cb".
        final CosiList<String> list = CosiList.vector (Arrays.asList ("a"));
        List<String> seen = record (() -> join (list));
        list.add ("b");
        list.set (0, "c");
        list.listIterator ().add ("d");
        list.subList (0, 1).clear ();
        assertEquals (Arrays.asList ("a", "ab", "cb", "dcb", "cb"), seen);

        // get returns a live read-only view: the later add shows through it, writing to it throws,
        // and replacing the whole contents with set(List) is rejected too.
        List<String> view = list.get ();
        list.add ("e");
        assertEquals (Arrays.asList ("c", "b", "e"), view);
        assertThrows (UnsupportedOperationException.class, () -> view.add ("x"));
        assertThrows (UnsupportedOperationException.class, () -> list.set (new ArrayList<String> ()));
    }

    @Test
    public void iteratorRemovalNotifiesAfterRemoving () {
        final CosiList<String> list = CosiList.arrayList (Arrays.asList ("a", "b", "c"));
        // Expects exactly one run after remove, and that run already sees size 2, so notification
        // comes after the element is gone.
        List<Integer> sizes = record (() -> list.size ());
        Iterator<String> iterator = list.iterator ();
        iterator.next ();
        iterator.remove ();
        assertEquals (Arrays.asList (3, 2), sizes);
    }

    @Test
    public void mapViewsRecordAndNotifyAndNoOpWritesSendNothing () {
        // Reverse order puts "b" before "a", so values() lists b's value first.
        final CosiMap<String, Integer> map = CosiMap.treeMap (Comparator.<String>reverseOrder ());
        List<String> seen = record (() -> new ArrayList<Integer> (map.values ()).toString ());
        map.put ("a", 1);
        map.put ("b", 2);
        // The first entry is "b", so [2, 1] becomes [3, 1]; replaceAll then notifies once per
        // entry, giving [30, 1] and then [30, 10].
        map.entrySet ().iterator ().next ().setValue (3);
        map.replaceAll ((key, value) -> value * 10);
        Iterator<String> keys = map.keySet ().iterator ();
        keys.next ();
        keys.remove ();
        // Removing an absent key is a no-op and adds no entry; likewise map.clear on the already
        // empty map.
        map.remove ("missing");
        map.entrySet ().clear ();
        map.clear ();
        assertEquals (Arrays.asList ("[]", "[1]", "[2, 1]", "[3, 1]", "[30, 1]", "[30, 10]", "[10]", "[]"), seen);
    }

    private enum Unit { SECONDS, MINUTES }

    @Test
    public void setAddOfAnElementAlreadyThereSendsNothing () {
        // Starts at size 1: adding SECONDS again and the second remove change nothing, so only
        // MINUTES (2) and the first remove (1) are recorded.
        final CosiSet<Unit> set = CosiSet.enumSetOf (Unit.SECONDS);
        List<Integer> sizes = record (() -> set.size ());
        set.add (Unit.SECONDS);
        set.add (Unit.MINUTES);
        set.remove (Unit.SECONDS);
        set.remove (Unit.SECONDS);
        assertEquals (Arrays.asList (1, 2, 1), sizes);
    }

    @Test
    public void wrappedCollectionsNotifyTheCallersProperty () {
        // The wrapped list and map both notify this one property, not one of their own.
        CosiProperty property = new CosiProperty ();
        List<String> backing = new ArrayList<String> ();
        final BackingObjects.NotifyingList<String> list = BackingObjects.list (property, backing);
        final Map<String, String> map = BackingObjects.map (property, new HashMap<String, String> ());
        List<Integer> sizes = record (() -> list.size ());
        // Reads through the dependency-free view are not recorded, so this reader runs only once.
        List<Integer> unrecorded = record (() -> list.getDependencyFreeUnmodifiableView ().size ());
        list.add ("a");
        backing.add ("b");
        map.put ("key", "value");
        // 0 at start; 1 after list.add; backing.add bypasses the wrapper and sends nothing;
        // map.put notifies the shared property, so the list reader reruns and sees 2, including
        // "b".
        assertEquals (Arrays.asList (0, 1, 2), sizes);
        assertEquals (Arrays.asList (0), unrecorded);
    }
}
