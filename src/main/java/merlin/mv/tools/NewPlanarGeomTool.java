package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.PlanarGeomBuilder;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapInfo;

/** A tool that draws a shape on the builder's working plane. */
public abstract class NewPlanarGeomTool<P extends PlanarGeomBuilder> extends MerlinTool<P> {
	public NewPlanarGeomTool(ModelView mv, Func<P, ? extends NewPlanarGeomTool<P>> func) {
		super(mv, func);
	}

	/** The kind of shape drawn (for messages). */
	protected abstract String getShapeName();

	/** The point under the cursor on the working plane: the snapped point projected onto it, else the pick ray's hit. */
	public Point3d getAddLoc() {
		SnapInfo snap = getP1();
		if (snap == null)
			return null;
		if (snap.isSnapped())
			return props().getWorkingPlane().getPlane().projectOntoPlane(snap.getFinalSnapLocation());
		Ray ray = getPickRay();
		return Inter3D.rayPlaneIntersection(ray.begin, ray.dir, props().getWorkingPlane().getPlane(), 1e-9);
	}

	public Point2d getPlanarAddLoc() {
		Point3d p = getAddLoc();
		return p == null ? null : props().getWorkingPlane().toPlane(p);
	}

	public Point3d getLoc(Point2d p) {
		return props().getWorkingPlane().toWorld(p);
	}

	public static class Func<P extends PlanarGeomBuilder, T extends NewPlanarGeomTool<P>> extends AToolFunction<T> {
		@Override
		public Cursor getCursor(T tool) {
			return null;
		}

		@Override
		public void mouseMoved(T tool, MouseEvent e) {
		}

		@Override
		public void mouseDragged(T tool, MouseEvent e) {
			mouseMoved(tool, e);
		}

		@Override
		public void mousePressed(T tool, MouseEvent e) {
		}

		@Override
		public void mouseReleased(T tool, MouseEvent e) {
		}
	}
}
