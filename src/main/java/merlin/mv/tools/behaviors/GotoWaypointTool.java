/*
 * Places a waypoint destination for a goto action, only while the builder's type is WAYPOINT.
 * Moving or pressing looks for a room along the cursor's line of sight and stores the hit point,
 * face normal and room. A left press switches snapping to any geometry. A drag from the placed
 * point sets the arrival radius within the room's plane. A left release commits a valid builder
 * and restores room snapping, and a right release cancels the tool.
 */
package merlin.mv.tools.behaviors;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class GotoWaypointTool extends BehaviorActionTool<GotoActionBuilder> {
    /**
     * Becomes true once a room was hit. It enables the drag radius and the commit on release, and
     * is cleared on each left release.
     */
    private boolean d_p0Set = false;

    public GotoWaypointTool(ModelView mv) {
        super(mv, new Func());
        resetSnap();
    }

    private void resetSnap() {
        // Two-pass filtered snapping, limited to faces of occupiable objects.
        setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
    }
    private void setSnapToAny() {
        setSnapInfo(SnapMode.ANY, null);
    }

    private void updateLocation() {
        if (!isWaypoint()) {
           return;
        }
        Point3d p1 = getP1().referenceSnap;
        // The second point is the world position at depth 1 of the snap's screen position;
        // findRoom searches between the two points.
        Point3d p2 = getView().screenToWorld(getP1().referenceSnapSc, 1);
        GeomUtil.FindResult room = null;
        MerlinData md = MerlinApp.getApp().getData();
        // The data read lock is held during the search; finally releases it even if findRoom
        // throws.
        md.beginRead();
        try {
            room = GeomUtil.findRoom(MerlinApp.getApp().getData(), p1, p2, 0);
        } finally {
            md.endRead();
        }
        if (room != null) {
            props().setWaypointDest(room.room, room.faceNormal, new UnitPoint3D(room.p, Geometry.LENGTH_UNIT));
            d_p0Set = true;
        } else {
            // With no room, the snap point is stored with no room and a +Z normal. d_p0Set is left
            // unchanged, so a room found earlier keeps drag and commit enabled.
            props().setWaypointDest(null, GeomConstants.VEC3D_ZPOS, new UnitPoint3D(p1, Geometry.LENGTH_UNIT));
        }
    }

    private boolean isWaypoint() {
        return props().getType() == GotoActionBuilder.Type.WAYPOINT;
    }

    private static class Func extends AToolFunction<GotoWaypointTool> {
        @Override
        public Cursor getCursor(GotoWaypointTool tool) {
            return null;
        }
        @Override
        public void mouseMoved(GotoWaypointTool tool, MouseEvent e) {
            tool.updateLocation();
        }
        @Override
        public void mousePressed(GotoWaypointTool tool, MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON1) {
               return;
            }
            tool.updateLocation();
            // Left press updates the location once and then snaps to anything for the rest of the
            // gesture.
            tool.setSnapToAny();
        }
        @Override
        public void mouseReleased(GotoWaypointTool tool, MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON3) {
               tool.cancel();
               return;
            } else if (tool.d_p0Set && e.getButton() == MouseEvent.BUTTON1) {
               // Only a valid waypoint builder is committed, but the flag and snapping are reset
               // in every case.
               if (tool.isWaypoint() && tool.props().isValid()) {
                    tool.props().commit(e.getComponent());
                  tool.finish();
               }
               tool.d_p0Set = false;
               tool.resetSnap();
               return;
            }
        }

        @Override
        public void mouseDragged(GotoWaypointTool tool, MouseEvent e) {
            if (!tool.isDragging(MouseEvent.BUTTON1)) {
                return;
            }
            // dragging from the placed waypoint sets the arrival radius
            if (tool.isWaypoint() && tool.d_p0Set && tool.dragAboveTolerance(0)) {
                Point3d p0 = tool.props().getDestLoc().getPoint3dValue(Geometry.LENGTH_UNIT);
                Vector3d roomNorm = tool.props().getRoomNormal();
                // The radius is measured in the plane through the destination with the room's
                // normal; for example, destination (0,0,0), normal +Z and a ray hit at (3,4,0)
                // give a radius of 5.
                Plane3d plane = new Plane3d(roomNorm, p0);
                CursorTool.Ray ray = tool.getPickRay();
                Point3d isect = Inter3D.rayPlaneIntersection(ray.begin, ray.dir, plane, 1e-6);
                // With no ray-plane intersection, the radius keeps its earlier value.
                if (isect != null) {
                    double dist = p0.distance(isect);
                    tool.props().setArriveRadius(new UnitDouble(dist, Geometry.LENGTH_UNIT));
                }
            }
        }
    }
}
