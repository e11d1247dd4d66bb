/*
 * Models an agent body as an upright cylinder standing on its base point, with one radius used
 * against other agents and another against walls; the larger of the two is the enclosing radius.
 * moveTo never changes this object but builds a new one at the new point, so callers must keep the
 * returned shape. getStaticHash and toShapeGen depend only on the radii and height, so equal-sized
 * cylinders share both.
 */
package inferno.data2;

import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/** Upright cylinder body: one radius against other agents, one against walls. */
public class CylinderShape implements IAgentBodyShape, Serializable {

	static final long serialVersionUID = 1L;

	private final Point3d d_loc;
	private final double d_occRadius, d_geomRadius, d_height;
	private final Vector3d d_orient;
	private final int d_id;

	public CylinderShape(Point3d loc, double occRadius, double geomRadius, double height, Vector3d orient, int id) {
		// Copies the point, so later changes to the caller's object do not move this body.
		d_loc = new Point3d(loc);
		d_occRadius = occRadius;
		d_geomRadius = geomRadius;
		d_height = height;
		d_orient = orient;
		d_id = id;
	}

	@Override
	public Point3d getLoc() {
		return d_loc;
	}

	@Override
	public CylinderShape moveTo(Point3d loc) {
		// Radii, height and id carry over unchanged; the orientation vector object is shared with
		// the new shape, not copied.
		return new CylinderShape(loc, d_occRadius, d_geomRadius, d_height, d_orient, d_id);
	}

	@Override
	public double getHeight() {
		return d_height;
	}

	@Override
	public double getOccRadius() {
		return d_occRadius;
	}

	@Override
	public double getGeomRadius() {
		return d_geomRadius;
	}

	@Override
	public double getEnclosingRadius() {
		return Math.max(d_occRadius, d_geomRadius);
	}

	@Override
	public boolean canTravel360() {
		return true;
	}

	@Override
	public double getProjectedArea() {
		// Only the agent radius counts here, e.g. r = 0.25 m gives about 0.196 m².
		return Math.PI * d_occRadius * d_occRadius;
	}

	@Override
	public AABox getBoundingBox(Point3d loc, boolean tight) {
		// The box runs from the floor at loc.z up to loc.z + height; a tight box uses the agent
		// radius, a loose one the larger of the two radii.
		double r = tight ? d_occRadius : getEnclosingRadius();
		return new AABox(new Point3d[] { new Point3d(loc.x - r, loc.y - r, loc.z),
				new Point3d(loc.x + r, loc.y + r, loc.z + d_height) });
	}

	@Override
	public Object getStaticHash() {
		// Leaves out location, orientation and id, so every cylinder with the same three sizes
		// yields an equal list.
		return Arrays.asList("cyl", d_occRadius, d_geomRadius, d_height);
	}

	@Override
	public OccProfileSim.IShapeGen toShapeGen() {
		// The generator takes diameters, so radii 0.25 and 0.3 become 0.5 m and 0.6 m; the wall
		// diameter is passed only when it differs from the agent one, otherwise null.
		return new OccProfileSim.CylShapeGen(new ConstantCurve<>(new UnitDouble(2 * d_occRadius, SI.METER)),
				d_geomRadius == d_occRadius ? null : new UnitDouble(2 * d_geomRadius, SI.METER),
				new ConstantCurve<>(new UnitDouble(d_height, SI.METER)));
	}
}
