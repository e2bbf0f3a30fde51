package edu.belsavel.CoSI;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Static factories that wrap a collection, map or iterator. Reads through the wrapper call
 * valueAccessed on the given property and writes call valueChanged. The backing object is used as
 * passed, so changes made to it directly send no notification.
 */
final public class BackingObjects {
    private BackingObjects () { }
    
    public static <T> NotifyingCollection<T> collection (CosiProperty cosiObj, Collection<T> backingCollection) {
        return new NotifyingCollection<T> (cosiObj, backingCollection);
    }
    
    public static <T> NotifyingList<T> list (CosiProperty cosiObj, List<T> backingList) {
        return new NotifyingList<T> (cosiObj, backingList);
    }
    
    public static <T> NotifyingIterator<T> iterator (CosiProperty cosiObj, Iterator<T> backingIterator) {
        return new NotifyingIterator<T> (cosiObj, backingIterator);
    }
    
    public static <T> ListIterator<T> listIterator (CosiProperty cosiObj, ListIterator<T> backingListIterator) {
        return new NotifyingListIterator<T> (cosiObj, backingListIterator);
    }
    
    @SuppressWarnings("unchecked")
    public static <K, V> NotifyingMap<K, V> map (CosiProperty cosiObj, Map<K, V> backingMap)
    {
        // The raw constructor call is what makes the unchecked suppression necessary.
        return new NotifyingMap (cosiObj, backingMap);
    }
    
    @SuppressWarnings("unchecked")
    public static <T> NotifyingSet<T> set (CosiProperty cosiObj, Set<T> backingSet)
    {
        return new NotifyingSet (cosiObj, backingSet);
    }
    
    
    /**
     * fValue is the wrapped object. Every notification goes to the single property passed at
     * construction.
     */
    private static abstract class CosiNotifier<T> {
        final CosiProperty fCosiObj;
        final T fValue;
        
        public CosiNotifier (CosiProperty cosiObj, T value) {
            fCosiObj = cosiObj;
            fValue = value;
        }
        
        final void changed () {
            fCosiObj.valueChanged();
        }
        
        final void accessed () {
            fCosiObj.valueAccessed();
        }
        
        /**
         * Call to provide a view of the underlying backing that provides access to the data
         * without establishing any dependencies.  Any modifications to the data will affect
         * not only this view but the object it originated from.
         */
        public abstract T getDependencyFreeUnmodifiableView ();
        
        @Override
        final public boolean equals (Object obj) {
            // A wrapper equals itself; otherwise equality, hash code and text are taken from the
            // wrapped object and record no access on the property.
            return obj == this || fValue.equals (obj);
        }
        
        @Override
        public int hashCode () {
            return fValue.hashCode();
        }
        
        @Override
        final public String toString () {
            return fValue.toString();
        }
        
        /**
         * Notifies only when the wrapped operation reports a change. For example, adding an
         * element a Set already holds returns false, so nothing is sent.
         */
        boolean changedIf (boolean modified) {
            if (modified) {
                changed();
            }
            return modified;
        }
    }
    
    /**
     * This parent classs for all the wrapper objects that we need to be able to store in
     * {@link CosiList}.  Each of the {@link #add(Object)}, {@link #addAll(Collection)},
     * {@link #clear()}, {@link #remove(Object)}, {@link #removeAll(Collection)},
     * and {@link #retainAll(Collection)} methods will cause the underlying
     * {@link CosiProperty} to be marked as having changed.  Each of
     * {@link #contains(Object)}, {@link #containsAll(Collection)}, {@link #isEmpty()},
     * {@link #size()}, and {@link #toArray()} will establish a dependency on the
     * underlying {@link CosiProperty}
     */
    private static abstract class AbstractNotifyingCollection<R extends Collection<T>, T>
        extends CosiNotifier<R> implements Collection<T>
    {
        public AbstractNotifyingCollection (CosiProperty cosiObj, R backingCollection) {
            super (cosiObj, backingCollection);
        }

        public boolean add (T e) {
            return changedIf (fValue.add (e));
        }

        public boolean addAll (Collection<? extends T> c) {
            return changedIf (fValue.addAll (c));
        }

        /**
         * Clearing an empty collection sends no change notification.
         */
        public void clear () {
            if (!fValue.isEmpty()) {
                fValue.clear();
                changed();
            }
        }

        public boolean contains (Object o) {
            accessed();
            return fValue.contains (o);
        }

        public boolean containsAll (Collection<?> c) {
            accessed();
            return fValue.containsAll (c);
        }

        public boolean isEmpty () {
            accessed();
            return fValue.isEmpty();
        }

        /**
         * iterator() itself records no access. The returned wrapper records one on each hasNext or
         * next and reports a change on remove.
         */
        public Iterator<T> iterator () {
            return BackingObjects.iterator (fCosiObj, fValue.iterator());
        }

        public boolean remove (Object o) {
            return changedIf (fValue.remove (o));
        }

        public boolean removeAll (Collection<?> c) {
            return changedIf (fValue.removeAll (c));
        }

        public boolean retainAll (Collection<?> c) {
            return changedIf (fValue.retainAll (c));
        }

        public int size () {
            accessed();
            return fValue.size();
        }

        public Object[] toArray () {
            accessed();
            return fValue.toArray();
        }

        public <Q> Q[] toArray (Q[] a) {
            accessed();
            return fValue.toArray (a);
        }
    }
    
