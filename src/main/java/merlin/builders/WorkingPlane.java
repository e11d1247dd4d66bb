package merlin.builders;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;

/** The plane planar geometry is drawn on, with its 2D coordinate frame. */
public class WorkingPlane {
	private final Plane3d d_plane;
	private final Matrix4d d_toWorld, d_toLocal;

	public WorkingPlane(Plane3d plane) {
		d_plane = plane;
		d_toWorld = Util.getLocalToWorldXform(plane);
		d_toLocal = Util.getWorldToLocalXform(plane);
	}

	/** The horizontal plane at height z. */
	public WorkingPlane(double z) {
		this(new Plane3d(0, 0, 1, -z));
	}

	public Plane3d getPlane() {
		return d_plane;
	}

	/** The plane coordinates of p (projected onto the plane). */
	public Point2d toPlane(Point3d p) {
		Point3d q = new Point3d(p);
		d_toLocal.transform(q);
		return new Point2d(q.x, q.y);
	}

	public Point3d toWorld(Point2d p) {
		Point3d q = new Point3d(p.x, p.y, 0);
		d_toWorld.transform(q);
		return q;
	}
}
