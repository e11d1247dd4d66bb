package merlin.data;

import javax.vecmath.Point3d;

import thunderheadeng.units.UnitDouble;

/** An object with a facing direction in the floor plane. */
public interface IOrientable {
	/** Faces the object toward the point. */
	void setOrientTarget(Point3d target);
	void setOrient(UnitDouble angle);
}
