/*
 * Turns a dragged screen rectangle into a model of the room-face patches it covers, for an
 * AgentRectDropper. The drag ends snap only to IEgressOccupiable geometry. getRooms collects the
 * rooms at each end, getValidRooms keeps those found at both, and getModel projects the
 * rectangle's camera frustum onto every face of those rooms. On mouse release the builder is reset
 * if it is an ATwoPointBuilder.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.Collection;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.builders.ATwoPointBuilder;
import merlin.builders.AgentRectDropper;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.scene3d.Rectifier;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.LinkedIdentityHashSet;

public class NewAgentRectTool extends NewRectTool<AgentRectDropper> {

	public NewAgentRectTool(ModelView mv, MerlinData md) {
		// Filtered two-pass snapping limits drag ends to IEgressOccupiable objects, which getRooms
		// relies on when it casts each snap object.
		super(mv, new Func());
		setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class));
	}

	public boolean areGuidesVisible() {
		return true;
	}

	protected boolean showDragGuides() {
		return true;
	}

	public Model getModel() {
		Point3d   p1 = getView().worldToScreen(getP0().referenceSnap);
		Point3d   p3 = getView().worldToScreen(getP1().referenceSnap);
		// Both corners are flattened to z = 0 so only their screen x and y define the rectangle.
		p1.z = p3.z = 0;
		
		// get the rectified screen points of this drag rectangle.

		Rectifier.rectify(p1, p3);

		// get the camera frustum of the drag rectangle.
		Box3d frustum = ToolUtil.getCamFrustum(getView(), new Point2d(p1.x, p1.y), new Point2d(p3.x, p3.y));
		// Each of the first four frustum vertices is paired with the vertex four places later (0
		// with 4, 1 with 5 and so on) to form the four corner rays cast below.
		Point3d[] frusVerts = frustum.getVerts();

		// A fresh model is built on each call; if no room is seen at both drag ends, it is
		// returned empty.
		Model tempModel = new Model();

		// for each room (hopefully only 1)

		Collection<IEgressOccupiable> rooms = getValidRooms();
		for(IEgressOccupiable room : rooms) {

			// for each face
			for(Face pgeom : room.getModel().getFaces()) {
				Plane3d   plane = pgeom.plane;

				// compute intersection of each camera ray to the plane
				Point3d i1 = Inter3D.rayPlaneIntersection(
					frusVerts[0], Util3D.vector(frusVerts[0], frusVerts[4]), plane, 1e-06);
				Point3d i2 = Inter3D.rayPlaneIntersection(
					frusVerts[1], Util3D.vector(frusVerts[1], frusVerts[5]), plane, 1e-06);
				Point3d i3 = Inter3D.rayPlaneIntersection(
					frusVerts[2], Util3D.vector(frusVerts[2], frusVerts[6]), plane, 1e-06);
				Point3d i4 = Inter3D.rayPlaneIntersection(
					frusVerts[3], Util3D.vector(frusVerts[3], frusVerts[7]), plane, 1e-06);
				// A face is skipped when any corner ray misses its plane, so every face kept has a
				// full four-corner quad.
				if((i1 == null) || (i2 == null) || (i3 == null) || (i4 == null)) continue;

				// In the plane's local 2D frame the projected quad can be clipped against the face
				// outline with java.awt.geom.Area.
				Matrix4d wpXform = Util.getWorldToLocalXform(plane);
				Point2d p12d = ShapeUtil.invXform2d(wpXform, i1);
				Point2d p22d = ShapeUtil.invXform2d(wpXform, i2);
				Point2d p32d = ShapeUtil.invXform2d(wpXform, i3);
				Point2d p42d = ShapeUtil.invXform2d(wpXform, i4);

				Area intersection_rect = new Area(ShapeUtil.toPath(new Point2d[] {p12d, p22d, p32d, p42d}));
				intersection_rect.intersect(GeomUtil.toArea(pgeom));
				if(!intersection_rect.isEmpty()) {
					// The clipped area is mapped back to world space and split into single faces
					// before they are added.
					ShapeGeom sg = new ShapeGeom(intersection_rect, Util.getLocalToWorldXform(plane));
					for(IFace f : thunderheadeng.geometry.objs.GeomUtil.explode(sg, IFace.class)) {
						GeomUtil.addFaceToModel(f, tempModel, 0, 0, 0);
					}
				}
			}
		}

		return tempModel;
	}

	/**
	 * Rooms are compared by identity, and the identity set drops repeats in first-seen order. For
	 * example, rooms {A, B} at the start and {B, C} at the end yield {B}.
	 */
	private Collection<IEgressOccupiable> getValidRooms() {
		LinkedIdentityHashSet<IEgressOccupiable> validRooms = new LinkedIdentityHashSet<IEgressOccupiable>();

		Collection<IEgressOccupiable> rooms1 = getRooms(getP0());
		Collection<IEgressOccupiable> rooms2 = getRooms(getP1());

		for(IEgressOccupiable room1 : rooms1) {
			for(IEgressOccupiable room2 : rooms2) {
				if(room1 == room2) {
					validRooms.add(room1);
				}
			}
		}
		return validRooms;
	}

	private Set<IEgressOccupiable> getRooms(SnapInfo p) {
		Set<IEgressOccupiable> rooms = new LinkedIdentityHashSet<IEgressOccupiable>();

		// Rooms hit by the snap pass are added first, then rooms found along the line from the
		// reference snap to the screen point unprojected at depth 1.0.
		for(IsectInfo ii0 : p.snaps) {
			rooms.add((IEgressOccupiable)ii0.obj);
		}

		Point3d p1 = p.referenceSnap;
		Point3d p2 = getView().screenToWorld(p.referenceSnapSc, 1.0);

		Collection<GeomUtil.FindResult> fresults = GeomUtil.findRooms(MerlinApp.getApp().getData(), p1, p2, 0);
		fresults.stream().
			map(f -> f.room).
			forEach(rooms::add);

		return rooms;
	}

	protected static class Func extends ANewTwoPointTool.Func<AgentRectDropper> {
		public void mouseReleased(ANewTwoPointTool tool, MouseEvent e) {
			super.mouseReleased(tool, e);
			// Resets the builder after the base release handling has run.
			if(tool.props() instanceof ATwoPointBuilder) {
				((ATwoPointBuilder) tool.props()).reset();
			}
		}
	}
}
