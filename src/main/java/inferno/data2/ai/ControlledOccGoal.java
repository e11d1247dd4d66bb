/*
 * Holds an occupant in place under outside control through a single shared goal. Its instance
 * steers by keeping the current velocity and never reports the goal reached. The end time is
 * infinite, and progress is always reported, so the step neither finishes nor is flagged as stuck.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The goal of an occupant controlled from outside (e.g. by a script): it keeps the velocity it is given and
 * never ends.
 */
public class ControlledOccGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The only instance; the private constructor and readResolve keep it unique, even across
     * serialization.
     */
    public static final ControlledOccGoal INSTANCE = new ControlledOccGoal();

    private ControlledOccGoal() {
    }

    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    @Override
    public boolean isImmediate() {
        // Not immediate, so the instance stays active rather than ending in the step it starts.
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        // Holds no per-agent state; getGoal returns the shared instance.
        return new Instance();
    }

    public static class Instance implements IIdleGoalInstance {
        private static final long serialVersionUID = 1L;

        @Override
        public IIdleGoal getGoal() {
            return INSTANCE;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            return new MaintainVel();
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            // Never reached, so only an outside change of behavior moves the occupant on.
            return false;
        }

        @Override
        public double getEndTime(KB kb) {
            return Double.POSITIVE_INFINITY;
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent) {
            return IProgressNote.PROGRESSING;
        }
    }
}
