package inferno.data2;

import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * The priority of an occ is a double value, wherein the
 * extrinsic priority is in the upper (1.0) bits of the float value, and
 *  the aggressiveness is lower (0.5) bits.
 */
public class OccPriority {
	
	/** highest priority in the system */
	public static double HIGHEST = init(Integer.MAX_VALUE, 1.0);
	
	public static double init(int level, double conflictResolve) {
		if (conflictResolve == 1.0) conflictResolve -= 1e-9;
		return level + conflictResolve*.5;
	}

	
	/**
	 * @return integer that is less than 0 when first is higher priority, greater than 0 when second is higher, and equal when equal
	 */
	public static int compareLevels(double agg1, double agg2) {
		return getLevel(agg2) - getLevel(agg1);
	}
	
	/** Compares the relative priority of two agents, using the provided filters
	 * to determine whether an agent has temporarily "raised" their priority. */
	public static int compare(
		OccAgent occ1, double agg1, Predicate<OccAgent> raisedPriorityFilter1,
		OccAgent occ2, double agg2, Predicate<OccAgent> raisedPriorityFilter2
	) {
		// first compare simple priority, using ints, undecorated
		int level1 = getLevel(agg1);
		int level2 = getLevel(agg2);
		if (level1 == level2) {
			// then look at locally 'raised' priorities
			boolean lowered1 = lower(agg1) == agg1;
			boolean lowered2 = lower(agg2) == agg2;
			if (lowered1 == lowered2) { // neither or both are lowered, they are equal
				return 0;
			} else if (lowered1) { // one lowered, other not
				return raisedPriorityFilter2.test(occ1) ? 1 : 0;
			} else {
				return raisedPriorityFilter1.test(occ2) ? -1 : 0;
			}
		} else {
			return level2 - level1;
		}
	}

	private static <T> boolean contains(T[] vals, T val) {
		for (T v : vals) {
			if (v == val) return true;
		}
		return false;
	}
	
	/** Compares two priorities on full precision, skipping any computation on locally lowered occ pushing. */
	public static int compareStrict(double agg1, double agg2) {
		return (int)Math.signum(agg2 - agg1);
	}
	
	public static double raise(double agg) {
		double ceil = Math.floor(agg)+1;
		double newVal = agg+.5;
		return newVal < ceil ? newVal : agg;
	}
	public static double lower(double agg) {
		double floor = Math.floor(agg);
		double newVal = agg-.5;
		return newVal >= floor ? newVal : agg;
	}

	public static int getLevel(double priority) {
		return (int)priority;
	}
	
	public static double getScale(double priority) {
		priority = lower(priority);
		return (priority - Math.floor(priority))*2;
	}
	
	public static boolean isLocallyHighest(double priority) {
		return raise(priority) == priority;
	}
}
