package merlin.unitsystem;

import java.io.Serializable;

import merlin.MerlinApp;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;

/** The units in which quantities are shown to the user, looked up by unit type. */
public abstract class UnitSystem implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Unit types (the int arguments of getUnit, SIUS.unit, SIUS.newud and getType). */
	public static final int LENGTH = 0, TIME = 1, OCC_AREA = 2, OCC_DENSITY = 3, AREA = 4, SPEED = 5, SMALL_LENGTH = 6, ANGLE = 7,
			ACCEL = 8, PERSONS = 9, PERCENT = 10, UNITLESS = 11, SPECIFIC_FLOW = 12, FLOW = 13;

	public abstract Unit getUnit(int type);

	public abstract String getSystemName();

	/** The unit of the given type in SI (si) or in the unit system the user chose, looked up each time it is asked for. */
	public static IUnitSrc getType(int type, boolean si) {
		return () -> (si ? SIUS.getInstance() : current()).getUnit(type);
	}

	private static UnitSystem current() {
		MerlinApp app = MerlinApp.getApp();
		UnitSystem us = app == null ? null : app.getUnitSystem();
		return us == null ? SIUS.getInstance() : us;
	}
}
