package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

/**
 * Instance of an {@link IIdleGoal}: the agent idles in its current seek area until the goal is reached.
 */
public interface IIdleGoalInstance extends IGoalInstance {
    @Override
    public IIdleGoal getGoal();

    /** Simulation time at which the goal is expected to end (infinite if unknown). */
    public double getEndTime(KB kb);

    @Override
    default boolean isSeeking(KB kb, OccAgent agent) {
        return false;
    }

    @Override
    default ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
        return SteerUtil.newIdleSteer(kb, agent);
    }

    @Override
    default ISeekArea end(KB kb, OccAgent agent) {
        return null;
    }

    @Override
    default ISeekArea getSeekArea(KB kb, OccAgent agent) {
        return null;
    }

    @Override
    default IdleInfo getIdleInfo(KB kb, OccAgent agent) {
        return new IdleInfo(getEndTime(kb));
    }

    /** Waiting for a known time counts as progress; waiting for something else does not. */
    @Override
    default IProgressNote getProgress(KB kb, OccAgent agent) {
        return Double.isFinite(getEndTime(kb)) ? IProgressNote.PROGRESSING : IProgressNote.NOT_PROGRESSING;
    }

    @Override
    default boolean canInterrupt(KB kb, OccAgent agent) {
        return false;
    }
}
