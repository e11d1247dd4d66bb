/* Stand-in for the maker's library class thunderheadeng.util.CancelledException (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

/** Thrown when the user cancels an operation of the library part way. */
public class CancelledException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
