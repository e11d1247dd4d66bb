package merlin.mv.tools;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Box3d;
import thunderheadeng.scene3d.nativebuffered.View;

/** Helpers for the model view tools. */
public class ToolUtil {
	/**
	 * The camera frustum of a screen rectangle: corners at depth 0 (near) then depth 1 (far), each in the order
	 * (min,min), (max,min), (max,max), (min,max).
	 */
	public static Box3d getCamFrustum(View view, Point2d p1, Point2d p2) {
		double[][] xy = { { p1.x, p1.y }, { p2.x, p1.y }, { p2.x, p2.y }, { p1.x, p2.y } };
		Point3d[] verts = new Point3d[8];
		for (int d = 0; d < 2; d++)
			for (int i = 0; i < 4; i++)
				verts[d * 4 + i] = view.screenToWorld(new Point2d(xy[i][0], xy[i][1]), d);
		return new Box3d(verts);
	}
}
