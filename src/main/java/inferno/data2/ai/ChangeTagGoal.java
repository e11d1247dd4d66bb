/*
 * Carries out an immediate idle step that adds the occupant to, or removes it from, each tag in a
 * collection. At end it reads the simulation time once, then tags through the knowledge base or
 * untags through each tag at that time. Goals count as equal when their operator matches and they
 * hold the same tag objects in any order.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * Tags or untags the occupant, then continues with the behavior.
 */
public class ChangeTagGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    public enum Op {
        TAG,
        UNTAG,
    }

    /**
     * Applied to every tag in the collection: there is no mixing of tagging and untagging in one
     * goal.
     */
    public final Op operator;
    public final Collection<Tag> tags;

    public ChangeTagGoal(Op operator, Collection<Tag> tags) {
        this.operator = operator;
        this.tags = tags;
    }

    /** A goal tagging the occupant with the tag. */
    public static ChangeTagGoal tag(Tag tag) {
        // The single-element list cannot be modified, so the goal's tag set is fixed.
        return new ChangeTagGoal(Op.TAG, Collections.singletonList(tag));
    }

    @Override
    public boolean equals(Object obj) {
        // Tags are compared by identity as a multiset, so [a, b] equals [b, a] but not [a, a, b].
        return obj == this || (obj instanceof ChangeTagGoal && ((ChangeTagGoal) obj).operator == operator
                && GoalUtil.setsEqual(((ChangeTagGoal) obj).tags, tags));
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals: equal tag multisets give the same sum of identity hashes,
        // and the operator hash is XORed in.
        return 0x7a61 ^ operator.hashCode() ^ GoalUtil.setHashCode(tags);
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }

    public static class Instance implements IImmediateGoalInstance {
        private static final long serialVersionUID = 1L;

        private final ChangeTagGoal d_goal;

        public Instance(ChangeTagGoal goal) {
            d_goal = goal;
        }

        @Override
        public IIdleGoal getGoal() {
            return d_goal;
        }

        @Override
        public ISeekArea end(KB kb, OccAgent agent) {
            // Read once so every untag in the loop is stamped with the same time.
            double t = kb.getCurrentSimTime();
            for (Tag tag : d_goal.tags) {
                if (d_goal.operator == Op.TAG) {
                    kb.tag(tag, agent);
                } else {
                    // Untagging goes through the tag object with the time, while tagging goes
                    // through the knowledge base.
                    tag.untag(t, agent);
                }
            }
            return null;
        }
    }
}
