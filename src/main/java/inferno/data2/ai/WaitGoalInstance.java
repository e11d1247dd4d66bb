/*
 * Holds one timed wait for an idle goal: it remembers the goal it came from and an absolute
 * simulation end time. The wait counts as reached once simulation time reaches that end time. It
 * can always be interrupted, and resuming keeps the same end time, so time spent interrupted still
 * counts toward the wait.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.Pair;

/**
 * Instance of a WaitGoal.
 * 
 */
class WaitGoalInstance implements IIdleGoalInstance, Serializable {
    static final long serialVersionUID = 1L;
    
    private final IIdleGoal d_goal;
    /**
     * Absolute simulation time, not a duration.
     */
    private double d_tEnd;

    public WaitGoalInstance(IIdleGoal goal, double tEnd) {
        d_goal = goal;
        d_tEnd = tEnd;
    }
    
    @Override
    public IIdleGoal getGoal() {
        return d_goal;
    }

    public double getTEnd() {
        return d_tEnd;
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent) {
        // Inclusive test: with an end time of 30, the wait is reached at a simulation time of
        // exactly 30.
        return kb.getCurrentSimTime() >= d_tEnd;
    }

    @Override
    public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {
    }

    @Override
    public double getEndTime(KB kb) {
        return d_tEnd;
    }

    @Override
    public boolean canInterrupt(KB kb, OccAgent agent) {
        return true;
    }

    @Override
    public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
        // The instance is its own resume packet, so its end time carries through the interruption
        // unchanged.
        return new Pair<ISeekArea, Serializable>(null, this);
    }

    @Override
    public boolean resume(KB kb, OccAgent agent, Object resumePacket) {
        return true;
    }
}
