package inferno.data2.ai;

import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.util.Set;
import java.util.function.Consumer;

/**
 * One step of a behavior. {@link #begin} creates the per-agent state that carries it out.
 */
public interface IGoal {
    /** True if the goal completes in the step it is started. */
    public boolean isImmediate();

    public IGoalInstance begin(KB kb, OccAgent agent);

    /** Reports the values the given profile property may take through this goal (and the behaviors it leads to). */
    default <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors, OccProfileSim.IOccProp<T> prop, Consumer<? super T> result) {}

    /** Reports the profiles this goal (and the behaviors it leads to) may switch the agent to. */
    default void getReferencedProfiles(Set<? super BehaviorSim> visitedBehaviors, Consumer<? super OccProfileSim> allUsedProfiles) {}
}
