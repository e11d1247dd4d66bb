package merlin.data.stat;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/**
 * A curve for a feature that is turned off: the constant NaN in the curve's unit (so the simulator and its input file
 * take it as any constant, and NaN reads as "off", e.g. no social distance).
 */
public class DisabledCurve extends ConstantCurve<UnitDouble> {
	private static final long serialVersionUID = 1L;

	public DisabledCurve(Unit unit) {
		super(new UnitDouble(Double.NaN, unit));
	}

	@Override
	public String toString() {
		return "disabled";
	}
}
