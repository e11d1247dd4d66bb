/*
 * Immutable steering result: a goal velocity plus either a goal orientation or a turn velocity,
 * with priority, squeeze factor, occupants to avoid, a collision filter, a callback run afterwards
 * and an opaque meta object. The two public constructors choose between orientation mode and
 * turn-velocity mode, and both install the shared no-op callback. The apply methods build a
 * modified copy rather than changing the instance.
 */
package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * Holds values output from an operator that helps an occupant to figure out the best velocity for each server tick. It
 * essentially represents a goal velocity which may help the agent to avoid other objects, meet time constraints, follow
 * a path, etc, etc.
 */
public class Steer implements Serializable
{

    static final long serialVersionUID = 1L;

    /**
     * Default postOp for both public constructors; NoOp implements Serializable so a Steer holding
     * it can still be serialized.
     */
    public static final BiConsumer<KB, OccAgent> NOOP = new NoOp();
    
    public final Vector3d vel; //goal velocity

    /**
     * Null when built with the turn-velocity constructor.
     */
    public final Vector3d goalOrient;
    public final double turnVel; //NaN when a goal orientation is given

    public final double priority;

    public final double squeezeFactor;

    public final OccAgent[] avoidOccs;
    public final Predicate<OccAgent> collisionFilter;

    public final BiConsumer<KB, OccAgent> postOp;

    public final Object meta;

    public final boolean tightGeometry;

    public Steer(Object metaObj, Vector3d avoidVel, Vector3d goalOrient, double priority, double squeezeFactor,
                 Predicate<OccAgent> collisionFilter, boolean tightGeometry, OccAgent... avoidOccs)
    {
        // Orientation mode: turnVel is set to NaN so readers can tell which of goalOrient or
        // turnVel applies.
        this(metaObj, avoidVel, goalOrient, Double.NaN, priority, squeezeFactor, collisionFilter, tightGeometry, NOOP, avoidOccs);
    }

    public Steer(Object metaObj, Vector3d goalVel, double turnVel, double priority, double squeezeFactor,
                 Predicate<OccAgent> collisionFilter, boolean tightGeometry, OccAgent... avoidOccs)
    {
        this(metaObj, goalVel, null, turnVel, priority, squeezeFactor, collisionFilter, tightGeometry, NOOP, avoidOccs);
    }

    /**
     * References are stored as given, so the vectors and the avoidOccs array are shared with the
     * caller, and later changes by the caller show through this Steer.
     */
    private Steer(Object metaObj, Vector3d goalVel, Vector3d goalOrient, double turnVel, double priority, double squeezeFactor,
                  Predicate<OccAgent> collisionFilter, boolean tightGeometry, BiConsumer<KB, OccAgent> postOp, OccAgent... avoidOccs)
    {
        this.vel = goalVel;

        this.goalOrient = goalOrient;
        this.turnVel = turnVel;

        this.priority = priority;

        this.squeezeFactor = squeezeFactor;

        this.avoidOccs = avoidOccs;
        this.collisionFilter = collisionFilter;

        this.postOp = postOp;

        this.meta = metaObj;

        this.tightGeometry = tightGeometry;
    }   

    public Steer applyPostOp(BiConsumer<KB, OccAgent> op)
    {
        // Copies every field except postOp into a new Steer, leaving this one unchanged.
        return new Steer(meta, vel, goalOrient, turnVel, priority, squeezeFactor, collisionFilter, tightGeometry, op, avoidOccs);
    }
    
    public Steer applyAvoidOccs(OccAgent... avoidOccs)
    {
        // Replaces only avoidOccs; calling with no arguments yields an empty array.
        return new Steer(meta, vel, goalOrient, turnVel, priority, squeezeFactor, collisionFilter, tightGeometry, postOp, avoidOccs);
    }

    
    private static final class NoOp implements BiConsumer<KB, OccAgent>, Serializable
    {
        static final long serialVersionUID = 1L;

        @Override
        public void accept(KB t, OccAgent u)
        {

        }
    };
    
}
