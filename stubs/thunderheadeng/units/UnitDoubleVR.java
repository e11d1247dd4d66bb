/* Stand-in for the maker's library class thunderheadeng.units.UnitDoubleVR (not available): only the members this project calls, written from their callers. */
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.DoubleVR;

/** Valid range of a value with a unit; a null bound is open. The flags say whether a bound is included. */
public final class UnitDoubleVR {
    private final UnitDouble d_min, d_max;
    private final boolean d_minIncl, d_maxIncl;

    private UnitDoubleVR(UnitDouble min, UnitDouble max, boolean minIncl, boolean maxIncl) {
        d_min = min;
        d_max = max;
        d_minIncl = minIncl;
        d_maxIncl = maxIncl;
    }

    public static UnitDoubleVR unbounded() {
        return new UnitDoubleVR(null, null, true, true);
    }

    public static UnitDoubleVR above(UnitDouble min, boolean incl) {
        return new UnitDoubleVR(min, null, incl, true);
    }

    public static UnitDoubleVR above(double min, Unit unit, boolean incl) {
        return above(new UnitDouble(min, unit), incl);
    }

    public static UnitDoubleVR between(double min, double max, Unit unit, boolean minIncl, boolean maxIncl) {
        return new UnitDoubleVR(new UnitDouble(min, unit), new UnitDouble(max, unit), minIncl, maxIncl);
    }

    /** The range of a plain double range read in the given unit. */
    public static UnitDoubleVR from(DoubleVR range, Unit unit) {
        return new UnitDoubleVR(Double.isInfinite(range.getMin()) ? null : new UnitDouble(range.getMin(), unit),
                Double.isInfinite(range.getMax()) ? null : new UnitDouble(range.getMax(), unit),
                range.isMinIncluded(), range.isMaxIncluded());
    }

    /** The nearest value within the bounds. */
    public UnitDouble clampValue(UnitDouble v) {
        if (d_min != null && v.compareTo(d_min) < 0)
            return d_min;
        if (d_max != null && v.compareTo(d_max) > 0)
            return d_max;
        return v;
    }

    public boolean contains(UnitDouble v) {
        if (d_min != null) {
            int c = v.compareTo(d_min);
            if (c < 0 || (c == 0 && !d_minIncl))
                return false;
        }
        if (d_max != null) {
            int c = v.compareTo(d_max);
            return c < 0 || (c == 0 && d_maxIncl);
        }
        return true;
    }
}
