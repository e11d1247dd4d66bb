package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.SeekPolyline;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Predicates;

/** Moves straight to a point, slowing down so as to stop on it, then faces the given orientation. */
public class Arrive implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;
    /** Distance at which the point counts as reached (m). */
    private static final double ARRIVED = 1e-3;

    private final ITpSource d_target;
    private final Vector3d d_orient;

    /** @param orient orientation at the point, or null to keep the one of arrival */
    public Arrive(ITpSource target, Vector3d orient) {
        d_target = target;
        d_orient = orient;
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent occ) {
        return new SeekCurve(new SeekPolyline(Arrays.asList(occ.getPos(), d_target.getTriPoint().p)), Predicates.alwaysTrue());
    }

    @Override
    public Steer steer(KB kb, OccAgent occ, SeekCurve seekCurve, Predicate<OccAgent> ignore) {
        Point3d pos = occ.getPos(), dest = d_target.getTriPoint().p;
        Vector3d dir = new Vector3d(dest.x - pos.x, dest.y - pos.y, dest.z - pos.z);
        double dist = dir.length();
        Vector3d vel = new Vector3d();
        Vector3d orient;
        if (dist > ARRIVED) {
            dir.scale(1 / dist);
            double a = occ.getMaxStopAccel(kb), dt = kb.getDt();
            // fastest speed from which a stop within dist is still possible after one step
            double stopSpeed = Double.isInfinite(a) ? dist / dt : a * (-dt + Math.sqrt(dt * dt + 2 * dist / a));
            double speed = Math.min(Math.min(MoveToGoal.densitySpeed(kb, occ), stopSpeed), dist / dt);
            vel.scale(speed, dir);
            orient = new Vector3d(dir.x, dir.y, 0);
        } else {
            orient = d_orient != null ? new Vector3d(d_orient) : new Vector3d(occ.getOcc().orient);
        }
        if (orient.lengthSquared() == 0)
            orient.set(occ.getOcc().orient);
        return new Steer(null, vel, orient, occ.getPriority(kb), 1.0, ignore, false);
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
