/* Stand-in for the maker's library class thunderheadeng.util.LinkedIdentityHashMap (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map that compares keys by identity (==) and iterates in insertion order. */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Key wrapper comparing by identity; the hash is not stored, so it is right again after deserialization. */
    private static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        final Object o;

        Ref(Object o) {
            this.o = o;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(o);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Ref && ((Ref) other).o == o;
        }
    }

    private final LinkedHashMap<Ref, V> d_map = new LinkedHashMap<>();

    public LinkedIdentityHashMap() {
    }

    public LinkedIdentityHashMap(Map<? extends K, ? extends V> m) {
        putAll(m);
    }

    @Override
    public V get(Object key) {
        return d_map.get(new Ref(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return d_map.containsKey(new Ref(key));
    }

    @Override
    public V put(K key, V value) {
        return d_map.put(new Ref(key), value);
    }

    @Override
    public V remove(Object key) {
        return d_map.remove(new Ref(key));
    }

    @Override
    public void clear() {
        d_map.clear();
    }

    @Override
    public int size() {
        return d_map.size();
    }

    @Override
    public Set<K> keySet() {
        return new AbstractSet<K>() {
            @Override
            public Iterator<K> iterator() {
                Iterator<Entry<K, V>> it = entrySet().iterator();
                return new Iterator<K>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public K next() {
                        return it.next().getKey();
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return d_map.size();
            }

            @Override
            public boolean contains(Object o) {
                return containsKey(o);
            }

            @Override
            public boolean remove(Object o) {
                boolean had = containsKey(o);
                LinkedIdentityHashMap.this.remove(o);
                return had;
            }

            @Override
            public void clear() {
                d_map.clear();
            }
        };
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                Iterator<Entry<Ref, V>> it = d_map.entrySet().iterator();
                return new Iterator<Entry<K, V>>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @SuppressWarnings("unchecked")
                    public Entry<K, V> next() {
                        Entry<Ref, V> e = it.next();
                        return new SimpleEntry<K, V>((K) e.getKey().o, e.getValue()) {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public V setValue(V value) {
                                super.setValue(value);
                                return e.setValue(value);
                            }
                        };
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return d_map.size();
            }

            @Override
            public void clear() {
                d_map.clear();
            }
        };
    }
}
