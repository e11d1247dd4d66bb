/* Stand-in for the maker's library class thunderheadeng.util.LinkedIdentityHashSet (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/** A set that compares its elements by identity (==) and iterates in insertion order. */
public class LinkedIdentityHashSet<E> extends AbstractSet<E> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedIdentityHashMap<E, Boolean> d_map = new LinkedIdentityHashMap<>();

    public LinkedIdentityHashSet() {
    }

    public LinkedIdentityHashSet(int expectedSize) {
    }

    public LinkedIdentityHashSet(Collection<? extends E> c) {
        addAll(c);
    }

    @Override
    public boolean add(E e) {
        return d_map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object o) {
        return d_map.containsKey(o);
    }

    @Override
    public boolean remove(Object o) {
        return d_map.remove(o) != null;
    }

    @Override
    public void clear() {
        d_map.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return d_map.keySet().iterator();
    }

    @Override
    public int size() {
        return d_map.size();
    }
}
