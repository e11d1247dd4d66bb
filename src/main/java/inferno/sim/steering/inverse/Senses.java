package inferno.sim.steering.inverse;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.util.Pair;

/** What the steering agent perceives around it: nearby agents (within its field of view) and walls. */
public class Senses {
    /** How long an agent that left the field of view is still sensed (s). */
    private static final double MEMORY_TIME = 1.0;
    /**
     * Vertical half-height of the search box, so agents more than 1.0 above or below are not
     * sensed.
     */
    private static final double HEIGHT_TOL = 1.0;

    private final OccInfo d_oi;
    private final double d_radius;
    private final List<OccAgent> d_nearOccs = new ArrayList<>();
    private final Memory d_memory;
    private Predicate<PathChange> d_wallFilter;
    private List<WingedEdge> d_walls;
    /**
     * The filter the cached d_walls was built with; it is compared by identity.
     */
    private Predicate<PathChange> d_wallsFilter;

    /** Agents recently seen; keeps agents sensed a short time after they leave the field of view. */
    public static class Memory implements Serializable {
        static final long serialVersionUID = 1L;
        /**
         * Keyed by agent identity, and maps each agent to the sim time it was last in view. The
         * owning behavior keeps one Memory across steps.
         */
        private final Map<OccAgent, Double> d_lastSeen = new IdentityHashMap<>();

        public boolean isEmpty() {
            return d_lastSeen.isEmpty();
        }
    }

    /**
     * @param facing direction the agent looks in (null: all around)
     * @param fov field of view angle (radians)
     * @param radius sensing radius
     */
    public Senses(KB kb, OccInfo oi, Vector3d facing, double fov, double radius, Predicate<OccAgent> ignore, Predicate<PathChange> wallFilter, Memory memory) {
        d_oi = oi;
        d_radius = radius;
        d_memory = memory;
        d_wallFilter = wallFilter;
        Point3d pos = oi.oa.getPos();
        double now = kb.getCurrentSimTime();
        // Widened by the agent's own enclosing radius; e.g. radius 4.5 and enclosing 0.25 give a
        // box half-width of 4.75.
        double r = radius + oi.shapeAgents.getEnclosingRadius();
        AABox box = new AABox(new Point3d(pos.x - r, pos.y - r, pos.z - HEIGHT_TOL), new Point3d(pos.x + r, pos.y + r, pos.z + HEIGHT_TOL));
        double cosHalf = Math.cos(fov / 2);
        // Expired entries go before the scan, so a remembered agent stays sensed at most
        // MEMORY_TIME after it was last in view.
        d_memory.d_lastSeen.values().removeIf(t -> t < now - MEMORY_TIME);
        for (OccAgent other : kb.findOccs(new AABoxTest(box, 0), o -> o != oi.oa && (ignore == null || !ignore.test(o)), true)) {
            Point3d p = other.getPos();
            double dx = p.x - pos.x, dy = p.y - pos.y;
            double len = Math.sqrt(dx * dx + dy * dy);
            // Checks cos(angle to facing) >= cos(fov/2) without normalising facing. For example,
            // fov = π/2 gives 0.707, so an agent at 45° is just in view. An agent at the same spot
            // always counts as in view.
            boolean inView = facing == null || fov >= 2 * Math.PI || len == 0
                    || (dx * facing.x + dy * facing.y) / len >= cosHalf * Math.hypot(facing.x, facing.y);
            if (inView) {
                d_memory.d_lastSeen.put(other, now);
                d_nearOccs.add(other);
            } else if (d_memory.d_lastSeen.containsKey(other)) {
                d_nearOccs.add(other);
            }
        }
    }

    public Memory getMemory() {
        return d_memory;
    }

    /**
     * Returns the list built in the constructor itself, not a copy.
     */
    public List<OccAgent> getNearOccs(int filterId, OccInfo oi) {
        return d_nearOccs;
    }

    private List<WingedEdge> getWalls(KB kb, Predicate<PathChange> filter) {
        // Rebuilt when the filter instance changes; an equal but distinct filter also rebuilds.
        if (d_walls == null || filter != d_wallsFilter) {
            Occupant occ = d_oi.oa.getOcc();
            List<WingedEdge> walls = new ArrayList<>();
            for (Mesh.EdgeDist ed : kb.getMesh().getCloseBoundaries(occ.tri, occ.loc, occ.curNode, d_radius + d_oi.oa.getGeometryRadius(), filter))
                walls.add(ed.edge);
            d_walls = walls;
            d_wallsFilter = filter;
        }
        return d_walls;
    }

    /** Whether walls are within the sensing radius. */
    public boolean hasNearbyHazards(KB kb, OccInfo oi) {
        return !getWalls(kb, d_wallFilter).isEmpty();
    }

    /**
     * Collects the sensed agents (and walls, if wallHits is not null) hit when moving along dir at max
     * speed, with the time of the hit, sorted by time. Other agents are assumed to keep their velocity.
     */
    public void senseNearestOccHits(KB kb, int filterId, OccInfo oi, Vector3d dir, List<Pair<OccAgent, Double>> occHits, List<Pair<WingedEdge, Double>> wallHits) {
        double v = oi.cache.maxVel;
        Point3d pos = oi.oa.getPos();
        double r1 = oi.shapeAgents.getEnclosingRadius();
        for (OccAgent other : d_nearOccs) {
            Point3d p = other.getPos();
            Vector3d ov = other.getVel();
            // Closing velocity is own motion along dir at max speed minus the other's velocity.
            double t = hitTime(p.x - pos.x, p.y - pos.y, dir.x * v - ov.x, dir.y * v - ov.y, r1 + other.getCollisionShape().getEnclosingRadius());
            if (!Double.isInfinite(t))
                occHits.add(new Pair<>(other, t));
        }
        occHits.sort((a, b) -> Double.compare(a.v2, b.v2));
        // v > 0 is needed because wall distances are divided by v to get times.
        if (wallHits != null && v > 0) {
            for (WingedEdge wall : getWalls(kb, d_wallFilter)) {
                double s = wallHitDist(pos, dir, oi.oa.getGeometryRadius(), wall);
                if (!Double.isInfinite(s))
                    wallHits.add(new Pair<>(wall, s / v));
            }
            wallHits.sort((a, b) -> Double.compare(a.v2, b.v2));
        }
    }

