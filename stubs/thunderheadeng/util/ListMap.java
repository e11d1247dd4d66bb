/* Stand-in for the maker's library class thunderheadeng.util.ListMap (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A small map kept as a list of entries (insertion order, linear search): compact for a few keys. */
public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<SimpleEntry<K, V>> d_entries = new ArrayList<>();

    public ListMap() {
    }

    public ListMap(Map<? extends K, ? extends V> m) {
        putAll(m);
    }

    private SimpleEntry<K, V> find(Object key) {
        for (SimpleEntry<K, V> e : d_entries)
            if (Objects.equals(e.getKey(), key))
                return e;
        return null;
    }

    @Override
    public V get(Object key) {
        SimpleEntry<K, V> e = find(key);
        return e == null ? null : e.getValue();
    }

    @Override
    public boolean containsKey(Object key) {
        return find(key) != null;
    }

    @Override
    public V put(K key, V value) {
        SimpleEntry<K, V> e = find(key);
        if (e != null)
            return e.setValue(value);
        d_entries.add(new SimpleEntry<>(key, value));
        return null;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                Iterator<SimpleEntry<K, V>> it = d_entries.iterator();
                return new Iterator<Entry<K, V>>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Entry<K, V> next() {
                        return it.next();
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return d_entries.size();
            }
        };
    }
}
