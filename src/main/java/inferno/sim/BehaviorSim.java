package inferno.sim;

import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.IGoal;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;

/**
 * A named sequence of goals an occupant carries out in order.
 */
public class BehaviorSim implements Iterable<IGoal>, Serializable {
    private static final long serialVersionUID = 1L;

    public final String name;
    public final Color color;
    public final List<IGoal> goals;

    public BehaviorSim(String name, Color color, List<IGoal> goals) {
        this.name = name;
        this.color = color;
        this.goals = goals;
    }

    public int size() {
        return goals.size();
    }

    public IGoal get(int ix) {
        return goals.get(ix);
    }

    public boolean isEmpty() {
        return goals.isEmpty();
    }

    @Override
    public Iterator<IGoal> iterator() {
        return goals.iterator();
    }

    /** All goals of this behavior and of the behaviors it may change to. */
    public Collection<IGoal> deepFlatten() {
        return deepFlatten(IGoal.class);
    }

    public <T> Collection<T> deepFlatten(Class<T> clazz) {
        return deepFlatten(clazz, this, 0, g -> true, false);
    }

    /**
     * Collects the goals of the given class that an occupant may still carry out, starting at goal startIx of
     * the given behavior and following the behaviors its change-behavior goals may switch to.
     *
     * @param firstOnly stop at the first goal found
     */
    public static <T> List<T> deepFlatten(Class<T> clazz, BehaviorSim start, int startIx, Predicate<? super T> filter, boolean firstOnly) {
        List<T> result = new ArrayList<>();
        Set<BehaviorSim> visited = new IdentityHashSet<>();
        Deque<BehaviorSim> todo = new ArrayDeque<>();
        visited.add(start);
        todo.add(start);
        int ix = Math.max(startIx, 0);
        while (!todo.isEmpty()) {
            BehaviorSim b = todo.poll();
            for (int m = ix; m < b.goals.size(); m++) {
                IGoal goal = b.goals.get(m);
                if (clazz.isInstance(goal) && filter.test(clazz.cast(goal))) {
                    result.add(clazz.cast(goal));
                    if (firstOnly) {
                        return result;
                    }
                }
                if (goal instanceof ChangeBehaviorGoal && ((ChangeBehaviorGoal) goal).getBehaviorUrn() != null) {
                    for (BehaviorSim next : ((ChangeBehaviorGoal) goal).getAllTargetBehaviors()) {
                        if (next != null && visited.add(next)) {
                            todo.add(next);
                        }
                    }
                }
            }
            ix = 0;
        }
        return result;
    }

    public boolean deepContainsAny(Class<?> clazz) {
        return !deepFlatten(clazz, this, 0, g -> true, true).isEmpty();
    }

    /** Adds every behavior this behavior may change to (directly or not). */
    public void getReferencedBehaviors(Set<BehaviorSim> result) {
        for (ChangeBehaviorGoal g : deepFlatten(ChangeBehaviorGoal.class)) {
            if (g.getBehaviorUrn() != null) {
                for (BehaviorSim b : g.getAllTargetBehaviors()) {
                    if (b != null) {
                        result.add(b);
                    }
                }
            }
        }
    }

    public <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors, OccProfileSim.IOccProp<T> prop, Consumer<? super T> result) {
        if (!visitedBehaviors.add(this)) {
            return;
        }
        for (IGoal goal : goals) {
            goal.getFutureProfileValues(visitedBehaviors, prop, result);
        }
    }

    /** As above, for a property given as profile property (e.g. {@link OccProfileSim#PROP_SHAPE}). */
    @SuppressWarnings("unchecked")
    public <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors, IPropertySet.Prop<T> prop, Consumer<? super T> result) {
        if (prop instanceof OccProfileSim.IOccProp) {
            getFutureProfileValues(visitedBehaviors, (OccProfileSim.IOccProp<T>) prop, result);
        }
    }

    public void getReferencedProfiles(Set<? super BehaviorSim> visitedBehaviors, Consumer<? super OccProfileSim> allUsedProfiles) {
        if (!visitedBehaviors.add(this)) {
            return;
        }
        for (IGoal goal : goals) {
            goal.getReferencedProfiles(visitedBehaviors, allUsedProfiles);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * A behavior on an occupant's behavior stack, with the index of the goal being carried out.
     */
    public static class BehaviorInProgress implements Serializable {
        private static final long serialVersionUID = 1L;

        public final BehaviorSim behavior;
        public int goalIndex;

        public BehaviorInProgress(BehaviorSim behavior, int goalIndex) {
            this.behavior = behavior;
            this.goalIndex = goalIndex;
        }
    }
}
