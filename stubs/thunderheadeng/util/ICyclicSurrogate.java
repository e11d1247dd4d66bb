/* Stand-in for the maker's library interface thunderheadeng.util.ICyclicSurrogate (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.HashSet;

/** A surrogate whose comparison may come back to itself: pairs being compared are kept in comparedSet. */
public interface ICyclicSurrogate extends ISurrogate {
    boolean cyclicEquals(Object o, HashSet<UnorderedPair<Object, Object>> comparedSet);

    @Override
    default boolean surrogateEquals(Object o) {
        return cyclicEquals(o, new HashSet<>());
    }
}
