/* Stand-in for the maker's library class thunderheadeng.util.IdentityHashSet (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

/** A set that compares its elements by identity (==). */
public class IdentityHashSet<E> extends AbstractSet<E> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final IdentityHashMap<E, Boolean> d_map;

    public IdentityHashSet() {
        d_map = new IdentityHashMap<>();
    }

    public IdentityHashSet(int expectedSize) {
        d_map = new IdentityHashMap<>(expectedSize);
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
