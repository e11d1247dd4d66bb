package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * A goal that keeps the agent where it is (waiting, or doing an action).
 */
public interface IIdleGoal extends IGoal {
    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent);
}
