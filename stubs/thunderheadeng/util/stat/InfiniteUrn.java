/* Stand-in for the maker's library class thunderheadeng.util.stat.InfiniteUrn (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util.stat;

/** An urn that is never used up: every draw puts the value back (same draws as Urn). */
public class InfiniteUrn<T> extends Urn<T> {
    private static final long serialVersionUID = 1L;

    @SafeVarargs
    public InfiniteUrn(T... items) {
        super(items);
    }
}