    /** First time at which a circle at relative position (px,py) gets within R when closing at (vx,vy); infinite if never. */
    private static double hitTime(double px, double py, double vx, double vy, double R) {
        // Solves |p − t·v| = R. For example, p=(3,0), v=(1,0), R=1 give c=8, b=3, a=1, disc=1,
        // t=2.
        double c = px * px + py * py - R * R;
        double b = px * vx + py * vy;
        if (c <= 0)
            return b > 0 ? 0 : Double.POSITIVE_INFINITY; // overlapping: a hit only when closing in
        double a = vx * vx + vy * vy;
        // a == 0 means no relative motion, and b <= 0 means the gap is not shrinking.
        if (a == 0 || b <= 0)
            return Double.POSITIVE_INFINITY;
        double disc = b * b - a * c;
        if (disc < 0)
            return Double.POSITIVE_INFINITY;
        return (b - Math.sqrt(disc)) / a;
    }

    /**
     * Time to cover dist along dir at max speed, where walls stop the direct motion and the rest is
     * made by sliding along the first wall hit (slower the more head-on the hit).
     */
    public double senseGeomTravelTime(KB kb, OccInfo oi, Vector3d dir, double dist, Predicate<PathChange> pathFilter) {
        // Floored so a zero max speed does not divide by zero.
        double v = Math.max(oi.cache.maxVel, 1e-6);
        Point3d pos = oi.oa.getPos();
        double r = oi.oa.getGeometryRadius();
        double hit = Double.POSITIVE_INFINITY;
        WingedEdge hitWall = null;
        for (WingedEdge wall : getWalls(kb, pathFilter)) {
            double s = wallHitDist(pos, dir, r, wall);
            if (s < hit) {
                hit = s;
                hitWall = wall;
            }
        }
        // Also covers the case of no walls, where hit stays infinite and hitWall null is never
        // used.
        if (hit >= dist)
            return dist / v;
        Point3d a = hitWall.p1(), b = hitWall.p2();
        double wx = b.x - a.x, wy = b.y - a.y, wl = Math.hypot(wx, wy), dl = Math.hypot(dir.x, dir.y);
        // cos is 1 when dir runs along the wall and 0 head-on; the 1e-3 floor caps the slowdown at
        // 1000×. For example, dist 5, hit 2, v 1 and cos 0.5 give 2 + 3/0.5 = 8 s.
        double cos = wl == 0 || dl == 0 ? 0 : Math.abs(wx * dir.x + wy * dir.y) / (wl * dl);
        return hit / v + (dist - hit) / (v * Math.max(cos, 1e-3));
    }

    /** Distance along dir (2D) at which a circle of radius r starting at pos touches the wall; infinite if never. */
    static double wallHitDist(Point3d pos, Vector3d dir, double r, WingedEdge wall) {
        // The segment interior is tested by perpendicular distance, and the two end points as
        // circles of radius r.
        Point3d a = wall.p1(), b = wall.p2();
        double dl = Math.hypot(dir.x, dir.y);
        if (dl == 0)
            return Double.POSITIVE_INFINITY;
        double dx = dir.x / dl, dy = dir.y / dl;
        double ex = b.x - a.x, ey = b.y - a.y, el = Math.hypot(ex, ey);
        double best = Double.POSITIVE_INFINITY;
        if (el > 0) {
            // Unit normal, flipped below to point toward pos so h0 >= 0.
            double nx = -ey / el, ny = ex / el;
            double h0 = (pos.x - a.x) * nx + (pos.y - a.y) * ny;
            if (h0 < 0) {
                h0 = -h0;
                nx = -nx;
                ny = -ny;
            }
            // rate < 0 means moving toward the wall's line.
            double rate = dx * nx + dy * ny;
            // u0 in [0,1] means pos projects onto the segment, not past its ends.
            double u0 = ((pos.x - a.x) * ex + (pos.y - a.y) * ey) / (el * el);
            if (h0 <= r && u0 >= 0 && u0 <= 1)
                return rate < 0 ? 0 : Double.POSITIVE_INFINITY; // touching: blocked only when moving into it
            if (rate < 0) {
                // Distance until the gap shrinks to r; e.g. h0=3, r=0.5 and rate=−0.5 give s=5.
                double s = (h0 - r) / -rate;
                double qx = pos.x + dx * s, qy = pos.y + dy * s;
                double u = ((qx - a.x) * ex + (qy - a.y) * ey) / (el * el);
                // A touch point outside the segment is left to the end-point test below.
                if (u >= 0 && u <= 1)
                    best = s;
            }
        }
        // Ray against a circle around each end point; dir is unit here, so the quadratic's a is 1.
        for (Point3d c : new Point3d[] { a, b }) {
            double px = c.x - pos.x, py = c.y - pos.y;
            double cc = px * px + py * py - r * r;
            double bb = px * dx + py * dy;
            // Already within r of an end point, so it is blocked only when moving toward that
            // point.
            if (cc <= 0) {
                if (bb > 0)
                    return 0;
                continue;
            }
            double disc = bb * bb - cc;
            if (bb > 0 && disc >= 0)
                best = Math.min(best, bb - Math.sqrt(disc));
        }
        return best;
    }
}
