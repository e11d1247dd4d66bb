/*
 * Keeps an agent moving with the velocity and facing it already has, so the agent drifts on
 * unchanged for as long as this behaviour is active. It has no path, planner or state of its own,
 * and the door-crossing and done hooks do nothing.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.SeekPolyline;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Predicates;

/** Keeps the current velocity and orientation (used for goals that act instantly). */
public class MaintainVel implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent occ) {
        // The seek segment runs from the position to one velocity vector ahead, so a standing
        // agent gets a segment of zero length.
        Point3d next = new Point3d(occ.getPos());
        next.add(occ.getVel());
        return new SeekCurve(new SeekPolyline(Arrays.asList(occ.getPos(), next)), Predicates.alwaysTrue());
    }

    @Override
    public Steer steer(KB kb, OccAgent occ, SeekCurve seekCurve, Predicate<OccAgent> ignore) {
        // Fresh vectors are built from the current velocity and orientation, so the Steer never
        // shares them with the agent.
        return new Steer(null, new Vector3d(occ.getVel()), new Vector3d(occ.getOcc().orient), occ.getPriority(kb), 1.0, ignore, false);
    }

    @Override
    public PathFollow getPathFollow(OccAgent occ) {
        return null;
    }

    @Override
    public void doorCrossed(double time, OccAgent occ, DoorQueue door) {
    }

    @Override
    public void done(KB kb, OccAgent occ, boolean isExit) {
    }

    @Override
    public double getTimeLimit(KB kb, OccAgent occ) {
        return occ.getOcc().collisionResponseTime;
    }
}
