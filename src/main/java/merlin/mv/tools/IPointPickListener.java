package merlin.mv.tools;

import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/** Receives the points the user picks in the model view (see ModelView.startChoosingPoints). */
public interface IPointPickListener {
	/** A point was picked; source is the picked object's geometry source, or null (e.g. picked on the floor plane). */
	void pointPicked(IMerlinGeomSrc source, UnitPoint3D p);

	void stopPicking();

	Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool);

	/** True if a click that hits nothing picks the point on the active floor's working plane. */
	boolean allowPickFromFloorZ();

	/** A click snapped to model geometry: reports the snapped location and the object hit. */
	default void pointSnapped(SnapInfo snap) {
		IsectInfo first = snap.snaps.isEmpty() ? null : snap.snaps.iterator().next();
		IMerlinGeomSrc src = first != null && first.obj instanceof IMerlinGeomSrc ? (IMerlinGeomSrc) first.obj : null;
		pointPicked(src, MerlinUtil.getUPoint3D(snap.getFinalSnapLocation()));
	}
}
