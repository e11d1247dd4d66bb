package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;

/**
 * Instance of an immediate goal: its action happens in {@link #end} (or in its steering), and it is reached at once.
 */
public interface IImmediateGoalInstance extends IIdleGoalInstance {
    @Override
    default boolean isReached(KB kb, OccAgent agent) {
        return true;
    }

    @Override
    default double getEndTime(KB kb) {
        return kb.getCurrentSimTime();
    }

    @Override
    default ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
        return new MaintainVel();
    }

    @Override
    default IProgressNote getProgress(KB kb, OccAgent agent) {
        return IProgressNote.PROGRESSING;
    }
}
