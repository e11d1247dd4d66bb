package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.Shortest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point3d;

/**
 * Spreads agents over rooms: walks to a random point of a room that still has space and idles there;
 * when repeating, picks a new point after idling a while.
 */
public class WanderRoom extends ADelegateSeek {
    static final long serialVersionUID = 1L;
    /** Time idled at a point before moving on when repeating (s). */
    private static final double IDLE_TIME = 10;
    private static final long SEED = 0x57a4d3e1L;

    private final Collection<ANode> d_rooms;
    private final boolean d_repeat;
    private final Wander d_idle = new Wander();
    private Seek d_seek;
    private TriPoint d_target;
    private double d_tArrived = Double.NaN;
    private int d_picks;

    public WanderRoom(KB kb, OccAgent occ, Collection<ANode> rooms, boolean repeat) {
        d_rooms = rooms;
        d_repeat = repeat;
    }

    @Override
    protected ISeekCalc choose(KB kb, OccAgent oa) {
        double now = kb.getCurrentSimTime();
        if (d_target == null || (d_repeat && !Double.isNaN(d_tArrived) && now - d_tArrived >= IDLE_TIME)) {
            d_target = pickPoint(kb, oa);
            d_tArrived = Double.NaN;
            d_seek = d_target == null ? null
                    : new Seek(kb, oa, new Shortest(new PathGen.PointGoal(d_target), false), oa.getGeometryRadius(), null);
        }
        if (d_seek == null)
            return d_idle;
        if (Double.isNaN(d_tArrived) && oa.getPos().distance(d_target.p) <= 2 * oa.getGeometryRadius())
            d_tArrived = now;
        return Double.isNaN(d_tArrived) ? d_seek : d_idle;
    }

    /** A random point, uniform over the area of the rooms that are not full (all rooms if all are full). */
    private TriPoint pickPoint(KB kb, OccAgent oa) {
        List<Tri> tris = new ArrayList<>();
        for (ANode room : d_rooms) {
            if (room.getCorrespondingNumOccupants() < room.getMaxOccupants())
                tris.addAll(room.getMesh());
        }
        if (tris.isEmpty()) {
            for (ANode room : d_rooms)
                tris.addAll(room.getMesh());
        }
        if (tris.isEmpty())
            return null;
        Random rand = kb.getTimeBasedRandom(oa.getOcc(), SEED + d_picks++);
        double total = 0;
        for (Tri t : tris)
            total += t.getArea();
        double pick = rand.nextDouble() * total;
        Tri tri = tris.get(tris.size() - 1);
        for (Tri t : tris) {
            pick -= t.getArea();
            if (pick <= 0) {
                tri = t;
                break;
            }
        }
        double u = rand.nextDouble(), v = rand.nextDouble();
        if (u + v > 1) {
            u = 1 - u;
            v = 1 - v;
        }
        Point3d a = tri.v[0].p, b = tri.v[1].p, c = tri.v[2].p;
        Point3d p = new Point3d(a.x + u * (b.x - a.x) + v * (c.x - a.x), a.y + u * (b.y - a.y) + v * (c.y - a.y), a.z + u * (b.z - a.z) + v * (c.z - a.z));
        return new TriPoint(tri, p);
    }
}
