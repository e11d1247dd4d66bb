/*
 * Lets the user place one occupant target by hovering over a room face, optionally dragging with
 * the left button to set which way it faces, and creating it on left release. Mouse events arrive
 * in the nested Func, which calls back into the tool. updateLocation writes the location and room
 * normal into the builder and sets d_p0Set when a room was hit, and mouseDragged reads those
 * values back to compute the orientation. Snapping is limited to occupiable faces while hovering,
 * widened to any geometry after a left press, and limited again after the release that creates or
 * resets.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.builders.OccTargetBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.units.UnitDouble;

/**
 * Tool used to create a single occupant target.
 */
public class NewSingleOccTargetTool extends MerlinTool<OccTargetBuilder> {

	/**
	 * True once the target location has been placed over a room.
	 */
	private boolean d_p0Set = false;

	public NewSingleOccTargetTool(ModelView mv) {
		super(mv, new Func());
		
		//setup snapping
		resetSnap();
	}
	
	/**
	 * Only faces of IEgressOccupiable geometry are snap candidates, so hover picks land on room
	 * surfaces rather than on walls or other objects.
	 */
	private void resetSnap() {
		setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(
			IEgressOccupiable.class, GeomType.FACE
		));
	}
	
	private void setSnapToAny() {
		setSnapInfo(SnapMode.ANY, null);
	}

	private void updateLocation() {
		final Point3d p1 = getP1().referenceSnap;
		// p2 lies on the screen ray through the snapped pixel, so p1 and p2 together give the line
		// along which findRoom searches for a room.
		final Point3d p2 = getView().screenToWorld(getP1().referenceSnapSc, 1.0);
		
		//find room under mouse
		GeomUtil.FindResult room = null;
		final MerlinData md = MerlinApp.getApp().getData();
		// The data read lock is held only for the search, and the finally block releases it even
		// if findRoom throws.
		md.beginRead();
		try {
			room = GeomUtil.findRoom(MerlinApp.getApp().getData(), p1, p2, 0);
		} finally {
			md.endRead();
		}
		
		if (room != null) {
			//place at the point found on the room
			props().setLocation(room.room, room.faceNormal, room.p);
			d_p0Set = true;
		} else {
			//render at p1, use z vector as normal
			props().setLocation(null, GeomConstants.VEC3D_ZPOS, p1);
		}
	}
	
	private static class Func extends AToolFunction<NewSingleOccTargetTool> {

		@Override
		public Cursor getCursor(NewSingleOccTargetTool tool) {
			return null;
		}
		
		@Override
		public void mouseMoved(NewSingleOccTargetTool tool, MouseEvent e) {
			tool.updateLocation();
		}
		
		@Override
		public void mousePressed(NewSingleOccTargetTool tool, MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			
			// The press sets the location once; mouseDragged never moves it, so a drag only turns
			// the target around that point.
			tool.updateLocation();
			
			//snap to anything while dragging
			tool.setSnapToAny();
		}
		
		@Override
		public void mouseReleased(NewSingleOccTargetTool tool, MouseEvent e) {
			// A right release cancels the tool in any state, even before a room was found.
			if (e.getButton() == MouseEvent.BUTTON3) {
				//cancel placement
				tool.cancel();
				return;
			}
			
			//create target if placed over a room
			if (tool.d_p0Set && e.getButton() == MouseEvent.BUTTON1) {
				//create object
				if (tool.props().isValid()) {
					tool.props().create(e.getComponent());
					tool.finish();
				}
				// These resets run even when the builder is invalid, so the next attempt must
				// hover over a room again before a release can create.
				tool.d_p0Set = false;
				tool.resetSnap();
				return;
			}
		}
		
		@Override
		public void mouseDragged(NewSingleOccTargetTool tool, MouseEvent e) {
			//ignore unless dragging with button 1
			if (!tool.isDragging(MouseEvent.BUTTON1)) {
				return;
			}
			
			//set orientation
			if (tool.d_p0Set && tool.dragAboveTolerance(0)) {
				final Point3d p0 = tool.props().get(OccTarget.LOCATION);
				final Vector3d roomNorm = tool.props().get(OccTarget.ROOM_NORMAL);
				// Orientation comes from the plane through the placed point with the room face
				// normal, so the cursor is projected onto the floor surface.
				final Plane3d plane = new Plane3d(roomNorm, p0);
				
				//intersect ray with plane
				final CursorTool.Ray ray = tool.getPickRay();
				final Point3d isect = Inter3D.rayPlaneIntersection(ray.begin, ray.dir, plane, 1e-6);
				if (isect != null) {
					//compute new orientation
					final Vector3d dir = Util3D.vector(p0, isect);
					// The angle is measured from +X to the drag direction about +Z; for example,
					// dragging straight along +X gives an orientation of 0.
					final double orient = Util3D.angle(GeomConstants.VEC3D_XPOS, dir,
						GeomConstants.VEC3D_ZPOS);
					tool.props().set(OccTarget.ORIENT, new UnitDouble(orient, Geometry.ANGLE_UNIT));
				}
			}
		}
	}
}
