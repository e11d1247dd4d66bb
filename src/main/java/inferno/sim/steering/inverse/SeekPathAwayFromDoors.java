package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.Shortest;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;

/**
 * Idles in the current room clear of its doors: if the agent stands too near a door, it walks to the
 * nearest place of the room that is clear of them (or, failing that, the place farthest from them).
 */
public class SeekPathAwayFromDoors extends ADelegateSeek {
    static final long serialVersionUID = 1L;
    /** Clearance kept from doors, beyond the agent's radius (m). */
    private static final double CLEARANCE = 1.0;

    private final boolean d_avoidAllDoors;
    private final Wander d_idle = new Wander();
    private ANode d_room;
    private Seek d_seek;
    private TriPoint d_target;

    /** @param avoidAllDoors also keep clear of doors that are closed for good (otherwise only of usable doors) */
    public SeekPathAwayFromDoors(KB kb, OccAgent occ, boolean avoidAllDoors) {
        d_avoidAllDoors = avoidAllDoors;
    }

    @Override
    protected ISeekCalc choose(KB kb, OccAgent oa) {
        ANode room = oa.getOcc().curNode;
        if (room != d_room) {
            d_room = room;
            d_seek = null;
            List<WingedEdge> doorEdges = getDoorEdges(room);
            double clear = CLEARANCE + oa.getGeometryRadius();
            if (doorDist(doorEdges, oa.getPos()) < clear) {
                d_target = findClearPoint(room, doorEdges, oa.getPos(), clear);
                if (d_target != null)
                    d_seek = new Seek(kb, oa, new Shortest(new PathGen.PointGoal(d_target), false), oa.getGeometryRadius(), null);
            }
        }
        if (d_seek != null && oa.getPos().distance(d_target.p) <= 2 * oa.getGeometryRadius())
            d_seek = null; // arrived
        return d_seek != null ? d_seek : d_idle;
    }

    private List<WingedEdge> getDoorEdges(ANode room) {
        List<WingedEdge> edges = new ArrayList<>();
        for (ANode door : room.getDoors()) {
            if (d_avoidAllDoors || !door.isPhysicallyClosed())
                edges.addAll(door.getDoorEdges());
        }
        return edges;
    }

    private static double doorDist(List<WingedEdge> edges, Point3d p) {
        double min = Double.POSITIVE_INFINITY;
        for (WingedEdge e : edges)
            min = Math.min(min, Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(e.base.n1.p, e.base.n2.p, p)));
        return min;
    }

    /** Nearest tri center (to p) that is clear of the doors, else the one farthest from them. */
    private static TriPoint findClearPoint(ANode room, List<WingedEdge> doorEdges, Point3d p, double clear) {
        Tri best = null, farthest = null;
        double bestDist = Double.POSITIVE_INFINITY, farDoor = -1;
        for (Tri t : room.getMesh()) {
            double dd = doorDist(doorEdges, t.center);
            if (dd >= clear && t.center.distance(p) < bestDist) {
                bestDist = t.center.distance(p);
                best = t;
            }
            if (dd > farDoor) {
                farDoor = dd;
                farthest = t;
            }
        }
        Tri t = best != null ? best : farthest;
        return t == null ? null : new TriPoint(t, new Point3d(t.center));
    }
}
