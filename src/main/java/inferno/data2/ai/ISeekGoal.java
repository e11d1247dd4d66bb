package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * A goal that moves the agent to some destination.
 */
public interface ISeekGoal extends IGoal {
    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent);
}