    private static class NotifyingCollection<T> extends AbstractNotifyingCollection<Collection<T>, T> {

        public NotifyingCollection (CosiProperty cosiObj, Collection<T> backingCollection) {
            super (cosiObj, backingCollection);
        }

        /**
         * Returns a view of the Collection that's unable to modify.  Otherwise, it is backed by
         * this NotifyingCollection, so pulling data out of the view will not create any dependencies.  Calling
         * {@link #add(T)}, {@link #addAll(Collection)}, or {@link #clear()} will result in an
         * {@link UnsupportedOperationException} being thrown.
         */
        @Override
        public Collection<T> getDependencyFreeUnmodifiableView () {
            return Collections.unmodifiableCollection (fValue);
        }
    }
    
    /**
     * Parent class for the notifying iterators.  Each of {@link #hasNext()} and {@link #next()}
     * will establish a dependency on the underlying {@link CosiProperty}, while {@link #remove()}
     * will cause it to be marked as having changed.
     */
    private static abstract class AbstractNotifyingIterator<R extends Iterator<T>, T>
            extends CosiNotifier<R> implements Iterator<T>
    {
        public AbstractNotifyingIterator (CosiProperty cosiObj, R backingIterator) {
            super (cosiObj, backingIterator);
        }

        public boolean hasNext () {
            accessed ();
            return fValue.hasNext ();
        }

        public T next () {
            accessed ();
            return fValue.next ();
        }

        public void remove () {
            fValue.remove();
            changed();
        }
    }
    
    private static class NotifyingIterator<T> extends AbstractNotifyingIterator<Iterator<T>, T> {

        public NotifyingIterator (CosiProperty cosiObj, Iterator<T> backingIterator) {
            super (cosiObj, backingIterator);
        }

        /**
         * Returns a view of the Iterator that's unable to modify the underlying data structures.  Otherwise,
         * it is backed by this NotifyingIterator, so pulling data out of the view will not create any
         * dependencies.  Calling {@link #remove()} on the returned iterator will result in an
         * {@link UnsupportedOperationException} being thrown.
         */
        @Override
        public Iterator<T> getDependencyFreeUnmodifiableView () {
            // The view shares the wrapped iterator, so advancing either one advances both.
            return new UnmodifiableIterator();
        }
        
        private class UnmodifiableIterator implements Iterator<T> {

            public boolean hasNext () {
                return fValue.hasNext();
            }

            public T next () {
                return fValue.next();
            }

            public void remove () {
                throw new UnsupportedOperationException();
            }
        }

    }
    
