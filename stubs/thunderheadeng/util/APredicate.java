/* Stand-in for the maker's library class thunderheadeng.util.APredicate (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.function.Predicate;

/** Base of named predicate classes. */
public abstract class APredicate<T> implements Predicate<T> {
}
