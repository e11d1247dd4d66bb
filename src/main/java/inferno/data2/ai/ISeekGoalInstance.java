package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.Pair;

/**
 * Instance of an {@link ISeekGoal}. The agent is seeking unless {@link #getIdleInfo} says it is idle.
 */
public interface ISeekGoalInstance extends IGoalInstance {
    @Override
    public ISeekGoal getGoal();

    @Override
    default boolean isSeeking(KB kb, OccAgent agent) {
        return getIdleInfo(kb, agent) == null;
    }

    @Override
    default IdleInfo getIdleInfo(KB kb, OccAgent agent) {
        return null;
    }

    @Override
    default boolean canInterrupt(KB kb, OccAgent agent) {
        return true;
    }

    /** The goal is restarted after the interruption; the area being sought is remembered. */
    @Override
    default Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
        return new Pair<>(getSeekArea(kb, agent), null);
    }
}