    private static class NotifyingListIterator<T> extends AbstractNotifyingIterator<ListIterator<T>, T>
            implements ListIterator<T>
    {
        public NotifyingListIterator (CosiProperty cosiObj, ListIterator<T> backingListIterator) {
            super (cosiObj, backingListIterator);
        }

        /**
         * Notification follows the operation, so nothing is sent if the backing add throws.
         */
        public void add (T e) {
            fValue.add (e);
            changed();
        }

        public boolean hasPrevious () {
            accessed();
            return fValue.hasPrevious();
        }

        public int nextIndex () {
            accessed();
            return fValue.nextIndex();
        }

        public T previous () {
            accessed();
            return fValue.previous();
        }

        public int previousIndex () {
            accessed();
            return fValue.previousIndex();
        }

        /**
         * Notification follows the operation, so nothing is sent if the backing set throws.
         */
        public void set (T e) {
            fValue.set (e);
            changed();
        }

        /**
         * Returns a view of the ListIterator that's unable to modify the underlying data structures.  Otherwise,
         * it is backed by this NotifyingListIterator, so pulling data out of the view will not create any
         * dependencies.  Calling {@link #add(T)}, {@link #remove()}, or {@link #set(T)} on the returned iterator
         * will result in an {@link UnsupportedOperationException} being thrown.
         */
        @Override
        public ListIterator<T> getDependencyFreeUnmodifiableView () {
            return new UnmodifiableListIterator();
        }
        
        private class UnmodifiableListIterator implements ListIterator<T> {

            public void add (T e) {
                throw new UnsupportedOperationException();
            }

            public boolean hasNext () {
                return fValue.hasNext();
            }

            public boolean hasPrevious () {
                return fValue.hasPrevious();
            }

            public T next () {
                return fValue.next();
            }

            public int nextIndex () {
                return fValue.nextIndex();
            }

            public T previous () {
                return fValue.previous();
            }

            public int previousIndex () {
                return fValue.previousIndex();
            }

            public void remove () {
                throw new UnsupportedOperationException();
            }

            public void set (T e) {
                throw new UnsupportedOperationException();
            }
        }

    }

    /**
     * Notifying wrapper that can be used to store objects in a {@link CosiProperty}
     */
    protected static class NotifyingList<T> extends AbstractNotifyingCollection<List<T>, T> implements List<T> {
        
        public NotifyingList (CosiProperty cosiObj, List<T> backingList) {
            super (cosiObj, backingList);
        }

        /**
         * Always reports a change: the backing add either inserts or throws before this point.
         */
        public void add (int index, T element) {
            fValue.add (index, element);
            changed();
        }
        
        public boolean addAll (int index, Collection<? extends T> c) {
            return changedIf (fValue.addAll (index, c));
        }

        public T get (int index) {
            accessed();
            return fValue.get (index);
        }

        public int indexOf (Object o) {
            accessed();
            return fValue.indexOf (o);
        }

        public int lastIndexOf (Object o) {
            accessed();
            return fValue.lastIndexOf (o);
        }

        public ListIterator<T> listIterator () {
            // List iterators are wrapped as well, so add, set and remove through them notify the
            // same property.
            return BackingObjects.listIterator (fCosiObj, fValue.listIterator());
        }

        public ListIterator<T> listIterator (int index) {
            return BackingObjects.listIterator (fCosiObj, fValue.listIterator (index));
        }

        @Override
        public boolean remove (Object o) {
            return changedIf (fValue.remove (o));
        }

        /**
         * An index removal always changes the list or throws, so the change is reported
         * unconditionally.
         */
        public T remove (int index) {
            T t = fValue.remove (index);
            changed();
            return t;
        }

        public T set (int index, T element) {
            T t = fValue.set (index, element);
            // Compares references, not equals. Storing the same reference sends nothing, but an
            // equal, distinct object does report a change.
            if (element != t) {
                changed();
            }
            return t;
        }

        public List<T> subList (int fromIndex, int toIndex) {
            // The sublist wrapper reports to the same property, because writes through a sublist
            // change the parent list.
            return BackingObjects.list (fCosiObj, fValue.subList (fromIndex, toIndex));
        }

        /**
         * Returns a view of the List that's unable to modify the underlying data structures.  It is backed
         * by this {@link NotifyingList}, so pulling data out of the view
         * will not create any dependencies.  Calling {@link #add(Object)}, {@link #add(int, Object)}
         * {@link #addAll(Collection)}, or {@link #addAll(int, Collection)} will result in an
         * {@link UnsupportedOperationException} being thrown.
         */
        @Override
        public List<T> getDependencyFreeUnmodifiableView () {
            return Collections.unmodifiableList (fValue);
        }
    }
    
