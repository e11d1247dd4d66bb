/* Stand-in for the maker's library class thunderheadeng.units.UnitDouble (not available): only the members this project calls, written from their callers. */
package thunderheadeng.units;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.Unit;

/** An immutable value with a unit. */
public final class UnitDouble implements Serializable, Comparable<UnitDouble> {
    private static final long serialVersionUID = 1L;

    private final double d_value;
    private final Unit d_unit;

    public UnitDouble(double value, Unit unit) {
        d_value = value;
        d_unit = unit;
    }

    /** The value converted to the given unit. */
    public double getValue(Unit unit) {
        return unit == null || unit.equals(d_unit) ? d_value : d_unit.getConverterTo(unit).convert(d_value);
    }

    public double get(Unit unit) {
        return getValue(unit);
    }

    /** The value in its own unit. */
    public double getValueNoUnit() {
        return d_value;
    }

    public double getRawValue() {
        return d_value;
    }

    public Unit getUnit() {
        return d_unit;
    }

    public UnitDouble scale(double f) {
        return new UnitDouble(d_value * f, d_unit);
    }

    public UnitDouble divide(UnitDouble o) {
        return new UnitDouble(d_value / o.d_value, d_unit.divide(o.d_unit));
    }

    @Override
    public int compareTo(UnitDouble o) {
        return Double.compare(d_value, o.getValue(d_unit));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnitDouble && Double.compare(((UnitDouble) o).d_value, d_value) == 0
                && Objects.equals(((UnitDouble) o).d_unit, d_unit);
    }

    @Override
    public int hashCode() {
        return Double.hashCode(d_value) * 31 + Objects.hashCode(d_unit);
    }

    /** Value then unit symbol, e.g. "1.2 m/s", readable by Global.parseUnitDouble. */
    @Override
    public String toString() {
        String s = d_unit == null ? "" : d_unit.toString();
        return s.isEmpty() ? Double.toString(d_value) : d_value + " " + s;
    }
}
