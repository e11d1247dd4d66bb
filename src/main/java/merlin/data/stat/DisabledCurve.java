package merlin.data.stat;

import java.io.Serializable;
import java.util.Objects;
import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;

/** A curve for a feature that is turned off: every value is NaN in the curve's unit. */
public class DisabledCurve implements ICurve, Serializable {
	private static final long serialVersionUID = 1L;

	private final Unit d_unit;

	public DisabledCurve(Unit unit) {
		d_unit = unit;
	}

	private UnitDouble nan() {
		return new UnitDouble(Double.NaN, d_unit);
	}

	@Override
	public UnitDouble getValue(Random rnd) {
		return nan();
	}

	@Override
	public UnitDouble getAvg() {
		return nan();
	}

	@Override
	public UnitDouble getMin() {
		return nan();
	}

	@Override
	public UnitDouble getMax() {
		return nan();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DisabledCurve && Objects.equals(((DisabledCurve)obj).d_unit, d_unit);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(d_unit) ^ 0x5D15AB1E;
	}

	@Override
	public String toString() {
		return "disabled";
	}
}
