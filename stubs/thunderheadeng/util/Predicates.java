/* Stand-in for the maker's library class thunderheadeng.util.Predicates (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Shared predicates; the always-true and always-false ones are singletons so callers can test for them. */
public class Predicates {
    private static final Predicate<Object> TRUE = o -> true;
    private static final Predicate<Object> FALSE = o -> false;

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
        if (list.size() == 1)
            return t -> list.get(0).test(t);
        return t -> {
            for (Predicate<? super T> p : list)
                if (!p.test(t))
                    return false;
            return true;
        };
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
        return t -> {
            for (Predicate<? super T> p : list)
                if (p.test(t))
                    return true;
            return false;
        };
    }
}
