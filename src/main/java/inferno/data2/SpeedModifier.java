/*
 * Describes one adjustment to an agent's walking speed: FACTOR scales the agent's speed, LIMIT
 * caps it, and CONSTANT gives a terrain speed that is added on top. The constructor precomputes a
 * distance factor from the type and value, and the query methods switch on the type to give
 * relative speed, absolute speed, maximum speed and blocking. Instances are immutable, compare
 * equal by type and exact value, and sort by type and then by value.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.DoubleSupplier;

import thunderheadeng.util.theUtil;

/**
 * For modifying agent speed.
 * Be sure to use CUTOFF_FACTOR / CUTOFF_LIMIT below rather than creating
 * arbitrary modifiers/limits smaller than this!
 */
public class SpeedModifier implements Serializable, Comparable<SpeedModifier> {
	static final long serialVersionUID = 1L;

	public static enum Type {
		CONSTANT(false),
		FACTOR(true),
		LIMIT(true),
		;
		public final boolean isLimiting;
		Type(boolean isLimiting) {
			this.isLimiting = isLimiting;
		}
	}
	/** in m/s */
	private static final double SFPE_SPEED = 1.19;

	/**
	 * FACTOR and LIMIT values at or below these cutoffs make isBlocking return true; CUTOFF_LIMIT
	 * works out to 0.0119 m/s.
	 */
	public static final double CUTOFF_FACTOR = 0.01; // prevent super small factors. who wants the fire department moving at 1cm/hr?
	public static final double CUTOFF_LIMIT = SFPE_SPEED * CUTOFF_FACTOR; // should be same as above on normal body with default 1.19m/s speed

	public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR, 1);

	public final Type type;
	public final double value;

	private final double d_distFactor;

	public SpeedModifier(Type type, double value) {
		this.type = type;
		this.value = value;
		// calculate distance factor... abuse lambda code to calculate in constructor...
		DoubleSupplier calcDistFactorHack = () -> {
			switch(type) {
				case FACTOR:
					// For example, a factor of 0.5 gives 2, and a factor of 0.001 is raised to the
					// cutoff first, giving 1/0.01 = 100.
					return 1/Math.max(value, CUTOFF_FACTOR);
				case LIMIT:
					// Limits are clamped between CUTOFF_LIMIT and SFPE_SPEED, so a limit of 0.595
					// gives 1.19/0.595 = 2, while any limit of 1.19 or more gives 1.
					return SFPE_SPEED / Math.min(SFPE_SPEED, Math.max(value, CUTOFF_LIMIT));
				case CONSTANT:
					return 1;
			}
			assert(false);
			return 1;
		};
		d_distFactor = calcDistFactorHack.getAsDouble();
	}

	@Override
	public int hashCode() {
		return 0x523F33FA ^ (type.hashCode() + theUtil.hashCode(value));
	}
	@Override
	public boolean equals(Object obj) {
		return (obj == this)
			|| (obj instanceof SpeedModifier
				&& ((SpeedModifier)obj).type == type
				&& ((SpeedModifier)obj).value == value
			);
	}

	public double getAbsoluteSpeed(double occSpeed, boolean walkOnMovingTerrain) {
		return getRelativeSpeed(occSpeed, walkOnMovingTerrain) + getTerrainSpeed();
	}
	public double getRelativeSpeed(double occSpeed, boolean walkOnMovingTerrain) {
		switch(type) {
			case CONSTANT:
				// When not walking on the moving terrain, the agent stands still relative to it
				// and is carried only by the terrain speed that getAbsoluteSpeed adds. A zero
				// value leaves the agent's own speed unchanged.
				return ((!walkOnMovingTerrain) && (value != 0)) ? 0 : occSpeed;
			case FACTOR:
				return value * occSpeed;
			case LIMIT:
				return Math.min(occSpeed, value);
		}
		assert(false);
		return occSpeed;
	}
	public double getSpeedFactor(boolean walkOnMovingTerrain) {
		switch(type) {
			case CONSTANT:
				return ((!walkOnMovingTerrain) && (value != 0)) ? 0 : 1;
			case FACTOR:
				return value;
			case LIMIT:
				return 1;
		}
		assert(false);
		return 1;
	}
	public double getMaxSpeed() {
		switch(type) {
			case CONSTANT:
			case FACTOR:
				return Double.POSITIVE_INFINITY;
			case LIMIT:
				return value;
		}
		assert(false);
		return Double.POSITIVE_INFINITY;
	}

	public double getTerrainSpeed() {
		switch(type) {
			case FACTOR:
			case LIMIT:
				return 0;
			case CONSTANT:
				return value;
		}
		assert(false);
		return 0;
	}

	public boolean allowsMovement(boolean walkOnMovingTerrain) {
		return !isBlocking();
	}

	public boolean isBlocking() {
		switch(type) {
			case CONSTANT:
				return false;
			case FACTOR:
				// The comparison is <=, so a value exactly at the cutoff counts as blocking,
				// including one raised to it by clampToCutoff.
				return value <= CUTOFF_FACTOR;
			case LIMIT:
				return value <= CUTOFF_LIMIT;
		}
		assert(false);
		return false;
	}
	/** returns true if speed modifier impedes agent */
	public boolean isImpeding() {
		return isImpeding(Double.POSITIVE_INFINITY);
	}
	/** returns true if speed modifier impedes agent */
	public boolean isImpeding(double maxVel) {
		switch(type) {
			case CONSTANT:
				return false;
			case FACTOR:
				// A LIMIT only impedes when it is below maxVel, so the no-argument overload with
				// infinity reports every LIMIT as impeding.
				return value < 1;
			case LIMIT:
				return value < maxVel;
		}
		assert(false);
		return false;
	}

	private double getMinVal() {
		switch(type) {
			case CONSTANT:
				return 0;
			case FACTOR:
				return CUTOFF_FACTOR;
			case LIMIT:
				return CUTOFF_LIMIT;
		}
		assert(false);
		return 0;
	}
	public SpeedModifier clampToCutoff() {
		double minVal = getMinVal();
		// Values already at or above the minimum return this same instance, so no new object is
		// created.
		return (value < minVal) ? new SpeedModifier(type, minVal) : this;
	}
	@Override
	public int compareTo(SpeedModifier o) {
		// Types order by enum declaration: CONSTANT, then FACTOR, then LIMIT.
		int result = type.compareTo(o.type);
		if (result != 0) { return result; }
		switch(type) {
			case CONSTANT:
			case FACTOR:
			case LIMIT:
				return Double.compare(value, o.value);
		}
		assert(false);
		return -1;
	}

	/** Use custom distance metric -- HACK! */
	public double getDistanceFactorHACK() {
		return d_distFactor;
	}
}
