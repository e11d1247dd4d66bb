/*
 * Places a vehicle body's outline in the world. The constructor turns the body's inner points by
 * the heading in the horizontal plane, moves them to the location and caches the world corners.
 * moveTo builds a new shape instead of changing this one, so the heading carries over. All three
 * radii come from the body's enclosing radius. A bounding box is either a loose square around that
 * radius or a tight box around the shifted corners.
 */
package inferno.data2;

import inferno.sim.OccProfileSim;
import inferno.sim.VehicleBody;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/** Rigid polygon body (a vehicle, a bed), placed at a location and turned to an orientation. */
public class PolygonShape implements IAgentBodyShape, Serializable {

	static final long serialVersionUID = 1L;

	private final VehicleBody d_body;
	private final Point3d d_loc;
	private final Vector3d d_orient;
	private final int d_id;
	private final Point3d[] d_points;

	public PolygonShape(VehicleBody body, Point3d loc, Vector3d orient, int id) {
		d_body = body;
		d_loc = new Point3d(loc);
		d_orient = orient;
		d_id = id;
		// body points are given facing +x, relative to the pivot at the location
		double len = Math.hypot(orient.x, orient.y);
		// The heading is normalized in x and y only. A zero-length heading falls back to c = 1, s
		// = 0, which is facing +x. Example: orient (0, 2, 0) gives c = 0, s = 1, so body point (1,
		// 0) lands at (loc.x, loc.y + 1).
		double c = len == 0 ? 1 : orient.x / len, s = len == 0 ? 0 : orient.y / len;
		d_points = new Point3d[body.innerPoints.length];
		for (int m = 0; m < d_points.length; m++) {
			Point3d p = body.innerPoints[m];
			// Every corner takes loc.z, and the body points' z is not used.
			d_points[m] = new Point3d(loc.x + p.x * c - p.y * s, loc.y + p.x * s + p.y * c, loc.z);
		}
	}

	/** the polygon's corners in the world */
	public Point3d[] getPoints() {
		// This returns the cached array itself, not a copy.
		return d_points;
	}

	@Override
	public Point3d getLoc() {
		return d_loc;
	}

	@Override
	public PolygonShape moveTo(Point3d loc) {
		return new PolygonShape(d_body, loc, d_orient, d_id);
	}

	@Override
	public double getHeight() {
		return d_body.height;
	}

	@Override
	public double getOccRadius() {
		return d_body.enclosingRadius;
	}

	@Override
	public double getGeomRadius() {
		return d_body.enclosingRadius;
	}

	@Override
	public double getEnclosingRadius() {
		return d_body.enclosingRadius;
	}

	@Override
	public boolean canTravel360() {
		return d_body.allowLateral;
	}

	@Override
	public double getProjectedArea() {
		return d_body.area;
	}

	@Override
	public AABox getBoundingBox(Point3d loc, boolean tight) {
		// The loose box is a square of side 2r centred on loc, running from loc.z up to loc.z plus
		// the height.
		if (!tight) {
			double r = getEnclosingRadius();
			return new AABox(new Point3d[] { new Point3d(loc.x - r, loc.y - r, loc.z),
					new Point3d(loc.x + r, loc.y + r, loc.z + getHeight()) });
		}
		// The tight box shifts the corners by the offset from the location they were built at, and
		// keeps their rotation.
		double dx = loc.x - d_loc.x, dy = loc.y - d_loc.y, dz = loc.z - d_loc.z;
		Point3d[] pts = new Point3d[d_points.length + 1];
		for (int m = 0; m < d_points.length; m++)
			pts[m] = new Point3d(d_points[m].x + dx, d_points[m].y + dy, d_points[m].z + dz);
		// This extra point raises the box top to loc.z plus the height. It copies a corner's x and
		// y, so it does not widen the box.
		pts[d_points.length] = new Point3d(pts[0].x, pts[0].y, loc.z + getHeight());
		return new AABox(pts);
	}

	@Override
	public Object getStaticHash() {
		// The key depends on the body alone, so shapes of the same body share it whatever their
		// place or heading.
		return Arrays.asList("poly", d_body);
	}

	@Override
	public OccProfileSim.IShapeGen toShapeGen() {
		return new OccProfileSim.PolyShapeGen(d_body);
	}
}
