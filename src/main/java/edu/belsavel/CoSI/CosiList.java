package edu.belsavel.CoSI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * List whose contents are CoSI managed.  Reading from the list establishes a dependency on it,
 * and modifying the list marks it as having changed.
 * <p />
 * Comodifications are handled in the manner specified in the various {@link Collection} {@link List} interfaces.
 * 
 * @param <E>
 */
public class CosiList<E> extends CosiObject<List<E>> implements List<E> {
    
    /**
     * Every List method delegates to this wrapper, which records reads and changes against this
     * CosiList.
     */
    private final BackingObjects.NotifyingList<E> fBackingList;
    
    @SuppressWarnings("unchecked")
    private CosiList (List<E> backingList) {
        // this is passed as the property that the wrapper notifies on each read and write.
        fBackingList = BackingObjects.list (this, backingList);
    }
    
    /**
     * Create a new empty instance of CosiList that is backed by a {@link Vector}.
     */
    public static <T> CosiList<T> vector () {
        return new CosiList<T> (new Vector<T> ());
    }
    
    /**
     * Create a new empty instance of CosiList that is backed by a {@link ArrayList}.
     */
    public static <T> CosiList<T> arrayList () {
        return new CosiList<T> (new ArrayList<T> ());
    }
    
    /**
     * Create a new empty instance of CosiList that is backed by a {@link LinkedList}.
     */
    public static <T> CosiList<T> linkedList () {
        return new CosiList<T> (new LinkedList<T> ());
    }
    
    /**
     * Create a new instance of CosiList that is backed by a {@link Vector} containing all
     * the values contained in the passed in collection.
     */
    public static <T> CosiList<T> vector (Collection<? extends T> c) {
        return new CosiList<T> (new Vector<T> (c));
    }
    
    /**
     * Create a new instance of CosiList that is backed by a {@link ArrayList} containing all
     * the values contained in the passed in collection.
     */
    public static <T> CosiList<T> arrayList (Collection<? extends T> c) {
        return new CosiList<T> (new ArrayList<T> (c));
    }
    
    /**
     * Create a new instance of CosiList that is backed by a {@link LinkedList} containing all
     * the values contained in the passed in collection.
     */
    public static <T> CosiList<T> linkedList (Collection<? extends T> c) {
        return new CosiList<T> (new LinkedList<T> (c));
    }
    
    public boolean add (E e) {
        return fBackingList.add (e);
    }

    public void add (int index, E element) {
        fBackingList.add (index, element);
    }

    public boolean addAll (Collection<? extends E> c) {
        return fBackingList.addAll (c);
    }

    public boolean addAll (int index, Collection<? extends E> c) {
        return fBackingList.addAll(index, c);
    }

    public void clear () {
        fBackingList.clear();
        
    }

    public boolean contains (Object o) {
        return fBackingList.contains (o);
    }

    public boolean containsAll (Collection<?> c) {
        return fBackingList.containsAll (c);
    }

    public E get (int index) {
        return fBackingList.get (index);
    }

    public int indexOf (Object o) {
        return fBackingList.indexOf (o);
    }

    public boolean isEmpty () {
        return fBackingList.isEmpty();
    }

    public Iterator<E> iterator () {
        // Returns a notifying iterator: iterating records a dependency, and remove marks the list
        // changed.
        return fBackingList.iterator();
    }

    public int lastIndexOf (Object o) {
        return fBackingList.lastIndexOf (o);
    }

    public ListIterator<E> listIterator () {
        return fBackingList.listIterator();
    }

    public ListIterator<E> listIterator (int index) {
        return fBackingList.listIterator (index);
    }

    public boolean remove (Object o) {
        return fBackingList.remove (o);
    }

    public E remove (int index) {
        return fBackingList.remove (index);
    }

    public boolean removeAll (Collection c) {
        return fBackingList.removeAll (c);
    }

    public boolean retainAll (Collection<?> c) {
        return fBackingList.retainAll (c);
    }

    public E set (int index, E element) {
        return fBackingList.set (index, element);
    }

    public int size () {
        return fBackingList.size();
    }

    public List<E> subList (int fromIndex, int toIndex) {
        // The sublist reports to this CosiList, so changes made through it notify this list's
        // dependents.
        return fBackingList.subList (fromIndex, toIndex);
    }

    public Object[] toArray () {
        return fBackingList.toArray();
    }

    public <T> T[] toArray (T[] a) {
        return fBackingList.toArray (a);
    }

    @Override
    public List<E> retrieve () {
        // Returns a read-only view that records no dependency. It stays backed by the live list,
        // so later changes show through.
        return fBackingList.getDependencyFreeUnmodifiableView();
    }

    @Override
    protected void store (List<E> newvalue) {
        // The list instance is fixed. Contents change only through the List methods, so replacing
        // the whole value is refused.
        throw new UnsupportedOperationException ();
    }
    
    @Override
    public String toString () {
        return fBackingList.toString();
    }

}
