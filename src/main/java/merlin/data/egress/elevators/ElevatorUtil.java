package merlin.data.egress.elevators;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;

import thunderheadeng.geometry.AABox;

/** Helpers for elevators. */
public class ElevatorUtil {
	private ElevatorUtil() {
	}

	/**
	 * The floor an elevator level serves: the floor whose working elevation is the highest not above the level's
	 * floor (within a small tolerance). With includeDisabled false, disabled floors are skipped.
	 */
	public static Floor getFloor(MerlinData md, ElevatorRoom level, boolean includeDisabled) {
		AABox box = level.getGeom().getBoundingBox(new AABox());
		double z = box.getMinZ();
		Floor best = null;
		for (Floor floor : md.floors.getMembers(Floor.class)) {
			if (!includeDisabled && !floor.isVisible())
				continue;
			double fz = floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
			if (fz <= z + 1e-3 && (best == null || fz > best.getWorkingZ().getValue(Geometry.LENGTH_UNIT)))
				best = floor;
		}
		return best;
	}
}
