/* Stand-in for the maker's library class thunderheadeng.util.theTimer (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

/** Wall-clock stopwatch started at construction. */
public class theTimer {
    private final long d_start = System.nanoTime();

    /** Seconds since construction. */
    public double curr() {
        return (System.nanoTime() - d_start) * 1e-9;
    }
}
