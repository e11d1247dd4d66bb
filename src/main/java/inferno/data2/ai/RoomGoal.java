/*
 * Seek goal that is satisfied once the agent's current node is one of a collection of rooms. The
 * instance steers with a LocallyQuickest planner aimed at a RoomTarget over those rooms. It
 * reports a RoomSeekArea for the same rooms as both its current and its final area, and it tracks
 * progress through GoalUtil, feeding in its previous note.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.locallyquickest.IGlobalTarget;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.RoomTarget;

import java.io.Serializable;
import java.util.Collection;

/**
 * Goal which is achieved when an agent reaches one of a set of rooms.
 *
 */
public class RoomGoal implements ISeekGoal, Serializable {
    private static final long serialVersionUID = 3650842319151241671L;
    
    /**
     * Kept by reference, not copied; equality and hashing treat it as a set through GoalUtil.
     */
    private final Collection<ANode> d_rooms;
    
    public RoomGoal(Collection<ANode> rooms) {
        // Checked only when assertions are enabled.
        assert !rooms.contains(null) : "Room goal list contains null.";
        d_rooms = rooms;
    }
    
    @Override
    public int hashCode() {
        // Pairs with equals, which also goes through GoalUtil's set helpers on the same
        // collection.
        return -1883596 + GoalUtil.setHashCode(d_rooms);
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so a subclass instance can compare equal to a RoomGoal with the same
        // rooms.
        if (obj == this)
            return true;
        else if (!(obj instanceof RoomGoal))
            return false;
        final RoomGoal rg = (RoomGoal)obj;
        return GoalUtil.setsEqual(d_rooms, rg.d_rooms);
    }
    
    @Override
    public boolean isImmediate() {
        return false;
    }
    
    @Override
    public Instance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }
    
    public Collection<ANode> getRooms() {
        return d_rooms;
    }
    
    /**
     * Builds a new planner and target on each call.
     */
    public IPathPlanner getPathPlanner(KB kb, OccAgent agent) {
        final IGlobalTarget target = new RoomTarget(d_rooms);
        return new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), target);
    }
    
    public static class Instance implements Serializable, ISeekGoalInstance {
        private static final long serialVersionUID = 1L;

        private final RoomGoal d_goal;
        
        private transient IProgressNote d_progress;
        
        public Instance(RoomGoal goal) {
            d_goal = goal;
        }
        
        @Override
        public RoomGoal getGoal() {
            return d_goal;
        }
        
        @Override
        public boolean isReached(KB kb, OccAgent occ) {
            // Reached as soon as the occupant's current node is contained in the room collection.
            return d_goal.d_rooms.contains(occ.getOcc().curNode);
        }
        
        @Override
        public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {}
        
        @Override
        public ISeekArea end(KB kb, OccAgent occ) {
            return new RoomSeekArea(d_goal.d_rooms);
        }
        
        @Override
        public ISeekArea getSeekArea(KB kb, OccAgent occ) {
            return new RoomSeekArea(d_goal.d_rooms);
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ) {
            // The previous note is passed back in; because it is transient, it starts from null
            // again after deserialization.
            d_progress = GoalUtil.getSeekProgress(kb, occ, d_progress);
            return d_progress;
        }
        
        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            final IPathPlanner planner = d_goal.getPathPlanner(kb, agent);
            return SteerUtil.newSeekSteer(kb, agent, planner);
        }
        
        @Override
        public boolean canInterrupt(KB kb, OccAgent agent) {
            // Room seeking can always be interrupted.
            return true;
        }
        
    }

}
