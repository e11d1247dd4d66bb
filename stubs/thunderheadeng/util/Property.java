/* Stand-in for the maker's library class thunderheadeng.util.Property (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

/** A value held for an editor. */
public final class Property<T> {
    private final T d_value;

    private Property(T value) {
        d_value = value;
    }

    public static <T> Property<T> of(T value) {
        return new Property<>(value);
    }

    public T get() {
        return d_value;
    }
}
