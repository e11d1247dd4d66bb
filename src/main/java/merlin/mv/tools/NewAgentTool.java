/*
 * Places one agent by clicking on a room and sets its facing by dragging, driving an AgentDropper.
 * Moving or pressing the mouse calls updateLocation, which picks the agent's spot from room-face
 * snaps or from a room search. A left drag beyond tolerance calls updateOrentation to turn the
 * agent toward the cursor, and snapping opens to any geometry during that drag. Releasing the left
 * button creates the agent and finishes the tool, while a right-button release cancels.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.builders.AgentDropper;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public class NewAgentTool extends MerlinTool<AgentDropper> {
    public NewAgentTool(ModelView mv) { super(mv, new Func()); }
    
    private void updateOrentation() {
        // Builder changes are bracketed by pause and resume, here and in updateLocation.
        props().pause();
        
        UnitPoint3D agentLocation = props().getLocation();
        Point3d mouseLocation = getP1().getFinalSnapLocation();
        if(mouseLocation == null) mouseLocation = getP1().referenceSnap;
        // Orientation runs from the agent's position, taken in Geometry.LENGTH_UNIT, toward the
        // cursor point.
        UnitDouble newOrient = GeomUtil.getOccOrient(
        		agentLocation.getPoint3dValue(Geometry.LENGTH_UNIT), 
        		mouseLocation);
        props().setOrientation(newOrient);        
        props().resume();
    }
    
    private void updateLocation() {
        props().pause();
        // select a valid point to place agent on
        final Runnable selectRoomPoint = () -> {
            // first try the snapped intersection points
            for(IsectInfo ii : getP1().snaps) {
                                    
                ((AgentDropper)props()).setLocation(MerlinUtil.getUPoint3D(ii.isectPoint));
                // Snaps are tried in order, and the first location the builder accepts is kept; if
                // none is accepted and no room is found below, the location stays at the last snap
                // tried.
                if(((AgentDropper)props()).canCreate()) {                    
                    return;
                }
            }

            // no usable snap, look for a valid room point
            Point3d p1 = getP1().referenceSnap;
            // The fallback search runs from the reference snap to the screen point unprojected at
            // depth 1.0; with no room found, the location is left as it was.
            Point3d p2 = getView().screenToWorld(getP1().referenceSnapSc, 1.0);
            GeomUtil.FindResult room = GeomUtil.findRoom(MerlinApp.getApp().getData(), p1, p2, 0);
            if(room != null) {    
                ((AgentDropper)props()).setLocation(MerlinUtil.getUPoint3D(room.p));
            }
        };
        
        selectRoomPoint.run();
        props().resume();
    }

    /**
     * Both cancelling and activating reset the builder, so each use of the tool starts from a
     * reset agent.
     */
    public void cancel() { super.cancel(); props().reset(); }
    public void activate() { super.activate(); props().reset(); }

    protected static class Func extends AToolFunction<NewAgentTool> {    
        public Cursor getCursor(NewAgentTool tool) { return null; }

        public void mousePressed(NewAgentTool tool, MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            
            // update location after selection
            tool.updateLocation();
        }
        
        public void mouseDragged(NewAgentTool tool, MouseEvent e) {
            if(!tool.isDragging(MouseEvent.BUTTON1)) { return; }
            if (tool.dragAboveTolerance(0)) {
                // update orientation while dragging
                tool.updateOrentation();
            }
        }
                
        public void mouseReleased(NewAgentTool tool, MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON3) {
                tool.cancel();
                return;
            }

            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            
            tool.props().createAndAddAgent(e.getComponent());
            tool.finish();
        }
        
        public void mouseMoved(NewAgentTool tool, MouseEvent e) {
            // update location after selection
            tool.updateLocation();
        }
                
        public Pair<SnapMode, IIsectFilter> getSnapInfo(NewAgentTool tool) {
            if(tool.isDragging(MouseEvent.BUTTON1)) {
                return new Pair<>(SnapMode.ANY, null);
            } else {
                return new Pair<>(SnapMode.FILTERED_TWO_PASS, 
                        new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
            }
        }        
    }
}
