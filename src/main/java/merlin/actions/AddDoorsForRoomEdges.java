/*
 * Adds a door along each open boundary edge of the selected rooms' models, as one undoable,
 * cancellable write. A set of rounded, direction-free edge keys is first filled from every
 * existing door's boundary. An edge gets a door only when its key is not yet in the set, which
 * also keeps two selected rooms that share an edge from both getting a door. Each room's new doors
 * are inserted right after the room in its parent. The finally block records a delete undo entry
 * per parent for the doors created, then closes the progress monitor, the undo group and the write
 * lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.UnorderedPair;

/**
 * Creates doors for all exterior edges of the selected rooms. Doors are created on edges that do not already have doors.
 */
public class AddDoorsForRoomEdges extends AMerlinOp implements IEventObserver {
    
    /**
     * The action can be enabled only when the JVM was started with a "preview" system property,
     * whatever its value.
     */
    public static final boolean ENABLED = System.getProperty("preview") != null;
    public static final UIHook UI_HOOK = new UIHook(new AddDoorsForRoomEdges(), Intl.intl("Create Doors for All Room Edges"));
    
    /**
     * Registers for room selection changes and sets the initial enabled state at once.
     */
    public AddDoorsForRoomEdges() {
        SelectionObserver.add(this, EgressRoom.class);
        update(null);
    }
    
    public void update(Events e) {
        setEnabled(ENABLED && !MerlinApp.getApp().getData().selection.flatten(EgressRoom.class).isEmpty());
    }
    
    public void run(MerlinApp app, MerlinData md) {
        
        TaskProgress progress = new TaskProgress();
        guiProgressMonitor pm = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Creating Doors"), true, progress);
        pm.begin();
        
        // new doors per parent, used for the undo entries
        Map<Composite<?>,List<EgressDoor>> newDoors = new LinkedIdentityHashMap<>();
        
        // The write lock and undo group open before the try, so the finally block always closes
        // both.
        md.beginWrite();
        Undo.begin(Intl.intl("Create Doors"));
        try {
            
            Set<UnorderedPair<Point3d, Point3d>> closedEdges = new HashSet<>();
            // Returns true only for an edge not seen before. Both endpoints are rounded to 6
            // decimals, and UnorderedPair ignores direction, so (1.0000001,0,0)-(2,0,0) and then
            // (2,0,0)-(1,0,0) give the same key and the second call returns false.
            BiFunction<Point3d, Point3d, Boolean> addEdge = (from, to) -> {
                Point3d rp1 = Util3D.round(from, 6);
                Point3d rp2 = Util3D.round(to, 6);
                // skip zero-length edges
                if( rp1.epsilonEquals(rp2, 1e-6) ) {
                    // A degenerate edge is never added to the set, and returning false means no
                    // door is made for it.
                    System.out.println("bad edge");
                    return false;
                }
                return closedEdges.add(new UnorderedPair<>(rp1, rp2));
            };
            
            // add edges for all existing doors
            for(EgressDoor door : md.floors.flatten(EgressDoor.class)) {
                EgressDoor.DoorGeom dg = door.getDoorGeom();
                // Existing doors only block edges here. The first two boundary points form one
                // edge, and a four-point boundary adds a second edge from points 2 and 3.
                addEdge.apply(dg.d_boundary[0], dg.d_boundary[1]);
                if( dg.d_boundary.length == 4 )
                    addEdge.apply(dg.d_boundary[2], dg.d_boundary[3]);
            }
            
            // The selection is copied once, so the rooms iterated stay fixed while doors are
            // inserted.
            Collection<EgressRoom> rooms = new ArrayList<>(md.selection.flatten(EgressRoom.class));
            progress.reset(rooms.size());
            int progressIx = 0;
            for(EgressRoom room : rooms) {
                // The progress value is the number of rooms already finished. check() is the
                // cancellation point, and a CancellationException ends the loop, keeping doors
                // already inserted for earlier rooms.
                progress.setProgress(progressIx++);
                progress.check();
                Composite<ICompElement> parent = (Composite<ICompElement>) md.hierarchy.getParent(room);
                List<EgressDoor> roomDoors = new ArrayList<>();
                // go through each edge of the model, add door if edge is exterior and doesn't already have a door
                Model model = room.getModel();
                // Numbering is per room and counts only created doors, so names run room_door1,
                // room_door2 and so on without gaps.
                int ix = 1;
                for(Edge edge : model.getEdges()) {
                    // A boundary edge has exactly one face and is not internal to that face.
                    // addEdge is evaluated last through short-circuiting, so only boundary edges
                    // are entered in the set.
                    if( edge.faces.size() == 1 && !((Face) edge.faces.get(0)).isInternalEdge(edge) &&
                            addEdge.apply(edge.v1.loc, edge.v2.loc) ) {
                        String name = String.format("%s_door%d", room.getName(), ix++);
                        LineSeg ls = new LineSeg(edge.v1.loc, edge.v2.loc);
                        // The door's geometry is built from the edge's segment alone, with the
                        // segment's two endpoints as its point array.
                        EgressDoor door = new EgressDoor(name, false, null, null,
                                new EgressDoor.DoorGeom(null, null, ls, ls, new Point3d[] { ls.p1, ls.p2 }, null, true));
                        roomDoors.add(door);
                        // Doors are grouped by parent so the finally block can register one delete
                        // undo entry per parent.
                        newDoors.computeIfAbsent(parent, key -> new ArrayList<>()).add(door);
                    }
                }
                // add doors in model order
                int roomIx = parent.indexOf(room);
                assert roomIx != -1;
                // The room's doors go in as one block directly after the room, in the model's edge
                // order.
                parent.insert(roomDoors, roomIx + 1);
            }
            
        } catch( CancellationException e ) {} finally {
            // Runs after success, cancellation or any other exception, registering delete entries
            // for whatever newDoors has collected.
            System.out.println("created doors");
            for(Map.Entry<Composite<?>,List<EgressDoor>> entry : newDoors.entrySet())
                Undo.insertUndoEntry_delete(md, entry.getKey(), entry.getValue());
            
            // Closing happens in reverse order of opening: monitor, undo group, then write lock.
            pm.end();
            Undo.end(md);
            md.endWrite();
        }
    }
}
