/*
 * Provides a singleton idle goal that never completes, leaving the occupant wandering near where
 * it stands. begin wraps the goal in an Instance whose isReached is always false and whose end
 * time is infinite. Its steering comes from SteerUtil's idle helper with Wander, anchored at the
 * agent's location. Progress is judged by a shared note that reports progress while the knowledge
 * base holds events.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.Wander;

import java.io.Serializable;

import thunderheadeng.util.Pair;

/**
 * A goal which waits forever
 * 
 */
public class WaitForeverGoal implements IIdleGoal, Serializable {
    static final long serialVersionUID = 1L;
    
    /**
     * Shared instance; the protected constructor keeps other code from making new copies unless it
     * subclasses.
     */
    public static final WaitForeverGoal INSTANCE = new WaitForeverGoal();
    
    protected WaitForeverGoal() {
    }

    @Override
    public int hashCode() {
        return 82467088;
    }

    @Override
    public boolean equals(Object obj) {
        // Any WaitForeverGoal counts as equal, subclasses included, which matches the constant
        // hash below.
        return obj == this || obj instanceof WaitForeverGoal;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }

    @Override
    public boolean isImmediate() {
        return false;
    }
    
    private static class ProgressNote implements IProgressNote {
        public static final ProgressNote INSTANCE = new ProgressNote();
        
        @Override
        public boolean isMakingProgress(KB kb, Object obj, IProgressNote earlyInstance) {
            // Counts as progress whenever the knowledge base has any events, and as no progress
            // when that list is empty; the object and earlier note are ignored.
            return !kb.getEvents().isEmpty();
        }
    } 
    
    public static class Instance implements IIdleGoalInstance {
        static final long serialVersionUID = 1L;
        
        private WaitForeverGoal waitForeverGoal;
        
        public Instance(WaitForeverGoal waitForeverGoal) {
            this.waitForeverGoal = waitForeverGoal;
        }
        
        @Override
        public IIdleGoal getGoal() {
            return waitForeverGoal;
        }

        @Override
        public boolean canInterrupt(KB kb, OccAgent agent) {
            return true;
        }

        @Override
        public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
            // Returns no seek area and this instance as the resume packet; resume accepts any
            // packet.
            return new Pair<ISeekArea, Serializable>(null, this);
        }

        @Override
        public boolean resume(KB kb, OccAgent agent, Object resumePacket) {
            return true;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {
        }

        @Override
        public double getEndTime(KB kb) {
            return Double.POSITIVE_INFINITY;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            // Always false, so the goal ends only through interruption or replacement, never by
            // being reached.
            return false;
        }
        
        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            // The location supplier is a lambda, so the agent's position is read each time the
            // helper calls it rather than being fixed at creation.
            return SteerUtil.newIdleSteer(kb, agent, Wander::new, () -> new Pair<>(agent.getLoc(), null));
        }
        
        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ) {
            return ProgressNote.INSTANCE;
        }
    }
}
