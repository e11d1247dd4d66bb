/*
 * Each step turns a seek direction into a new velocity by adding a goal force to avoidance forces
 * based on time to collision, then integrating that sum. steer builds per-step occupant info and
 * asks the wrapped seek for a direction and a preferred speed. It then senses nearby occupants and
 * adds a push for each one on a collision course. Finally it caps the force and the speed and
 * slides the result along walls. The sensing memory is the only state kept between steps, and the
 * path, door and finish calls pass straight to the wrapped seek.
 */
package inferno.sim.steering.powerlaw;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.OccInfo;
import inferno.sim.steering.inverse.SeekInfo;
import inferno.sim.steering.inverse.Senses;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Steering with the power-law model of anticipatory collision avoidance (Karamouzas, Skinner and Guy,
 * 2014): a goal force relaxes the velocity to the seek velocity, and each neighbour pushes with an
 * energy k*exp(-tau/tau0)/tau^2 of the time to collision tau. Walls are slid along.
 */
public class PowerLawNavigateMesh implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;
    /**
     * Scale of the collision energy, multiplying every avoidance force.
     */
    private static final double K = 1.5;
    /**
     * Power of tau in the energy, so the push grows steeply as contact nears.
     */
    private static final double M = 2.0;
    /**
     * Time horizon (s): it damps the energy exponentially, sets the sense radius and, doubled, is
     * the largest tau that still pushes.
     */
    private static final double TAU0 = 3.0;
    /** Relaxation time of the goal force (s). */
    private static final double XI = 0.5;
    /**
     * Bounds the velocity change in one step to MAX_FORCE times dt before the speed clamp.
     */
    private static final double MAX_FORCE = 20;

    private final ISeekCalc d_seek;
    /**
     * Kept across steps and handed to each Senses built in steer.
     */
    private final Senses.Memory d_memory = new Senses.Memory();

    public PowerLawNavigateMesh(ISeekCalc seek) {
        d_seek = seek;
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent occ) throws LostException {
        return d_seek.generateSeekCurve(kb, occ);
    }

    @Override
    public Steer steer(KB kb, OccAgent occ, SeekCurve seekCurve, Predicate<OccAgent> ignore) {
        OccInfo oi = new OccInfo(kb, occ, 1.0);
        d_seek.init(kb, oi, seekCurve.curve);
        SeekInfo si = d_seek.getSeekInfo(kb, oi, seekCurve);
        Vector3d vel = occ.getVel();
        Vector3d force = new Vector3d();
        if (si.seekDir != null && si.seeking) {
            double prefSpeed = d_seek.getCost(kb, oi, null, si, si.seekDir, si.seekDir)[1];
            force.scaleAdd(prefSpeed, si.seekDir, force);
        }
        // With no active seek the force only brakes: moving at 1 m/s it is 2 m/s² against the
        // motion, and at rest it is zero.
        force.sub(vel);
        force.scale(1 / XI);
        force.z = 0;

        // A top speed of 2 m/s gives min(6, 5) = 5 m plus the agent's own radius.
        double radius = Math.min(oi.cache.maxVel * TAU0, 5.0) + oi.shapeAgents.getEnclosingRadius();
        Senses senses = new Senses(kb, oi, null, 2 * Math.PI, radius, ignore, si.transientPathFilter, d_memory);
        Point3d pos = occ.getPos();
        double ri = oi.shapeAgents.getEnclosingRadius();
        for (OccAgent other : senses.getNearOccs(0, oi)) {
            Point3d pj = other.getPos();
            Vector3d vj = other.getVel();
            double xx = pos.x - pj.x, xy = pos.y - pj.y;
            double vx = vel.x - vj.x, vy = vel.y - vj.y;
            double r = ri + other.getCollisionShape().getEnclosingRadius();
            double c = xx * xx + xy * xy - r * r;
            if (c < 0)
                r = Math.sqrt(xx * xx + xy * xy) * 0.99; // already overlapping: use the current distance
            // With r at 0.99 of the distance, c is about 2% of the squared distance, so a pair
            // still approaching gets a tiny tau and a strong push.
            c = xx * xx + xy * xy - r * r;
            // tau solves a*tau^2 + 2*b*tau + c = 0, the time at which the relative motion brings
            // the centres to distance r.
            double a = vx * vx + vy * vy, b = xx * vx + xy * vy;
            double discr = b * b - a * c;
            // Skips pairs with no relative motion, or whose paths never come within r.
            if (a < 1e-9 || discr <= 0)
                continue;
            discr = Math.sqrt(discr);
            // The smaller root is the first contact.
            double tau = (-b - discr) / a;
            // A non-positive tau means the pair is moving apart; beyond 6 s no push is added.
            if (tau <= 0 || tau > 2 * TAU0)
                continue;
            // Magnitude from the energy's change with tau; the terms below give its direction from
            // relative position and velocity.
            double mag = -K * Math.exp(-tau / TAU0) / (a * Math.pow(tau, M)) * (M / tau + 1 / TAU0);
            force.x += mag * (vx - (a * xx - b * vx) / discr);
            force.y += mag * (vy - (a * xy - b * vy) / discr);
        }
        double fl = force.length();
        if (fl > MAX_FORCE)
            force.scale(MAX_FORCE / fl);

        Vector3d newVel = new Vector3d(vel);
        newVel.scaleAdd(kb.getDt(), force, newVel);
        newVel.z = 0;
        double speed = newVel.length();
        // Clamped before the wall slide, so the slide receives a speed within limits.
        if (speed > oi.cache.maxVel)
            newVel.scale(oi.cache.maxVel / speed);
        newVel = NavigateMesh.getWallSlider(kb, oi, si).slide(newVel, false);
        // The previous heading is kept while the squared speed is at most 1e-6, that is at most 1
        // mm/s.
        Vector3d orient = newVel.lengthSquared() > 1e-6 ? new Vector3d(newVel.x, newVel.y, 0) : new Vector3d(occ.getOcc().orient);
        return new Steer(null, newVel, orient, oi.priority, oi.squeezeFactor, ignore, false);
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
        // Same 3 s horizon as the avoidance.
        return TAU0;
    }
}
