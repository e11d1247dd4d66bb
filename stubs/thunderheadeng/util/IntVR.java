/* Stand-in for the maker's library class thunderheadeng.util.IntVR (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

/** Valid range of an int. */
public final class IntVR {
    private final int d_min;

    private IntVR(int min) {
        d_min = min;
    }

    /** Values at or above min (incl) or strictly above it. */
    public static IntVR above(int min, boolean incl) {
        return new IntVR(incl ? min : min + 1);
    }

    public boolean contains(int v) {
        return v >= d_min;
    }
}
