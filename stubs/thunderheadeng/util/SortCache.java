/* Stand-in for the maker's library class thunderheadeng.util.SortCache (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

/** A fixed ordering of items with a cached item-to-index lookup (by identity). */
public class SortCache<T> {
    private final List<T> d_items;
    private IdentityHashMap<Object, Integer> d_index;

    public SortCache(Collection<? extends T> items) {
        d_items = new ArrayList<>(items);
    }

    public int size() {
        return d_items.size();
    }

    public T get(int ix) {
        return d_items.get(ix);
    }

    /** The index of the item, or -1. */
    public int indexOf(Object o) {
        if (d_index == null) {
            d_index = new IdentityHashMap<>();
            for (int i = 0; i < d_items.size(); i++)
                d_index.putIfAbsent(d_items.get(i), i);
        }
        Integer ix = d_index.get(o);
        return ix == null ? -1 : ix;
    }
}
