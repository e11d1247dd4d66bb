package merlin.mv.tools;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.units.UnitPoint3D;

/** Base of the move and rotate tools: picks points by snapping or on the horizontal plane of the first point. */
public class ATransformTool<M extends MerlinProps> extends MerlinTool<M> {
	public ATransformTool(ModelView mv, Func<M, ? extends ATransformTool<M>> func) {
		super(mv, func);
	}

	/** What the tool draws while in use (shown in the view's tool scenes). */
	public IDisplayable getDisplay() {
		return null;
	}

	/** The first point: the press snap when committing, else the current snap; on the working plane if nothing is hit. */
	protected UnitPoint3D getFirstPoint(boolean commit) {
		SnapInfo snap = commit && getP0() != null ? getP0() : getP1();
		if (snap == null)
			return null;
		if (snap.isSnapped())
			return MerlinUtil.getUPoint3D(snap.getFinalSnapLocation());
		Floor floor = MerlinApp.getApp().getData().floors.getActive();
		double z = floor != null ? floor.getWorkingZ().get(Geometry.LENGTH_UNIT) : 0;
		Point3d p = onPlane(snap.referenceSnap, z);
		return MerlinUtil.getUPoint3D(p != null ? p : snap.referenceSnap);
	}

	/** The next point: the snapped point, or where the pick ray meets the horizontal plane through base. */
	protected UnitPoint3D getNextPoint(UnitPoint3D base, Point3d ref, boolean snapped) {
		if (snapped || base == null)
			return MerlinUtil.getUPoint3D(ref);
		Point3d p = onPlane(ref, base.getPoint3dValue(Geometry.LENGTH_UNIT).z);
		return MerlinUtil.getUPoint3D(p != null ? p : ref);
	}

	private Point3d onPlane(Point3d ref, double z) {
		Ray ray = getPickRay(ref);
		return Inter3D.rayPlaneIntersection(ray.begin, ray.dir, new Plane3d(0, 0, 1, -z), 1e-9);
	}

	public static class Func<M extends MerlinProps, T extends ATransformTool<M>> extends AToolFunction<T> {
		@Override
		public java.awt.Cursor getCursor(T tool) {
			return null;
		}

		@Override
		public void mouseMoved(T tool, java.awt.event.MouseEvent e) {
		}

		@Override
		public void mouseDragged(T tool, java.awt.event.MouseEvent e) {
			mouseMoved(tool, e);
		}

		@Override
		public void mousePressed(T tool, java.awt.event.MouseEvent e) {
		}

		@Override
		public void mouseReleased(T tool, java.awt.event.MouseEvent e) {
		}
	}
}
