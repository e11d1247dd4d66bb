/*
 * Supplies the SI unit for each unit type constant of UnitSystem through one shared instance. The
 * type number indexes the UNITS table directly, so the table order must follow those constants.
 */
package merlin.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** The SI (metric) unit system. */
public class SIUS extends UnitSystem {
	private static final long serialVersionUID = 1L;

	private static final SIUS INSTANCE = new SIUS();

	private static final Unit PERS = Unit.ONE.alternate("pers");
	private static final Unit M2 = SI.METER.pow(2);
	/**
	 * Indexed by UnitSystem's type constants. Entries 2 (OCC_AREA) and 4 (AREA) are both square
	 * metres, and entry 3 (OCC_DENSITY) is per square metre. A type outside 0 to 13 throws
	 * ArrayIndexOutOfBoundsException in unit, newud and getUnit.
	 */
	private static final Unit[] UNITS = {
			SI.METER, SI.SECOND, M2, Unit.ONE.divide(M2), M2, SI.METER.divide(SI.SECOND), SI.CENTI(SI.METER),
			NonSI.DEGREE_ANGLE, SI.METER.divide(SI.SECOND.pow(2)), PERS, NonSI.PERCENT, Unit.ONE,
			PERS.divide(SI.SECOND.times(SI.METER)), PERS.divide(SI.SECOND) };

	public static SIUS getInstance() {
		return INSTANCE;
	}

	public static Unit unit(int type) {
		return UNITS[type];
	}

	public static UnitDouble newud(double value, int type) {
		return new UnitDouble(value, unit(type));
	}

	/** The unit occupant densities are given in, as floor area per occupant. */
	public Unit getOccDensity() {
		return UNITS[OCC_AREA];
	}

	@Override
	public Unit getUnit(int type) {
		return UNITS[type];
	}

	@Override
	public String getSystemName() {
		return "SI";
	}

	/**
	 * Deserializing gives back the shared instance rather than a new copy, so a loaded model holds
	 * the same object that getInstance returns.
	 */
	private Object readResolve() {
		return INSTANCE;
	}
}
