/* Stand-in for the maker's library class thunderheadeng.util.Filters (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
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
        return new Members<>(objs, true);
    }

    @SafeVarargs
    public static <T> Predicate<T> accept(T... objs) {
        return new Members<>(new LinkedIdentityHashSet<>(Arrays.asList(objs)), true);
    }

    /** Rejects the members of the collection (tested with its own contains). */
    public static <T> Predicate<T> reject(Collection<? extends T> objs) {
        return new Members<>(objs, false);
    }

    @SafeVarargs
    public static <T> Predicate<T> reject(T... objs) {
        return new Members<>(new LinkedIdentityHashSet<>(Arrays.asList(objs)), false);
    }

    /** Accepts the members (or, with accept false, the non-members) of a collection. */
    private static class Members<T> extends APredicate<T> {
        private static final long serialVersionUID = 1L;
        private final Collection<? extends T> d_objs;
        private final boolean d_accept;

        Members(Collection<? extends T> objs, boolean accept) {
            d_objs = objs;
            d_accept = accept;
        }

        @Override
        public boolean test(T t) {
            return d_objs.contains(t) == d_accept;
        }
    }
}
