/* Stand-in for the maker's library class thunderheadeng.util.DoubleVR (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

/** Valid range of a double; infinite bounds are open. The flags say whether a bound is included. */
public final class DoubleVR {
    private final double d_min, d_max;
    private final boolean d_minIncl, d_maxIncl;

    private DoubleVR(double min, double max, boolean minIncl, boolean maxIncl) {
        d_min = min;
        d_max = max;
        d_minIncl = minIncl;
        d_maxIncl = maxIncl;
    }

    public static DoubleVR above(double min, boolean incl) {
        return new DoubleVR(min, Double.POSITIVE_INFINITY, incl, true);
    }

    public static DoubleVR between(double min, double max, boolean minIncl, boolean maxIncl) {
        return new DoubleVR(min, max, minIncl, maxIncl);
    }

    public double getMin() {
        return d_min;
    }

    public double getMax() {
        return d_max;
    }

    public boolean isMinIncluded() {
        return d_minIncl;
    }

    public boolean isMaxIncluded() {
        return d_maxIncl;
    }

    public boolean contains(double v) {
        return (v > d_min || (v == d_min && d_minIncl)) && (v < d_max || (v == d_max && d_maxIncl));
    }
}
