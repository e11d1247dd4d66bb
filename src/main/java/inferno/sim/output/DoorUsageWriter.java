/*
 * Writes a CSV table of door usage, one row per simulation frame. The constructor sorts the door
 * nodes and builds usage snapshots, also sorted case-insensitively by name. A door gets one
 * snapshot if it is an exit door and three if it is two-sided, and none if it has no queue or no
 * door edges. open must run before writeHeader and writeFrame, which both walk the same sorted
 * lists in the same order so that each value lands under its header. Each row holds the time,
 * remaining and exited agent totals, per-snapshot usage, a door's width and boundary once per
 * node, and occupant counts for queueing doors.
 */
package inferno.sim.output;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.DoorQueue;
import inferno.sim.DoorUsageSnapshot;
import inferno.sim.KB;
import inferno.sim.Output;
import inferno.sim.Param;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;

public class DoorUsageWriter implements Serializable, Closeable
{
    static final long serialVersionUID = 1L;
    
    /**
     * Column labels; the axis entries' fileStr also becomes the direction suffix of a snapshot
     * name, and Q's fileStr becomes the suffix of a queue column.
     */
    public enum Header implements Supplier<WriterIntl.ColHeader> {        
        TIME(WriterIntl.intl("time(s)")),
        REMAINING_TOTAL(WriterIntl.intl("Remaining (Total)")),
        EXITED_TOTAL(WriterIntl.intl("Exited (Total)")),
        WIDTH(WriterIntl.intl("width(m)")),
        TOTAL_BOUNDARY(WriterIntl.intl("total boundary(m)")),
        Q(WriterIntl.intl("(Q)")),
        XN(WriterIntl.intl("[-X]")),
        XP(WriterIntl.intl("[+X]")),
        YN(WriterIntl.intl("[-Y]")),
        YP(WriterIntl.intl("[+Y]"));
        
        public final WriterIntl.ColHeader val;
        
        private Header(WriterIntl.ColHeader val) {
            this.val = val;
        }
        
        @Override
        public String toString() {
            return val.toString();
        }
        
        @Override
        public WriterIntl.ColHeader get() {
            return val;
        }
    }
    
    private KB d_kb;
    private final SerializedOutputStream d_doorUsageStream;
    private final CSVWriter d_out;

    private final List<DoorUsageSnapshot> d_sortedSnapshots;
    private final List<ANode> d_sortedNodes;
    
