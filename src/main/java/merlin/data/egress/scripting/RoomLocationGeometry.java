/*
 * Circle geometry that marks a target spot on a room face with an arrival radius. Manipulating it
 * never edits the instance in place. Instead, each transformation or construction builds a fresh
 * instance from the room found at the new place, the face normal, the location and the radius.
 */
package merlin.data.egress.scripting;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;

public class RoomLocationGeometry extends GeomUtil.ACircleGeometry {
	private static final long serialVersionUID = -5574029433922814496L;

	public RoomLocationGeometry(final IEgressOccupiable room, final Vector3d normal, final Point3d location, final double arriveRadius) {
		super(room, normal, location, arriveRadius, true, new IGeom[0]);
	}

	@Override
	protected IGeom constructTransformedGeom(GeomUtil.FindResult find, final Point3d newLoc, final double newRadius) {
		// When no room was found at the new point, the geometry has no room and falls back to the
		// positive Z normal.
		if (find == null) return new RoomLocationGeometry(null, GeomConstants.VEC3D_ZPOS, newLoc, newRadius);
		else return new RoomLocationGeometry(find.room, find.faceNormal, newLoc, newRadius);
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		// Exposes two handles, one to resize the radius and one to move the location.
		return Arrays.asList(new IHandle[]{new GeomUtil.RadiusHandle(this), new GeomUtil.LocationHandle(this)});
	}

	@Override
	public GeomUtil.ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius) {
		return new RoomLocationGeometry(room, normal, location, radius);
	}
}
