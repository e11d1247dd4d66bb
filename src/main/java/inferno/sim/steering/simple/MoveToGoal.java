/*
 * Plans a path through a PathFollow and sends the agent straight along it, at the walking speed
 * that the crowd density in its room allows. generateSeekCurve must run first, since it plans the
 * path and builds the polyline that steer then reads for direction and length. Door crossings are
 * passed on to the planner.
 */
package inferno.sim.steering.simple;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.SeekPolyline;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Non-reactive (SFPE mode) path following: the agent walks straight along its planned path at the
 * speed its room's density allows, without steering around others (door queues meter the flow).
 */
public class MoveToGoal implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;
    private static final double LOOKAHEAD = 10;

    private final IPathPlanner d_planner;
    private final PathFollow d_follow;

    public MoveToGoal(KB kb, OccAgent agent, IPathPlanner planner) {
        d_planner = planner;
        d_follow = new PathFollow(kb, agent, planner);
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent occ) throws LostException {
        // Planning must come before getSeekPoints, which reads the path just planned; the curve
        // starts at the agent's own position.
        d_follow.planPath(kb, occ);
        List<Point3d> pts = new ArrayList<>();
        pts.add(occ.getPos());
        d_follow.getSeekPoints(kb, occ.getPos(), LOOKAHEAD, true, true, pts);
        return new SeekCurve(new SeekPolyline(pts), PathFilters.filterEdges(d_planner.getTransientEdgeFilter(kb, occ)));
    }

    @Override
    public Steer steer(KB kb, OccAgent occ, SeekCurve seekCurve, Predicate<OccAgent> ignore) {
        // Only the tangent at the curve's start sets the direction, and the length bounds the step
        // when the agent must stop.
        Vector3d dir = seekCurve.curve.getTangent(0);
        double len = seekCurve.curve.length();
        double speed = densitySpeed(kb, occ);
        IPath path = d_follow.getPath();
        // With no path or no target door the end is a point, so the step is capped to finish on
        // it: for example len 0.06 m and dt 0.1 s cap speed at 0.6 m/s even when density allows
        // 1.2.
        if (path == null || path.getTargetDoor() == null)
            speed = Math.min(speed, len / kb.getDt()); // stop on a point goal; a door (or exit) is walked through
        Vector3d vel = new Vector3d();
        vel.scale(speed, dir);
        // A zero tangent, as on a curve of zero length, would give no facing, so the current
        // orientation is kept instead.
        Vector3d orient = dir.lengthSquared() > 0 ? new Vector3d(dir) : new Vector3d(occ.getOcc().orient);
        return new Steer(null, vel, orient, occ.getPriority(kb), 1.0, ignore, false);
    }

    /** The SFPE walking speed for the density of the agent's room. */
    static double densitySpeed(KB kb, OccAgent occ) {
        ANode room = occ.getOcc().curNode;
        // Density is occupants per unit of area, for example 20 in 10 m² gives 2; a room of zero
        // area gives 0 rather than dividing by zero.
        double density = room.getArea() > 0 ? room.getCorrespondingNumOccupants() / room.getArea() : 0;
        return OccAgent.getMaxVel(kb, occ.getOcc(), density, null);
    }

    @Override
    public PathFollow getPathFollow(OccAgent occ) {
        return d_follow;
    }

    @Override
    public void doorCrossed(double time, OccAgent occ, DoorQueue door) {
        d_planner.doorCrossed(time, occ, door);
    }

    @Override
    public void done(KB kb, OccAgent occ, boolean isExit) {
    }

    @Override
    public double getTimeLimit(KB kb, OccAgent occ) {
        return occ.getOcc().collisionResponseTime;
    }
}
