/* Stand-in for the maker's library class thunderheadeng.util.TypeFilter (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.function.Predicate;

/** Accepts instances of any of the given classes. */
public class TypeFilter<T> implements Predicate<T> {
    private final Class<?>[] d_types;

    public TypeFilter(Class<?>... types) {
        d_types = types;
    }

    @Override
    public boolean test(T t) {
        for (Class<?> c : d_types)
            if (c.isInstance(t))
                return true;
        return false;
    }
}
