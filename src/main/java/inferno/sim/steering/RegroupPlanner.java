package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;
import inferno.sim.path.PathGen;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.inverse.WanderRoomSafe;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * Path planner of a grouped agent: follows the base planner while its group keeps together, and
 * walks back to the member farthest behind when one falls more than a regroup distance away.
 */
public class RegroupPlanner implements IPathPlanner, Serializable {
    private static final long serialVersionUID = 1L;
    /** A member this far away (m) makes the agent go back for it. */
    private static final double REGROUP_DIST = 4.0;
    /** Regrouping ends once every member is this close (m). */
    private static final double REJOIN_DIST = 2.0;
    /** Interval at which the path to a moving member is planned again (s). */
    private static final double REPLAN_TIME = 1.0;

    private final IPathPlanner d_base;
    private OccAgent d_straggler;
    private Shortest d_regroup;
    private double d_tRegroupPath = Double.NEGATIVE_INFINITY;

    private RegroupPlanner(IPathPlanner base) {
        d_base = base;
    }

    public static RegroupPlanner createRegroupPlanner(OccAgent agent, KB kb, IPathPlanner planner) {
        return new RegroupPlanner(planner);
    }

    /** The member farthest from the agent if the group must regroup, else null. */
    private OccAgent findStraggler(OccAgent occ) {
        double limit = d_straggler != null ? REJOIN_DIST : REGROUP_DIST;
        OccAgent far = null;
        double farDist = limit;
        if (occ.getGroup().isPresent()) {
            for (OccAgent member : occ.getGroup().get().getMembers()) {
                if (member == occ || member.isDone())
                    continue;
                double d = member.getPos().distance(occ.getPos());
                if (d > farDist) {
                    farDist = d;
                    far = member;
                }
            }
        }
        return far;
    }

    @Override
    public boolean update(KB kb, OccAgent occ, boolean isDirty) {
        OccAgent straggler = findStraggler(occ);
        boolean changed = straggler != d_straggler;
        d_straggler = straggler;
        if (straggler == null) {
            d_regroup = null;
            return d_base.update(kb, occ, isDirty || changed);
        }
        if (changed || d_regroup == null) {
            d_regroup = new Shortest(new PathGen.PointGoal(new ITpSource.AgentTpSource(straggler)), false);
            return true;
        }
        return d_regroup.update(kb, occ, isDirty) || kb.getCurrentSimTime() - d_tRegroupPath >= REPLAN_TIME;
    }

    @Override
    public IPath getPath(KB kb, OccAgent occ, boolean isDirty) {
        if (d_regroup == null)
            return d_base.getPath(kb, occ, isDirty);
        d_tRegroupPath = kb.getCurrentSimTime();
        return d_regroup.getPath(kb, occ, isDirty);
    }

    @Override
    public IStatus getStatus(KB kb, OccAgent occ) {
        return d_base.getStatus(kb, occ);
    }

    @Override
    public void doorCrossed(double time, OccAgent occ, DoorQueue door) {
        d_base.doorCrossed(time, occ, door);
    }

    @Override
    public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent occ) {
        return d_regroup != null ? d_regroup.getTransientEdgeFilter(kb, occ) : d_base.getTransientEdgeFilter(kb, occ);
    }

    @Override
    public void setRoom(ANode room, OccAgent occ) {
        d_base.setRoom(room, occ);
    }

    /** Reactive seek along a regroup planner's path. */
    public static class RegroupPlannerSeek extends Seek {
        static final long serialVersionUID = 1L;

        public RegroupPlannerSeek(KB kb, OccAgent agent, RegroupPlanner planner) {
            super(kb, agent, planner, Double.NaN, null);
        }
    }

    /** Non-reactive movement along a regroup planner's path. */
    public static class RegroupPlannerMoveToGoal extends MoveToGoal {
        static final long serialVersionUID = 1L;

        public RegroupPlannerMoveToGoal(KB kb, OccAgent agent, RegroupPlanner planner) {
            super(kb, agent, planner);
        }
    }

    /** Idling in rooms for a grouped agent: getting back into the rooms keeps the group together. */
    public static class RegroupPlannerWanderRoomSafe extends WanderRoomSafe {
        static final long serialVersionUID = 1L;

        public RegroupPlannerWanderRoomSafe(OccAgent occ, KB kb, ISeekCalc wander, Collection<ANode> rooms, IPathPlanner backupPlanner) {
            super(wander, rooms, createRegroupPlanner(occ, kb, backupPlanner));
        }
    }
}
