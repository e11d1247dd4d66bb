package merlin.builders;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.util.MerlinProps;

/** A builder of an object placed at a point in a room (attractor, occupant target). */
public abstract class ARoomLocBuilder extends MerlinProps {
	/** Room null: the location is not in a room. */
	public abstract void setLocation(IEgressOccupiable room, Vector3d normal, Point3d loc);
}
