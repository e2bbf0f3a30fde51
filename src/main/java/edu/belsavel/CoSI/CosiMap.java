/*
 * Wraps a HashMap, LinkedHashMap or TreeMap so it acts both as a java.util.Map and as a CosiObject
 * whose value is the map itself. A static factory builds the concrete map, and the private
 * constructor passes it with this object to BackingObjects.map. Every Map method below delegates
 * to the backing map that call returns. The inherited no-argument get() records the running
 * constraint through valueAccessed, then returns retrieve(), which is the backing map's
 * dependency-free view.
 */
package edu.belsavel.CoSI;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CosiMap<K, V> extends CosiObject<Map<K, V>> implements Map<K, V>
{
    final private BackingObjects.NotifyingMap<K, V> fBackingMap;


    public static <K, V> CosiMap<K, V> hashMap()
    {
        return new CosiMap<K, V>(new HashMap<K, V>());
    }


    /**
     * Copies the entries into a new HashMap, so later changes to the argument do not reach this
     * map.
     */
    public static <K, V> CosiMap<K, V> hashMap(Map<? extends K, ? extends V> map)
    {
        return new CosiMap<K, V>(new HashMap<K, V>(map));
    }


    public static <K, V> CosiMap<K, V> linkedHashMap()
    {
        return new CosiMap<K, V>(new LinkedHashMap<K, V>());
    }


    public static <K, V> CosiMap<K, V> linkedHashMap(Map<? extends K, ? extends V> map)
    {
        return new CosiMap<K, V>(new LinkedHashMap<K, V>(map));
    }


    public static <K, V> CosiMap<K, V> treeMap()
    {
        return new CosiMap<K, V>(new TreeMap<K, V>());
    }


    public static <K, V> CosiMap<K, V> treeMap(Comparator<? super K> aComparator)
    {
        return new CosiMap<K, V>(new TreeMap<K, V>(aComparator));
    }


    /**
     * Java picks this overload over treeMap(Map) when the argument's static type is a SortedMap,
     * so the new map keeps that map's comparator. treeMap(Map) sorts keys by their natural
     * ordering, so those keys must be Comparable.
     */
    public static <K, V> CosiMap<K, V> treeMap(SortedMap<K, ? extends V> aSortedMap)
    {
        return new CosiMap<K, V>(new TreeMap<K, V>(aSortedMap));
    }


    public static <K, V> CosiMap<K, V> treeMap(Map<? extends K, ? extends V> aMap)
    {
        return new CosiMap<K, V>(new TreeMap<K, V>(aMap));
    }


    private CosiMap(Map<K, V> aMap)
    {
        fBackingMap = BackingObjects.map(this, aMap);
    }


    @Override
    public Map<K, V> retrieve()
    {
        return fBackingMap.getDependencyFreeUnmodifiableView();
    }


    /**
     * The map changes only through the Map methods; CosiObject.set with a reference other than
     * retrieve() ends here and throws.
     */
    @Override
    protected void store(Map<K, V> aValue)
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public String toString()
    {
        return fBackingMap.toString();
    }


    public void clear()
    {
        fBackingMap.clear();
    }


    public boolean containsKey(Object aKey)
    {
        return fBackingMap.containsKey(aKey);
    }


    public boolean containsValue(Object aValue)
    {
        return fBackingMap.containsValue(aValue);
    }


    public Set<java.util.Map.Entry<K, V>> entrySet()
    {
        return fBackingMap.entrySet();
    }


    public V get(Object aKey)
    {
        return fBackingMap.get(aKey);
    }


    public boolean isEmpty()
    {
        return fBackingMap.isEmpty();
    }


    public Set<K> keySet()
    {
        return fBackingMap.keySet();
    }


    public V put(K aKey, V aValue)
    {
        return fBackingMap.put(aKey, aValue);
    }


    public void putAll(Map<? extends K, ? extends V> aMap)
    {
        fBackingMap.putAll(aMap);
    }


    public V remove(Object aKey)
    {
        return fBackingMap.remove(aKey);
    }


    public int size()
    {
        return fBackingMap.size();
    }


    public Collection<V> values()
    {
        return fBackingMap.values();
    }
}
