/* Stand-in for the maker's library class thunderheadeng.util.Sets (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Sets {
    private Sets() {
    }

    /** A new LinkedHashSet of the given set's members followed by the items. */
    @SafeVarargs
    public static <T> Set<T> appendLHS(Collection<? extends T> set, T... items) {
        Set<T> out = new LinkedHashSet<>(set);
        out.addAll(Arrays.asList(items));
        return out;
    }

    @SafeVarargs
    public static <T> Set<T> fromArrayLHS(T... items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> Set<T> fromArrayLIHS(T... items) {
        return new LinkedIdentityHashSet<>(Arrays.asList(items));
    }
}
