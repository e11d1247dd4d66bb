/*
 * Holds an agent still: each step it gets zero velocity and keeps its facing. It keeps no state,
 * so one shared instance serves every agent, and deserialization resolves back to that same
 * instance.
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

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Predicates;

/** Waits where it is: no motion, orientation kept. Stateless, so shared. */
public class WaitInPlace implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;
    public static final WaitInPlace INSTANCE = new WaitInPlace();

    private WaitInPlace() {
    }

    /**
     * Without this, each deserialized copy would be a new object, and code comparing with INSTANCE
     * by identity would no longer match it.
     */
    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent occ) {
        // Gives a polyline of two equal points, a curve of zero length at the agent's position, so
        // nothing ahead is sought.
        return new SeekCurve(new SeekPolyline(Arrays.asList(occ.getPos(), occ.getPos())), Predicates.alwaysTrue());
    }

    @Override
    public Steer steer(KB kb, OccAgent occ, SeekCurve seekCurve, Predicate<OccAgent> ignore) {
        // The zero velocity and the copied orientation are built fresh for each call, so the Steer
        // shares no vector with the agent.
        return new Steer(null, new Vector3d(), new Vector3d(occ.getOcc().orient), occ.getPriority(kb), 1.0, ignore, false);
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
