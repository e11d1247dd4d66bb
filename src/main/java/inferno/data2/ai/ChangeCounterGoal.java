/*
 * An immediate idle goal that applies a BigDecimal operator to a Counter and lets the agent carry
 * on with its current behavior. The instance does not change the counter itself. Instead, its
 * steering behavior pairs MaintainVel with a ChangeCounterOp, and the counter changes when that op
 * is invoked. Two goals are equal when both their counters and operators are equal, so a lambda
 * operator matches only itself.
 */
package inferno.data2.ai;

import inferno.data2.Counter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

/**
 * Apply an operation to a counter and then continue with the current behavior
 */
public class ChangeCounterGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    // config

    /** The counter that will be changed */
    public final Counter counter;

    /** The operation to perform on the counter */
    public final UnaryOperator<BigDecimal> operator;

    public ChangeCounterGoal(Counter counter, UnaryOperator<BigDecimal> operator) {
        this.counter = counter;
        this.operator = operator;
    }

    public boolean equals(Object obj) {
        // Unlike AbandonOccTargetsGoal, subclasses can be equal here because instanceof is used
        // instead of an exact class check.
        return obj == this
                || (obj instanceof ChangeCounterGoal && ((ChangeCounterGoal)obj).counter.equals(counter) && ((ChangeCounterGoal)obj).operator.equals(operator));
    }

    public int hashCode() {
        // Mixes both fields, as equals compares both.
        return 0x12398FA ^ (counter.hashCode() + operator.hashCode());
    }

    // IIdleGoal interface
    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }

    /**
     * Serializable so it can be kept inside the steering behavior. Its KB and agent arguments are
     * ignored.
     */
    private static class ChangeCounterOp implements BiConsumer<KB, OccAgent>, Serializable
    {
        private static final long serialVersionUID = 1L;

        public final ChangeCounterGoal goal;

        public ChangeCounterOp(ChangeCounterGoal goal) {
            this.goal = goal;
        }

        @Override
        public void accept(KB t, OccAgent u) {
            // Every agent running this goal changes the same counter object.
            goal.counter.apply(goal.operator);
        }
    }

    /**
     * Goal instance
     */
    public static class Instance implements IImmediateGoalInstance
    {
        static final long serialVersionUID = 1L;

        private ChangeCounterGoal changeCounterGoal;

        public Instance(ChangeCounterGoal changeCounterGoal)
        {
            this.changeCounterGoal = changeCounterGoal;
        }

        @Override
        public IIdleGoal getGoal() {
            return this.changeCounterGoal;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            // A fresh op is built on each call, all bound to the same goal, and each invocation
            // applies the operator once.
            return new PostOpSteeringBehavior(new MaintainVel(), new ChangeCounterOp(changeCounterGoal));
        }
    }
}
