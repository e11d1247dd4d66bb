/* Stand-in for the maker's library class thunderheadeng.util.Predicates (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Shared predicates; the always-true and always-false ones are singletons so callers can test for them. */
public class Predicates {
    private static final Predicate<Object> TRUE = new Const(true);
    private static final Predicate<Object> FALSE = new Const(false);

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> alwaysTrue() {
        return (Predicate<T>) TRUE;
    }

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> alwaysFalse() {
        return (Predicate<T>) FALSE;
    }

    public static boolean alwaysTrue(Predicate<?> p) {
        return p == TRUE;
    }

    public static boolean alwaysFalse(Predicate<?> p) {
        return p == FALSE;
    }

    /** Accepts what all the predicates accept. */
    @SafeVarargs
    public static <T> Predicate<T> and(Predicate<? super T>... ps) {
        List<Predicate<? super T>> list = new ArrayList<>();
        for (Predicate<? super T> p : ps) {
            if (alwaysFalse(p))
                return alwaysFalse();
            if (!alwaysTrue(p))
                list.add(p);
        }
        if (list.isEmpty())
            return alwaysTrue();
        return new Combined<>(list, true);
    }

    /** Accepts what any of the predicates accepts. */
    @SafeVarargs
    public static <T> Predicate<T> or(Predicate<? super T>... ps) {
        List<Predicate<? super T>> list = new ArrayList<>();
        for (Predicate<? super T> p : ps) {
            if (alwaysTrue(p))
                return alwaysTrue();
            if (!alwaysFalse(p))
                list.add(p);
        }
        if (list.isEmpty())
            return alwaysFalse();
        return new Combined<>(list, false);
    }

    private static class Const extends APredicate<Object> {
        private static final long serialVersionUID = 1L;
        private final boolean d_val;

        Const(boolean val) {
            d_val = val;
        }

        @Override
        public boolean test(Object t) {
            return d_val;
        }

        private Object readResolve() throws ObjectStreamException {
            return d_val ? TRUE : FALSE;
        }
    }

    /** All (and) or any (or) of the predicates. */
    private static class Combined<T> extends APredicate<T> {
        private static final long serialVersionUID = 1L;
        private final List<Predicate<? super T>> d_list;
        private final boolean d_all;

        Combined(List<Predicate<? super T>> list, boolean all) {
            d_list = list;
            d_all = all;
        }

        @Override
        public boolean test(T t) {
            for (Predicate<? super T> p : d_list)
                if (p.test(t) != d_all)
                    return !d_all;
            return d_all;
        }

        // equal combinations are equal, as the named predicates are: path estimates cache by filter
        @Override
        public boolean equals(Object o) {
            return o instanceof Combined && ((Combined<?>) o).d_all == d_all && ((Combined<?>) o).d_list.equals(d_list);
        }

        @Override
        public int hashCode() {
            return d_list.hashCode() ^ (d_all ? 1 : 0);
        }
    }
}
