/* Stand-in for the maker's library class thunderheadeng.geometry.manip.ManipException (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.manip;

/** Thrown when a handle cannot move to the asked location (e.g. off every room). */
public class ManipException extends Exception {
    private static final long serialVersionUID = 1L;
}
