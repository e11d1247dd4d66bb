package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * A WaitUntilInsideGoal waits until the agent steps inside one of the nodes
 * specified by the goal.
 * 
 * A WaitUntilInsideGoal is treated as a different sort of goal from most goals
 * in that it is not considered finished when the agent first reaches a finish
 * node, but rather the agent stays in the finish node as a nonmoving, 
 * nonfinished goal until the simulator runs out of events.  This is to ameliorate
 * occasional interference between other agents OCCUPYING your finish node and
 * agents without this goal being superficially finished.
 * 
 */
public class WaitUntilInsideGoal implements IIdleGoal, Serializable {
    static final long serialVersionUID = 1L;
    
    private final Collection<ANode> d_goals;
    
    public WaitUntilInsideGoal(Collection<ANode> goals) {
        d_goals = goals;
    }

    @Override
    public int hashCode() {
        return 2245153 + GoalUtil.setHashCode(d_goals);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof WaitUntilInsideGoal 
                && GoalUtil.setsEqual(d_goals, ((WaitUntilInsideGoal)obj).d_goals);
    }

    @Override
    public boolean isImmediate() {
        return false;
    }
    
    public Collection<ANode> getGoals() {
        return d_goals;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }
    
    public static class Instance implements IIdleGoalInstance {
        static final long serialVersionUID = 1L;
        
        private WaitUntilInsideGoal waitUntilInsideGoal;
        private ANode d_reachedNode;
        
        public Instance(WaitUntilInsideGoal waitUntilInsideGoal) {
            this.waitUntilInsideGoal = waitUntilInsideGoal;
        }

        @Override
        public IIdleGoal getGoal() {
            return waitUntilInsideGoal;
        }

        @Override
        public boolean canInterrupt(KB kb, OccAgent agent) {
            return false; // this doesn't actually make sense, but we have to return something.
        }
        
        @Override
        public ISeekArea update(KB kb, OccAgent agent) {
            if (waitUntilInsideGoal.d_goals.contains(agent.getOcc().curNode)) {
                d_reachedNode = agent.getOcc().curNode;
            }
            return null;
        }
        
        @Override
        public ISeekArea getSeekArea(KB kb, OccAgent occ) {
            if (d_reachedNode != null) return new RoomSeekArea(Collections.singleton(d_reachedNode));
            return null;
        }
        
        @Override
        public boolean isReached(KB kb, OccAgent occ) {
            // consider the goal reached when we first enter one of the goals
            return (d_reachedNode != null);
        }
        
        @Override
        public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
            if (d_reachedNode != null) return null;
            
            return IIdleGoalInstance.super.getIdleInfo(kb, agent);
        }
        
        @Override
        public ISeekArea end(KB kb, OccAgent occ) {
            assert (d_reachedNode != null);
            return getSeekArea(kb, occ);
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {
        }

        @Override
        public double getEndTime(KB kb) {
            return Double.POSITIVE_INFINITY;
        }
    }

}
