/*
 * Defines an idle goal that holds an occupant until a shared counter's value satisfies a
 * predicate. Each call to begin creates a fresh Instance bound to the goal, and the simulation
 * polls isReached on it. The counter is tested on every poll, so the wait ends as soon as other
 * code changes the counter's value. No end time or steering of its own is set, and interrupting
 * and resuming keep the same instance.
 */
package inferno.data2.ai;

import inferno.data2.Counter;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.Predicate;

import thunderheadeng.util.Pair;

/**
 * A goal which waits for the given {@link Counter} to meet a given condition
 * 
 */
public class WaitForCounterGoal implements IIdleGoal, Serializable {
    static final long serialVersionUID = 1L;
    
    public final Counter counter;
    public final Predicate<BigDecimal> condition;
    
    public WaitForCounterGoal(Counter counter, Predicate<BigDecimal> condition) {
        this.counter = counter;
        this.condition = condition;
    }

    @Override
    public boolean equals(Object obj) {
        // Two goals match only when their counters are equal and their predicates are equal; a
        // lambda does not override equals, so a lambda condition matches only the same object.
        return obj == this || obj instanceof WaitForCounterGoal 
                && ((WaitForCounterGoal) obj).counter.equals(counter)
                && ((WaitForCounterGoal) obj).condition.equals(condition);
    }

    @Override
    public int hashCode() {
        // Addition binds tighter than XOR, so this is 0xaf3f6 ^ (counter hash + condition hash);
        // goals that are equal share both parts and so share a hash.
        return 0xaf3f6 ^ counter.hashCode() + condition.hashCode();
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        // The kb and agent are ignored; all state the instance needs comes from the goal.
        return new Instance(this);
    }
    
    @Override
    public boolean isImmediate() {
        return false;
    }
    
    public static class Instance implements IIdleGoalInstance {
        static final long serialVersionUID = 1L;
        
        private WaitForCounterGoal waitForCounterGoal;

        public Instance(WaitForCounterGoal waitForCounterGoal) {
            this.waitForCounterGoal = waitForCounterGoal;
        }

        @Override
        public boolean canInterrupt(KB kb, OccAgent agent) {
            return true;
        }

        @Override
        public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
            // No seek area is given, and the instance itself is the resume packet, so resume needs
            // no extra state.
            return new Pair<ISeekArea, Serializable>(null, this);
        }

        @Override
        public boolean resume(KB kb, OccAgent agent, Object resumePacket) {
            return true;
        }

        @Override
        public IIdleGoal getGoal() {
            return waitForCounterGoal;
        }

        @Override
        public boolean isReached(KB kb, OccAgent occ) {
            // Delegates the check to the counter, so the current value is read each time the goal
            // is polled.
            return waitForCounterGoal.counter.test(waitForCounterGoal.condition);
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door) {
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ) {
            return IIdleGoalInstance.super.getProgress(kb, occ);
        }

        @Override
        public double getEndTime(KB kb) {
            // Infinite because completion depends only on the counter, not on a time limit.
            return Double.POSITIVE_INFINITY;
        }
    }
}
