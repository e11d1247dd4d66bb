/* Stand-in for the maker's library class thunderheadeng.geometry.nmt.NmtUtil (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.nmt;

import java.util.Arrays;

/** Helpers for model topology. */
public final class NmtUtil {
    private NmtUtil() {
    }

    /** Whether two group id sets (sorted arrays) hold the same ids. */
    public static boolean equal(int[] groups1, int[] groups2) {
        return Arrays.equals(groups1, groups2);
    }

    static boolean contains(int[] groups, int id) {
        return Arrays.binarySearch(groups, id) >= 0;
    }
}
