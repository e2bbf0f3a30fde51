/*
 * Wraps an EnumSet, HashSet, LinkedHashSet or TreeSet so it acts both as a java.util.Set and as a
 * CosiObject whose value is the set itself. A static factory builds the concrete set, and the
 * private constructor passes it with this object to BackingObjects.set. Each Set method below
 * delegates to the backing set that call returns. The inherited get() records the running
 * constraint and returns retrieve(), the backing set's dependency-free view, while replacing the
 * whole value through set() reaches store and throws.
 */
package edu.belsavel.CoSI;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public class CosiSet<E> extends CosiObject<Set<E>> implements Set<E>
{
    private final BackingObjects.NotifyingSet<E> fBackingSet;


    /**
     * Builds the EnumSet from the first constant and then adds the rest, so at least one constant
     * must be given. Duplicates collapse: enumSetOf(A, A, B) holds two elements.
     */
    public static <E extends Enum<E>> CosiSet<E> enumSetOf(E anEnumConstant, E... aMoreEnumConstants)
    {
        Set<E> set = EnumSet.of(anEnumConstant);
        set.addAll(Arrays.asList(aMoreEnumConstants));
        return new CosiSet<E>(set);
    }


    public static <E extends Enum<E>> CosiSet<E> enumSetNoneOf(Class<E> anEnumType)
    {
        return new CosiSet<E>(EnumSet.noneOf(anEnumType));
    }


    public static <E extends Enum<E>> CosiSet<E> enumSetAllOf(Class<E> anEnumType)
    {
        return new CosiSet<E>(EnumSet.allOf(anEnumType));
    }


    public static <E> CosiSet<E> hashSet()
    {
        return new CosiSet<E>(new HashSet<E>());
    }


    /**
     * Copies the elements, so later changes to aCollection do not reach this set.
     */
    public static <E> CosiSet<E> hashSet(Collection<E> aCollection)
    {
        return new CosiSet<E>(new HashSet<E>(aCollection));
    }


    public static <E> CosiSet<E> linkedHashSet()
    {
        return new CosiSet<E>(new LinkedHashSet<E>());
    }


    public static <E> CosiSet<E> linkedHashSet(Collection<E> aCollection)
    {
        return new CosiSet<E>(new LinkedHashSet<E>(aCollection));
    }


    public static <E> CosiSet<E> treeSet()
    {
        return new CosiSet<E>(new TreeSet<E>());
    }


    /**
     * TreeSet(Collection) sorts by natural ordering even when aSet is a SortedSet with its own
     * comparator, so the elements must be Comparable.
     */
    public static <E> CosiSet<E> treeSet(Collection<E> aSet)
    {
        return new CosiSet<E>(new TreeSet<E>(aSet));
    }


    public static <E> CosiSet<E> treeSet(Comparator<? super E> aComparator)
    {
        return new CosiSet<E>(new TreeSet<E>(aComparator));
    }


    private CosiSet(Set<E> aSet)
    {
        fBackingSet = BackingObjects.set(this, aSet);
    }


    @Override
    public Set<E> retrieve()
    {
        return fBackingSet.getDependencyFreeUnmodifiableView();
    }


    /**
     * The set changes only through the Set methods; set() with a reference other than retrieve()
     * throws UnsupportedOperationException.
     */
    @Override
    protected void store(Set<E> aValue)
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public String toString()
    {
        return fBackingSet.toString();
    }


    public boolean add(E anElement)
    {
        return fBackingSet.add(anElement);
    }


    public boolean addAll(Collection<? extends E> aCollection)
    {
        return fBackingSet.addAll(aCollection);
    }


    public void clear()
    {
        fBackingSet.clear();
    }


    public boolean contains(Object anObject)
    {
        return fBackingSet.contains(anObject);
    }


    public boolean containsAll(Collection<?> aCollection)
    {
        return fBackingSet.containsAll(aCollection);
    }


    public boolean isEmpty()
    {
        return fBackingSet.isEmpty();
    }


    public Iterator<E> iterator()
    {
        return fBackingSet.iterator();
    }


    public boolean remove(Object anObject)
    {
        return fBackingSet.remove(anObject);
    }


    public boolean removeAll(Collection<?> aCollection)
    {
        return fBackingSet.removeAll(aCollection);
    }


    public boolean retainAll(Collection<?> aCollection)
    {
        return fBackingSet.retainAll(aCollection);
    }


    public int size()
    {
        return fBackingSet.size();
    }


    public Object[] toArray()
    {
        return fBackingSet.toArray();
    }


    public <T> T[] toArray(T[] anArray)
    {
        return fBackingSet.toArray(anArray);
    }
}
