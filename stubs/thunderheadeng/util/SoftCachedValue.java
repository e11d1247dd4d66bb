/* Stand-in for the maker's library class thunderheadeng.util.SoftCachedValue (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.lang.ref.SoftReference;
import java.util.function.Supplier;

/** A cached value held softly: the collector may drop it under memory pressure, and it is then computed again. */
public class SoftCachedValue<T> implements Cloneable, java.io.Serializable {
    private transient SoftReference<T> d_ref;

    public T get(Supplier<? extends T> compute) {
        T v = d_ref == null ? null : d_ref.get();
        if (v == null) {
            v = compute.get();
            d_ref = new SoftReference<>(v);
        }
        return v;
    }

    public void clear() {
        d_ref = null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public SoftCachedValue<T> clone() {
        try {
            return (SoftCachedValue<T>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
