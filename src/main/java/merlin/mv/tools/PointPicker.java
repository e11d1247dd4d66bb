/*
 * Handles the mouse side of picking one point and sends results to an IPointPickListener. Snap
 * settings come from the listener, or no snapping when none is set. Only the mouse release acts: a
 * non-left button stops picking, and a release with snaps reports the snapped location. A release
 * with no snaps can instead use the point where the pick ray crosses the horizontal plane at the
 * active floor's working height. getStatusMessage shows the current constrained location, or the
 * press-time one when the current one has none.
 */
package merlin.mv.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

/**
 * Base point picker functionality.
 */
public class PointPicker extends AToolFunction<CursorTool> {

	private final MerlinData d_data;
	private IPointPickListener d_listener;

	public PointPicker(MerlinData data, Component renderComp) {
		d_data = data;
	}

	public void setListener(IPointPickListener listener) {
		d_listener = listener;
	}
	
	@Override
	public Cursor getCursor(CursorTool tool) {
		return null;
	}
	
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
		// Without a listener the tool uses SnapMode.NONE and a null filter, so nothing is snapped.
		return d_listener != null ? d_listener.getSnapInfo(tool)
			: new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
	}

	public boolean showDragGuides(CursorTool tool) {
		return false;
	}

	@Override
	public void mouseMoved(CursorTool tool, MouseEvent e) {
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e) {
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e) {
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e) {
		// A release with no recorded press point, or with nobody to report to, is ignored.
		if (tool.getP0() == null || d_listener == null) {
			return;
		}
		
		//executed after last release
		if (e.getButton() != MouseEvent.BUTTON1) {
			//cancel
			d_listener.stopPicking();
			return;
		}
		
		Collection<IsectInfo> isects = tool.getP1().snaps;
		if (isects.isEmpty()) {
			// The floor-height fallback is used only when the listener allows it and a floor is
			// active; otherwise an empty pick reports nothing.
			if (!d_listener.allowPickFromFloorZ()) {
				return;
			}
			
			Floor activeFloor = d_data.floors.getActive();
			if (activeFloor == null) {
				return;
			}
			
			//pick point from plane at current floor z
			final double z = activeFloor.getWorkingZ().get(Geometry.LENGTH_UNIT);
			CursorTool.Ray pickRay = tool.getPickRay();
			// The plane has normal (0,0,1) and offset -z, built from the active floor's working z
			// in LENGTH_UNIT, so the ray meets it at that height. A ray parallel to it yields null
			// and nothing is reported.
			Point3d isect = Inter3D.rayPlaneIntersection(pickRay.begin, pickRay.dir, new Plane3d(0, 0, 1, -z),
				1e-9);
			if (isect != null) {
				// The first argument is null because the point lies on no snapped object.
				d_listener.pointPicked(null, MerlinUtil.getUPoint3D(isect));
			}
		} else {
			//picked a point; return it to callback
			d_listener.pointSnapped(tool.getP1());
		}
	}

	public void cancel() {
		if (d_listener != null) {
			d_listener.stopPicking();
		}
	}
	
	@Override
	public String getStatusMessage(CursorTool tool) {
		SnapInfo snap = tool.getP1();
		// The current point is preferred, with the press point used as a fallback. If neither has
		// constrained snaps, the base status message is shown.
		if (snap == null || snap.constrained.isEmpty()) {
			snap = tool.getP0();
		}
		
		if (snap == null || snap.constrained.isEmpty()) {
			return super.getStatusMessage(tool);
		}
		
		return String.format(Intl.intl("Pick Location: %s"), tool.toString(snap.getFinalSnapLocation()));
	}
}
