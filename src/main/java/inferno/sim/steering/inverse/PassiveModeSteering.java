package inferno.sim.steering.inverse;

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

/**
 * Steering of a passive agent moved by an active (assisting) agent: it keeps the offset from the
 * active agent it had when the assistance started, turned with the active agent's heading.
 */
public class PassiveModeSteering implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;

    private final OccAgent d_active;
    /** Offset from the active agent in its local frame (along, across its heading); null until set. */
    private double[] d_offset;
    private Vector3d d_vel = new Vector3d();

    public PassiveModeSteering(OccAgent activeAgent) {
        d_active = activeAgent;
    }

    /** Works out the velocity that keeps the agent at its place next to the active agent after dt. */
    public void preMove(KB kb, OccAgent agent, double dt) {
        Vector3d h = heading(d_active);
        Point3d a = d_active.getPos(), p = agent.getPos();
        if (d_offset == null) {
            double dx = p.x - a.x, dy = p.y - a.y;
            d_offset = new double[] { dx * h.x + dy * h.y, -dx * h.y + dy * h.x };
        }
        Vector3d av = d_active.getVel();
        double tx = a.x + av.x * dt + d_offset[0] * h.x - d_offset[1] * h.y;
        double ty = a.y + av.y * dt + d_offset[0] * h.y + d_offset[1] * h.x;
        d_vel = dt > 0 ? new Vector3d((tx - p.x) / dt, (ty - p.y) / dt, 0) : new Vector3d(av);
    }

    private static Vector3d heading(OccAgent oa) {
        Vector3d h = new Vector3d(oa.getOcc().orient);
        h.z = 0;
        if (h.lengthSquared() == 0)
            h.x = 1;
        h.normalize();
        return h;
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent occ) {
        return new SeekCurve(new SeekPolyline(Arrays.asList(occ.getPos(), d_active.getPos())), Predicates.alwaysTrue());
    }

    @Override
    public Steer steer(KB kb, OccAgent occ, SeekCurve seekCurve, Predicate<OccAgent> ignore) {
        // the assistant and the agent move as one: never collide with each other
        Predicate<OccAgent> filter = ignore == null ? o -> o == d_active : ignore.or(o -> o == d_active);
        return new Steer(null, new Vector3d(d_vel), heading(d_active), d_active.getPriority(kb), 1.0, filter, false);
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
