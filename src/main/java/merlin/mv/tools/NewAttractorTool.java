/*
 * Places an attractor in a room with a left click and sets its influence radius by dragging,
 * driving an AttractorBuilder. Moving the mouse keeps the location on the room found under the
 * cursor. A left press fixes the location, sets d_p0Set and opens snapping to any geometry.
 * Dragging measures the radius, and the left release creates the attractor if the builder reports
 * it valid, then clears the flag and restores room-face snapping. The tool finishes once the
 * builder reports its COMPLETED property changed.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.builders.AttractorBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.attractors.Attractor;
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

public class NewAttractorTool extends MerlinTool<AttractorBuilder> {
    
    /**
     * True once updateLocation has put the attractor on a found room; release creates and resets,
     * and drag sets the radius, only while it is set.
     */
    private boolean      d_p0Set        = false;

    public NewAttractorTool(ModelView view) {
        super(view, new Func());
        resetSnap();
    }

    private void resetSnap() { setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE)); }
    private void setSnapToAny() { setSnapInfo(SnapMode.ANY, null); }
    
    private void updateLocation() {
        Point3d p1 = getP1().referenceSnap;
        final Point3d p2 = getView().screenToWorld(getP1().referenceSnapSc, 1.0);
        GeomUtil.FindResult room = null;

        MerlinData md = MerlinApp.getApp().getData();
        // The finally block releases the read even if the room search throws.
        md.beginRead();
        try {
            room = GeomUtil.findRoom(MerlinApp.getApp().getData(), p1, p2, 0);
        } finally {
            md.endRead();
        }
        
        // A found room supplies the room, its face normal and the point; otherwise the attractor
        // follows the reference snap with no room and a +Z normal, and d_p0Set is left unchanged.
        if(room != null) {            
            props().setLocation(room.room, room.faceNormal, room.p);
            d_p0Set = true;
        } else {
            // no room found: place at the reference point without a room
            props().setLocation(null, GeomConstants.VEC3D_ZPOS, p1);
        }
    }
    
    protected void propsChanged(AttractorBuilder props, Object arg) {
        if(props().aPropChanged(AttractorBuilder.COMPLETED)) {
            finish();
            return;
        }
    }
    
    private static class Func extends AToolFunction<NewAttractorTool> {
        
        public Cursor getCursor(NewAttractorTool tool) { return null; }

        public void mouseMoved(NewAttractorTool tool, MouseEvent e) {
            // update location after selection
            tool.updateLocation();
        }

        public void mousePressed(NewAttractorTool tool, MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            // update location after selection
            tool.updateLocation();
            // With the location fixed, snapping to any geometry lets the drag pick points off room
            // faces.
            tool.setSnapToAny();
        }

        public void mouseReleased(NewAttractorTool tool, MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON3) {
                tool.cancel();
                return;
            }
            
            if(tool.d_p0Set && e.getButton() == MouseEvent.BUTTON1) {
                if(tool.props().isValid()) {
                    tool.props().create(e.getComponent());
                }
                tool.d_p0Set = false;
                tool.resetSnap();
                return;
            }
        }
        
        public void mouseDragged(NewAttractorTool tool, MouseEvent e) {
            if (!tool.isDragging(MouseEvent.BUTTON1)) { return; }
            if (tool.d_p0Set && tool.dragAboveTolerance(0)) {
                Point3d p0 = tool.props().get(Attractor.LOCATION);
                Vector3d roomNorm = tool.props().get(Attractor.ROOM_NORMAL);
                
                // The radius is measured in the plane through the location with the room normal.
                // For example, a location at (0,0,0) with a +Z normal and a pick ray hitting
                // (3,4,0) gives radius 5. A ray parallel to the plane gives no hit and leaves the
                // radius unchanged.
                Plane3d plane = new Plane3d(roomNorm, p0);
                CursorTool.Ray ray = tool.getPickRay();
                final Point3d isect = Inter3D.rayPlaneIntersection(
                    ray.begin, ray.dir, plane, 1e-06);
                if(isect != null) {
                    double dist = p0.distance(isect);
                    tool.props().set(Attractor.INFLUENCE_RADIUS, 
                            new UnitDouble(dist, Geometry.LENGTH_UNIT));
                }
            }
        }
    }
}
