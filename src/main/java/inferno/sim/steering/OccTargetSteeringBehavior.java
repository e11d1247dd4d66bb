/*
 * Chooses an occupant target for an agent, reserves it, and hands steering to an inner behavior
 * that fits one of three states. generateSeekCurve drives everything: it runs choose whenever no
 * target is held or the reservation has lapsed, then builds a wander steer if nothing was
 * reserved, the target area's idle steer once the agent stands inside it, or a shortest-path seek
 * to the target's location otherwise. A new inner steer is built only when the state changes or
 * choose resets it.
 */
package inferno.sim.steering;

import inferno.data2.OccTarget;
import inferno.data2.ai.OccTargetGoal;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.inverse.Wander;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import thunderheadeng.util.Pair;

/**
 * Picks an occupant target that no other agent has reserved (by the goal's priority and distance
 * preferences), reserves it, walks to it and idles there. Picks again if the target is taken.
 */
public class OccTargetSteeringBehavior implements ISteeringBehavior, Serializable {
    private static final long serialVersionUID = 1L;
    private static final long SEED = 0x0cc7a49e7L;

    public enum State { NO_TARGET, SEEKING, IDLING }

    private final OccTargetGoal.DistancePref d_distPref;
    private final OccTargetGoal.PriorityPref d_priorityPref;
    private final List<OccTarget> d_targets;
    private OccTarget d_target;
    private ISteeringBehavior d_steer;
    /**
     * Records which kind of steer d_steer holds, so generateSeekCurve can tell when to replace it.
     */
    private State d_state = State.NO_TARGET;

    public OccTargetSteeringBehavior(KB kb, OccAgent agent, OccTargetGoal.DistancePref distPref, OccTargetGoal.PriorityPref priorityPref, List<OccTarget> targets) {
        d_distPref = distPref;
        d_priorityPref = priorityPref;
        d_targets = targets;
    }

    public State getState() {
        return d_state;
    }

    public OccTarget getCurrentTarget() {
        return d_target;
    }

    /**
     * Orders candidates in two passes: first randomly or nearest first by squared distance, then
     * by a stable priority sort. With LOWER, two priority-1 targets at 9 m and 3 m come out as 3 m
     * then 9 m, both ahead of any priority-2 target.
     */
    private void choose(KB kb, OccAgent occ) {
        List<OccTarget> free = new ArrayList<>();
        for (OccTarget t : d_targets) {
            if (t.isAvailable(occ))
                free.add(t);
        }
        if (d_distPref == OccTargetGoal.DistancePref.RANDOM)
            Collections.shuffle(free, new Random(kb.getTimeBasedRandom(occ.getOcc(), SEED).nextLong()));
        else
            free.sort(Comparator.comparingDouble(t -> t.location.p.distanceSquared(occ.getPos())));
        if (d_priorityPref == OccTargetGoal.PriorityPref.LOWER)
            free.sort(Comparator.comparingDouble(t -> t.priority)); // stable: keeps the distance order within a priority
        else if (d_priorityPref == OccTargetGoal.PriorityPref.HIGHER)
            free.sort(Comparator.comparingDouble(t -> -t.priority));
        // Cleared first, so if no candidate can be reserved, no stale target is left behind.
        d_target = null;
        for (OccTarget t : free) {
            if (kb.getOccTargets().reserve(kb, occ, t)) {
                d_target = t;
                occ.getOcc().mostRecentOccTarget = t;
                break;
            }
        }
        // Dropping the steer and state forces generateSeekCurve to build a fresh steer for the new
        // target. When nothing was found and the agent is already wandering, its running wander
        // steer is kept.
        if (d_target != null || d_state != State.NO_TARGET) {
            d_steer = null;
            d_state = State.NO_TARGET;
        }
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent occ) throws LostException {
        // This runs on every call while no target is held, so the agent keeps retrying the
        // reservation until a target frees up.
        if (d_target == null || !d_target.isReserved(occ))
            choose(kb, occ);
        if (d_target == null) {
            if (d_state != State.NO_TARGET || d_steer == null)
                d_steer = SteerUtil.newIdleSteer(kb, occ, Wander::new, () -> new Pair<>(occ.getLoc(), null));
            d_state = State.NO_TARGET;
        } else if (d_target.asSeekArea().contains(kb, occ.getLoc())) {
            if (d_state != State.IDLING)
                d_steer = d_target.asSeekArea().getIdleSteer(kb, occ);
            d_state = State.IDLING;
        } else if (d_state != State.SEEKING) {
            d_steer = SteerUtil.newSeekSteer(kb, occ, new Shortest(new PathGen.PointGoal(d_target.location), false));
            d_state = State.SEEKING;
        }
        return d_steer.generateSeekCurve(kb, occ);
    }

    @Override
    public Steer steer(KB kb, OccAgent occ, SeekCurve seekCurve, Predicate<OccAgent> ignore) {
        // d_steer stays null until generateSeekCurve has run once, so this call must follow it.
        return d_steer.steer(kb, occ, seekCurve, ignore);
    }

    @Override
    public PathFollow getPathFollow(OccAgent occ) {
        return d_steer != null ? d_steer.getPathFollow(occ) : null;
    }

    @Override
    public void doorCrossed(double time, OccAgent occ, DoorQueue door) {
        if (d_steer != null)
            d_steer.doorCrossed(time, occ, door);
    }

    @Override
    public void done(KB kb, OccAgent occ, boolean isExit) {
        if (d_steer != null)
            d_steer.done(kb, occ, isExit);
    }

    @Override
    public double getTimeLimit(KB kb, OccAgent occ) {
        // Without an inner steer, the occupant's collision response time serves as the limit.
        return d_steer != null ? d_steer.getTimeLimit(kb, occ) : occ.getOcc().collisionResponseTime;
    }
}
