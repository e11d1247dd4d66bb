/* Stand-in for the maker's library class thunderheadeng.util.APredicate (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** Base of named predicate classes; serializable so filters kept by the simulation go into snapshots. */
public abstract class APredicate<T> implements Predicate<T>, Serializable {
    private static final long serialVersionUID = 1L;
}
