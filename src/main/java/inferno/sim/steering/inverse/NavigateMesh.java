/*
 * Chooses one step of motion for an agent by pricing sampled directions. steer asks the wrapped
 * seek for its info, weights, separation and candidate directions, builds the senses and, when
 * hazards are near, obstacle avoidance, then sums for each allowed direction the weighted costs of
 * seeking, separation, obstacles and occupant collisions. The direction with the lowest total
 * wins, and it is moved along at the lowest speed cap among those parts. d_memory is one instance
 * handed to every step's Senses and to the returned meta; the remaining methods forward to the
 * seek.
 */
package inferno.sim.steering.inverse;

import inferno.data2.Mesh;
import inferno.data2.NavigateMeshData;
import inferno.data2.Occupant;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.WallSlider;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;

/**
 * Inverse steering: samples candidate directions (and standing still), prices each by how well it
 * seeks, keeps the agent's separation, keeps off walls and avoids other agents, and moves along the
 * cheapest at the highest speed every cost allows.
 */
public class NavigateMesh implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;
    /**
     * Squeeze factor given to OccInfo at the start of every steer.
     */
    private static final double DEF_SQUEEZE = 1.0;

    private final ISeekCalc d_seek;
    /**
     * Kept across steps: the same instance goes to each step's Senses and into each Steer's meta.
     */
    private final Senses.Memory d_memory = new Senses.Memory();

    public NavigateMesh(ISeekCalc seek) {
        d_seek = seek;
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent occ) throws LostException {
        return d_seek.generateSeekCurve(kb, occ);
    }

    @Override
    public Steer steer(KB kb, OccAgent occ, SeekCurve seekCurve, Predicate<OccAgent> ignore) {
        OccInfo oi = new OccInfo(kb, occ, DEF_SQUEEZE);
        // Runs before the other seek queries of this step, once per steer, with the current curve.
        d_seek.init(kb, oi, seekCurve.curve);
        SeekInfo seekInfo = d_seek.getSeekInfo(kb, oi, seekCurve);
        boolean social = occ.isSocialDistancingEnabled();
        BehaviorWeights weights = d_seek.getWeights(kb, oi, social);
        double timeLimit = getTimeLimit(kb, occ);

        // Senses face the seek direction, or the current orientation when the seek gives none.
        Vector3d facing = seekInfo.seekDir != null ? seekInfo.seekDir : occ.getOcc().orient;
        IdleSeparation sep = d_seek.getSeparation(kb, oi);
        // Radius covers the obstacle and separation needs and the distance run at top speed within
        // the time limit, e.g. 1.3 m/s and 2 s give at least 2.6 m.
        double sensingRadius = Math.max(Math.max(AvoidObstacles.getSensingRadius(kb, oi), sep.getSensingRadius(kb, oi)), oi.cache.maxVel * timeLimit);
        Senses senses = new Senses(kb, oi, facing, d_seek.getSensingFOV(kb, oi), sensingRadius, ignore, seekInfo.transientPathFilter, d_memory);
        sep.init(kb, getWallSlider(kb, oi, seekInfo), oi, seekInfo, senses);
        // Without nearby hazards, no avoidance is built and every direction gets obstacle cost 0
        // at max speed.
        AvoidObstacles obstacles = senses.hasNearbyHazards(kb, oi) ? new AvoidObstacles(kb, oi, senses, seekInfo) : null;

        int options = social ? 4 : 0;
        Vector3d[] dirs = d_seek.getSeekDirs(kb, oi, seekInfo, sep, options);
        Vector3d preferred = null;
        // Null entries stand for standing still, so the first non-null entry is taken as the
        // preferred direction.
        for (Vector3d d : dirs) {
            if (d != null) {
                preferred = d; // the first sampled direction is the seek direction itself
                break;
            }
        }
        Vector3d baseDir = seekInfo.seekDir;
        Vector3d bestDir = null;
        double bestCost = Double.POSITIVE_INFINITY, bestSpeed = 0;
        // Agents reported by the separation cost, once each in the order found; they become the
        // Steer's avoid list and the debug high-cost occupants.
        Set<OccAgent> avoid = new LinkedHashSet<>();
        List<Pair<OccAgent, Double>> hits = new ArrayList<>();
        // while debugging, the costs of each direction (for the debug window's navigation table)
        NavigateMeshData dbg = kb.isDebugging() ? new NavigateMeshData() : null;
        for (Vector3d dir : dirs) {
            if (!d_seek.isDirectionAllowed(kb, occ, baseDir, dir))
                continue;
            double[] seek = d_seek.getCost(kb, oi, senses, seekInfo, preferred, dir);
            double[] sc = sep.getCost(kb, oi, senses, seekInfo, dir, avoid::add);
            if (dir != null && sc[1] <= 0 && movesAwayFrom(occ, dir, sep.getInfluencingOccs()))
                sc[1] = oi.cache.maxVel; // a wall turned the separation aside: stepping away from those we separate from is still fine
            double[] oc = obstacles != null ? obstacles.getCost(kb, oi, senses, seekInfo, sep.isSeparating(), dir, dir == preferred) : new double[] { 0, oi.cache.maxVel };
            double occCost = 0, occSpeed = oi.cache.maxVel;
            if (dir != null) {
                hits.clear();
                // Looks ahead only as far as the time limit: with a 2 s limit and a first hit at
                // 0.5 s, the cost is 0.75 and speed is capped so the agent stops within 0.5 s of
                // top-speed travel.
                senses.senseNearestOccHits(kb, IdleSeparation.FILTERID, oi, dir, hits, null);
                if (!hits.isEmpty() && hits.get(0).v2 < timeLimit) {
                    double tHit = hits.get(0).v2;
                    occCost = InvSteerUtil.clampCost(1 - tHit / timeLimit);
                    occSpeed = InvSteerUtil.getMaxVelToStop(kb, oi, tHit * oi.cache.maxVel);
                }
            }
            double cost = weights.seek * seek[0] + weights.separation * sc[0] + weights.avoidObstacles * oc[0] + weights.avoidOccs * occCost;
            // Standing has speed 0; moving takes the tightest of the four caps.
            double speed = dir == null ? 0 : Math.min(Math.min(seek[1], sc[1]), Math.min(oc[1], occSpeed));
            if (dir != null && speed <= 0)
                cost += weights.seek; // a direction that cannot be moved in is no better than standing
            if (dbg != null && dir != null) {
                dbg.addDir(new Vector3d(dir));
                dbg.addData(NavigateMeshData.Behavior.SEEK, weights.seek * seek[0], seek[1]);
                dbg.addData(NavigateMeshData.Behavior.SEP, weights.separation * sc[0], sc[1]);
                dbg.addData(NavigateMeshData.Behavior.AVOIDOBSTACLES, weights.avoidObstacles * oc[0], oc[1]);
                dbg.addData(NavigateMeshData.Behavior.AVOIDOCCS, weights.avoidOccs * occCost, occSpeed);
            }
            // A later direction must beat the best by more than 1e-9, so among equal costs the
            // earliest sampled one is kept.
            if (cost < bestCost - 1e-9 || (bestDir == null && speed > 0 && cost <= bestCost + 1e-9)) { // a tie with standing goes to moving
                bestCost = cost;
                bestDir = dir;
                bestSpeed = speed;
                if (dbg != null)
                    dbg.setBestDirIndex(dir != null ? dbg.getData().size() - 1 : -1);
            }
        }
        if (dbg != null) {
            dbg.setHighCostOccs(new ArrayList<>(avoid));
            kb.getProps().setDbg(occ.getOcc(), "NAVMESH_DIR", dbg);
        }

        Vector3d vel = new Vector3d();
        Vector3d orient;
        // Zero velocity unless a moving direction won; otherwise the idle orientation applies when
        // not seeking, then the seek direction, then the current orientation.
        if (bestDir != null && bestSpeed > 0) {
            vel.scale(bestSpeed, bestDir);
            orient = new Vector3d(bestDir);
        } else {
            Vector3d idle = d_seek.getIdleOrient(kb, occ);
            orient = idle != null && !seekInfo.seeking ? idle : (seekInfo.seekDir != null ? new Vector3d(seekInfo.seekDir) : new Vector3d(occ.getOcc().orient));
        }
        // Orientation stays horizontal; a vertical vector would leave zero length, so the current
        // orientation is used instead.
        orient.z = 0;
        if (orient.lengthSquared() == 0)
            orient.set(occ.getOcc().orient);
        InvSteerMeta meta = new InvSteerMeta(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Predicates.alwaysFalse(), d_memory,
                new InvSteerMeta.Memento(sep.isSeparating()), false, Double.NaN, false);
        return new Steer(meta, vel, orient, oi.priority, oi.squeezeFactor, ignore, false, avoid.toArray(new OccAgent[0]));
    }

    /**
     * True only if every other agent lies strictly behind dir in the horizontal plane (negative
     * dot product of offset and dir); an empty list gives true.
     */
    private static boolean movesAwayFrom(OccAgent occ, Vector3d dir, List<OccAgent> others) {
        for (OccAgent o : others)
            if ((o.getPos().x - occ.getPos().x) * dir.x + (o.getPos().y - occ.getPos().y) * dir.y >= 0)
                return false;
        return true;
    }

    /** Slides motion along the walls the agent touches. */
    public static WallSlider getWallSlider(KB kb, OccInfo oi, SeekInfo seekInfo) {
        Occupant occ = oi.oa.getOcc();
        // Touching walls are those within the body radius plus 1 mm; the distance is checked again
        // here against the squared radius.
        double r = oi.oa.getGeometryRadius() + 1e-3;
        List<WingedEdge> walls = new ArrayList<>();
        for (Mesh.EdgeDist ed : kb.getMesh().getCloseBoundaries(occ.tri, occ.loc, occ.curNode, r, seekInfo.transientPathFilter)) {
            if (ed.distSq <= r * r)
                walls.add(ed.edge);
        }
        return new WallSlider(occ.loc, seekInfo.transientPathFilter, walls);
    }

    @Override
    public PathFollow getPathFollow(OccAgent occ) {
        return d_seek.getPathFollow(occ);
    }

    @Override
    public void doorCrossed(double time, OccAgent occ, DoorQueue door) {
        d_seek.doorCrossed(time, occ, door);
    }

    @Override
    public void done(KB kb, OccAgent occ, boolean isExit) {
        d_seek.done(kb, occ, isExit);
    }

    @Override
    public double getTimeLimit(KB kb, OccAgent occ) {
        // This response time is the look-ahead for occupant collision costs and part of the
        // sensing radius.
        return occ.getOcc().collisionResponseTime;
    }
}
