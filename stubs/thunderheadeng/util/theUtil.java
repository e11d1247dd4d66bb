/*
 * Stand-in for the maker's library class thunderheadeng.util.theUtil (not available):
 * only the members this project calls, written from their callers.
 */
package thunderheadeng.util;

public final class theUtil {

    private theUtil() {
    }

    /**
     * Parses a number as printed by this program in any locale: surrounding white space is ignored and a
     * decimal comma is read as a decimal point.
     */
    public static double parseDoubleRobust(String s) {
        String t = s.trim();
        if (t.indexOf('.') < 0)
            t = t.replace(',', '.');
        return Double.parseDouble(t);
    }
}
