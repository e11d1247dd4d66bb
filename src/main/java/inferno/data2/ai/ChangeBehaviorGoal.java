/*
 * An immediate idle goal that switches an agent to a behavior drawn from a weighted urn. init must
 * supply the urn before end runs or any getter is used. end draws with a random obtained from the
 * KB using the agent's rseed, then pushes the result onto the agent's behavior stack with goal
 * index -1. If the draw yields null, the stack is left as it was. The profile queries walk every
 * behavior the urn can yield and skip null entries, so callers can collect profiles and values
 * reachable after a switch.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.util.stat.IUrn;

/**
 * Switch to a new behavior sampled from an urn of behaviors.
 */
public class ChangeBehaviorGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    // config

    /** The behaviors the new behavior is sampled from */
    private IUrn<BehaviorSim> d_behaviors;

    /**
     * Initialize the behaviors available for selection
     */
    public void init(IUrn<BehaviorSim> behaviors) {
        // The urn is stored as given, not copied.
        d_behaviors = behaviors;
    }

    // IIdleGoal interface
    @Override
    public boolean isImmediate() { // goal completes instantly
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }

    public BehaviorSim getSampledBehavior(Random rnd) {
        return d_behaviors.getValue(rnd);
    }


    /** accessor */
    public IUrn<BehaviorSim> getBehaviorUrn() {
        return d_behaviors;
    }

    /**
     * @return All of the target behaviors possible given all of the possible urn choices
     */
    public Set<BehaviorSim> getAllTargetBehaviors() {
        // The urn's weight keys are all its possible outcomes. The returned view cannot be
        // modified by callers.
        return Collections.unmodifiableSet(d_behaviors.getWeights().keySet());
    }

    @Override
    public <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors, OccProfileSim.IOccProp<T> prop, Consumer<? super T> result) {
        for (BehaviorSim behavior : getAllTargetBehaviors()) {
            // A null outcome keeps the current behavior, as end shows, so it adds no profiles or
            // values.
            if (behavior == null) {
                continue;
            }
            behavior.getFutureProfileValues(visitedBehaviors, prop, result);
        }
    }

    @Override
    public void getReferencedProfiles(Set<? super BehaviorSim> visitedBehaviors, Consumer<? super OccProfileSim> allUsedProfiles) {
        for (BehaviorSim behavior : getAllTargetBehaviors()) {
            if (behavior == null) {
                continue;
            }
            behavior.getReferencedProfiles(visitedBehaviors, allUsedProfiles);
        }
    }

    /**
     * Goal instance
     */
    public static class Instance implements IImmediateGoalInstance
    {
        private static final long serialVersionUID = 1L;

        private ChangeBehaviorGoal d_goal; // the goal

        public Instance(ChangeBehaviorGoal goal) {
            d_goal = goal;
        }

        @Override
        public IIdleGoal getGoal() {
            return d_goal;
        }

        @Override
        public ISeekArea end(KB kb, OccAgent agent) {
            Random rnd = kb.getTimeBasedRandom(agent.getOcc().rseed);
            // Reads the urn directly, drawing the same way getSampledBehavior does.
            BehaviorSim newBehavior = d_goal.d_behaviors.getValue(rnd);
            if (newBehavior != null) {
                // Pushed on top, so the new behavior takes over while the previous one stays
                // beneath it on the stack.
                agent.getOcc().behaviorStack.push(new BehaviorSim.BehaviorInProgress(newBehavior, -1));
            }

            return null;
        }
    }
}