    /**
     * Notifying wrapper that can be used to store objects in a {@link CosiProperty}
     */
    protected static class NotifyingSet<T> extends AbstractNotifyingCollection<Set<T>, T> implements Set<T> {
        
        public NotifyingSet (CosiProperty cosiObj, Set<T> backingSet) {
            super (cosiObj, backingSet);
        }

        /**
         * Returns a view of the Set that's unable to modify the underlying data structures.  It is backed
         * by this {@link NotifyingSet}, so pulling data out of the view will not create any dependencies.
         * Calling {@link #add(Object)} or {@link #addAll(Collection)} will result in an
         * {@link UnsupportedOperationException} being thrown.
         */
        @Override
        public Set<T> getDependencyFreeUnmodifiableView () {
            return Collections.unmodifiableSet (fValue);
        }

    }
    
    private static class NotifyingEntry<K, V> extends CosiNotifier<Entry<K, V>> implements Entry<K, V> {

        public NotifyingEntry (CosiProperty cosiObj, Entry<K, V> backingEntry) {
            super (cosiObj, backingEntry);
        }

        public K getKey () {
            accessed();
            return fValue.getKey();
        }

        public V getValue () {
            accessed();
            return fValue.getValue();
        }

        public V setValue (V value) {
            V previous = fValue.setValue (value);
            changed();
            return previous;
        }

        @Override
        public Entry<K, V> getDependencyFreeUnmodifiableView () {
            return new AbstractMap.SimpleImmutableEntry<K, V> (fValue);
        }
    }
    
    protected static class NotifyingMap<K, V> extends CosiNotifier<Map<K, V>> implements Map<K, V> {

        public NotifyingMap (CosiProperty cosiObj, Map<K, V> backingMap) {
            super (cosiObj, backingMap);
        }
        
        public void clear () {
            if (!fValue.isEmpty()) {
                fValue.clear();
                changed();
            }
        }

        public boolean containsKey (Object key) {
            accessed();
            return fValue.containsKey (key);
        }

        public boolean containsValue (Object value) {
            accessed();
            return fValue.containsValue (value);
        }

        public Set<Entry<K, V>> entrySet () {
            // The entry set is wrapped so that reads and removals through it notify the map's
            // property, and so are its entries, so that setValue (and replaceAll) notify too.
            return new NotifyingSet<Entry<K, V>> (fCosiObj, fValue.entrySet()) {
                @Override
                public Iterator<Entry<K, V>> iterator () {
                    return new NotifyingIterator<Entry<K, V>> (fCosiObj, fValue.iterator()) {
                        @Override
                        public Entry<K, V> next () {
                            return new NotifyingEntry<K, V> (fCosiObj, super.next());
                        }
                    };
                }
            };
        }

        public V get (Object key) {
            accessed();
            return fValue.get (key);
        }

        public boolean isEmpty () {
            accessed();
            return fValue.isEmpty();
        }

        public Set<K> keySet () {
            return BackingObjects.set (fCosiObj, fValue.keySet());
        }

        public V put (K key, V value) {
            V previous = fValue.put (key, value);
            // Reports a change on every put, even when the key already mapped to the same value.
            changed();
            return previous;
        }

        public void putAll (Map<? extends K, ? extends V> map) {
            fValue.putAll (map);
            // Always reports a change, even when the passed map is empty.
            changed();
        }

        public V remove (Object key) {
            // containsKey separates a missing key from a key mapped to null. Only a key that is
            // present causes a notification, and a missing key returns null.
            if (fValue.containsKey (key)) {
                V value = fValue.remove (key);
                changed();
                return value;
            }
            return null;
        }

        public int size () {
            accessed();
            return fValue.size();
        }

        public Collection<V> values () {
            return BackingObjects.collection (fCosiObj, fValue.values());
        }

        /**
         * Returns a view of the Map that's unable to be modified.  It is backed
         * by this {@link NotifyingMap}, so pulling data out of the view will not create any dependencies.
         * Calling {@link #clear()}, {@link Map#entrySet()}.{@link Set#clear()} or
         * {@link Collection#clear()} will result in an {@link UnsupportedOperationException} being
         * thrown.
         */
        @Override
        public Map<K, V> getDependencyFreeUnmodifiableView () {
            return Collections.unmodifiableMap (fValue);
        }

    }
    
}
