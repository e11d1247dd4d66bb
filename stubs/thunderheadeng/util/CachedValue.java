/* Stand-in for the maker's library class thunderheadeng.util.CachedValue (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.function.Supplier;

/** A value computed on first use and kept until cleared. */
public class CachedValue<T> implements Cloneable, java.io.Serializable {
    private transient T d_value;
    private transient boolean d_valid;

    public T get(Supplier<? extends T> compute) {
        if (!d_valid) {
            d_value = compute.get();
            d_valid = true;
        }
        return d_value;
    }

    public void set(T value) {
        d_value = value;
        d_valid = true;
    }

    public void clear() {
        d_value = null;
        d_valid = false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public CachedValue<T> clone() {
        try {
            return (CachedValue<T>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
