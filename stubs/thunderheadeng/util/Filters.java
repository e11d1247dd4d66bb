/* Stand-in for the maker's library class thunderheadeng.util.Filters (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

/** Predicates that accept or reject given objects. acceptAll and rejectAll are the Predicates singletons. */
public class Filters extends Predicates {

    public static <T> Predicate<T> acceptAll() {
        return alwaysTrue();
    }

    public static <T> Predicate<T> acceptAll(Class<T> type) {
        return alwaysTrue();
    }

    public static <T> Predicate<T> rejectAll() {
        return alwaysFalse();
    }

    public static <T> Predicate<T> rejectAll(Class<T> type) {
        return alwaysFalse();
    }

    /** Accepts only members of the collection (tested with its own contains). */
    public static <T> Predicate<T> accept(Collection<? extends T> objs) {
        return objs::contains;
    }

    @SafeVarargs
    public static <T> Predicate<T> accept(T... objs) {
        Set<T> set = new LinkedIdentityHashSet<>(Arrays.asList(objs));
        return set::contains;
    }

    /** Rejects the members of the collection (tested with its own contains). */
    public static <T> Predicate<T> reject(Collection<? extends T> objs) {
        return t -> !objs.contains(t);
    }

    @SafeVarargs
    public static <T> Predicate<T> reject(T... objs) {
        Set<T> set = new LinkedIdentityHashSet<>(Arrays.asList(objs));
        return t -> !set.contains(t);
    }
}