    public DoorUsageWriter(KB kb) {
        d_kb = kb;
        
        List<ANode> nodes = new ArrayList<>(kb.getDoorNodes());
        Collections.sort(nodes, new Comparator<ANode>() {
            public int compare(ANode o1, ANode o2) {
                return o1.annotatedName.compareToIgnoreCase(o2.annotatedName);
            }
        });
        d_sortedNodes = nodes;
        
        // The capacity assumes two snapshots per door, but each door adds zero, one or three, so
        // the list is trimmed afterwards.
        ArrayList<DoorUsageSnapshot> snapshots = new ArrayList<>(kb.getDoorNodes().size() * 2);
        for (ANode node : kb.getDoorNodes())
            getSnapshots(node, snapshots);
        
        snapshots.trimToSize();
        
        // This order fixes the column layout; because Collections.sort is stable, snapshots with
        // equal names keep the order in which they were added.
        Collections.sort(snapshots, new Comparator<DoorUsageSnapshot>() {
            @Override
            public int compare(DoorUsageSnapshot o1, DoorUsageSnapshot o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });
        
        d_sortedSnapshots = snapshots;
        
        d_doorUsageStream = new SerializedOutputStream(kb.getParams().out_door_usage);
        d_out = new CSVWriter();
    }
    
    public void open(Param params) throws FileNotFoundException {
        // Wraps the configured door-usage stream as text for the CSV writer; rows written before
        // this call have nowhere to go.
        d_out.open(Output.openTxtStream(d_doorUsageStream));
    }
    
    public void close() throws IOException {
        d_out.close();
    }
    
    public void writeHeader() {
        Consumer<Object> headers = (header) -> d_out.add(header);
        
        headers.accept(Header.TIME);
        headers.accept(Header.REMAINING_TOTAL);
        headers.accept(Header.EXITED_TOTAL);
        
        // Width and boundary columns follow only the first snapshot of each node in sorted order,
        // so a door such as "D1" with snapshots "D1", "D1 [+X]" and "D1 [-X]" gets them right
        // after "D1".
        Set<ANode> metaPrinted = new HashSet<>();
        
        for (DoorUsageSnapshot us : d_sortedSnapshots) {
            String s = us.name;
            headers.accept(s);
            if ( ! metaPrinted.contains(us.node)) {
                headers.accept(String.format("%s %s", s, Header.WIDTH));
                headers.accept(String.format("%s %s", s, Header.TOTAL_BOUNDARY));
                metaPrinted.add(us.node);
            }
        }
        
        // Queue columns use node order rather than snapshot order, matching the loop in
        // writeFrame.
        if (d_kb.hasQueueingDoors()) {
            for (ANode n : d_sortedNodes) {
                if (d_kb.isQueueingDoor(n)) {
                    headers.accept(n.annotatedName.concat(" " + Header.Q.val.fileStr));
                }
            }
        }
        
        d_out.nextRow();
        d_out.flush();
    }
    
    public void writeFrame(double t) {
        int exitCount = 0;
        for (ANode n : d_sortedNodes)
            exitCount += n.getExitedVia();
        
        d_out.add(t, 4);
        // Remaining agents equal every agent ever created minus those counted as exiting through
        // any door node, including doors without snapshots.
        d_out.add(d_kb.getAllAgentsEver().size() - exitCount);
        d_out.add(exitCount);
        
        Set<ANode> metaPrinted = new HashSet<>();
        
        for (DoorUsageSnapshot us : d_sortedSnapshots) {
            // One usage value per snapshot, in the same sorted order as the header names.
            int usage = us.updateUsage();
            d_out.add(usage);
            
            if ( ! metaPrinted.contains(us.node)) {
                double fullWidth = us.node.getDoorGeom().length;
                // The boundary is the geometric length minus the queue's effective width; a 1.2 m
                // door with 0.9 m effective width gives 0.3.
                double totalBoundary = fullWidth - us.node.doorQueue.getEffWidth();
                d_out.add(fullWidth, 3);
                d_out.add(totalBoundary, 3);
                metaPrinted.add(us.node);
            }
        }
        
        if (d_kb.hasQueueingDoors()) {
            for (ANode n : d_sortedNodes)
                if (d_kb.isQueueingDoor(n))
                    d_out.add(n.getNumOccupants());                
        }
        
        d_out.nextRow();
        d_out.flush();
    }

    private static void getSnapshots(ANode node, List<DoorUsageSnapshot> snapshots) {
        DoorQueue dq = node.doorQueue;
        
        // Doors without a queue or door edges add no columns at all.
        if (dq == null || dq.getNode().getDoorEdges().isEmpty())
            return;
        
        if ( ! dq.isExitDoor()) {
            assert dq.getR1() != null && dq.getR2() != null;
            
            // For a two-sided door, the averaged normal points into the positive room, so its axis
            // label names the positive side and the negated vector names the negative side.
            Vector3d normal = getAvgPosNormalDir(node);
            String pLbl = getLabel(normal);
            normal.negate();
            String nLbl = getLabel(normal);
            
            String pName = String.format("%s %s",node.annotatedName, pLbl);
            String nName = String.format("%s %s",node.annotatedName, nLbl);
            
            String tName = node.annotatedName;
            
            snapshots.add(new DoorUsageSnapshot(node, pName, DoorDir.POSITIVE));
            snapshots.add(new DoorUsageSnapshot(node, nName, DoorDir.NEGATIVE));
            // The snapshot with a null direction carries the bare door name and stands for the
            // door as a whole.
            snapshots.add(new DoorUsageSnapshot(node, tName, null));
        }
        else {
            // An exit door gets a single snapshot, in the queue's exit direction, under the plain
            // door name.
            DoorDir dir = dq.getExitDir();
            snapshots.add(new DoorUsageSnapshot(node, node.annotatedName, dir));
        }
    }
    
    /**
     * Returns the vector that is normal to the door, and points to the positive room
     * @param door Door
     * @return Vector that is normal to the door, and points to the positive room, or the zero vector if no such vector
     * can be determined
     */
    private static Vector3d getAvgPosNormalDir(ANode door) {
        if (door.getDoorEdges().isEmpty())
            return new Vector3d();
        
        Vector3d result = new Vector3d();
        
        for (WingedEdge edge : door.getDoorEdges()) {
            Vector3d dir = Util3D.vector(edge.v1().p, edge.v2().p);
            double len = Util3D.safeNormalize(dir, 0.0);
            
            if (len == 0.0)
                continue;
            
            // Crossing +Z with the unit edge direction gives the in-plane perpendicular, which is
            // then rescaled by the edge length so longer edges weigh more; an edge from (0,0) to
            // (2,0) gives (1,0,0), then (0,1,0), then (0,2,0).
            Vector3d normal = Util3D.cross(GeomConstants.VEC3D_ZPOS, dir);
            if (Util3D.safeNormalize(normal, 0.0) == 0.0)
                continue;
            
            normal.scale(len);
            
            result.add(normal);
        }
        
        // Only the direction of the weighted sum is kept; if every edge was degenerate, the sum
        // stays zero.
        Util3D.safeNormalize(result, 0.0);
        
        //the gateway edge (the real gateway door) is the middle, and the t1 end is the
        //respective "+" direction
        WingedEdge medge = door.getDoorEdges().get(door.getDoorEdges().size() / 2);
        assert medge.t1 != null && medge.t2 != null;
        
        // The sign follows the middle door edge, the one taken as the real gateway: the result is
        // flipped unless that edge's t1 side is the door's positive side.
        if (DoorDir.get(door, medge.t1) != DoorDir.POSITIVE)
            result.negate();
        
        return result;
    }

    private static String getLabel(Vector3d dir) {        
        Vector2d vec = new Vector2d(dir.x, dir.y);
        vec.normalize();
        
        // The 2D vector is unit length, so ±0.5 splits the directions into axis sectors, with X
        // checked first; (0.6, 0.8) yields [+X] and (0.3, -0.95) yields [-Y].
        if (vec.x >= 0.5)
            return Header.XP.val.fileStr;
        else if (vec.x < -0.5)
            return Header.XN.val.fileStr;
        else if (vec.y >= 0.5)
            return Header.YP.val.fileStr;
        else
            return Header.YN.val.fileStr;
    }
}
