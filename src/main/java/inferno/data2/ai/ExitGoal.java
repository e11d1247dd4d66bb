/*
 * Steers an occupant toward a set of exit doors until it leaves the building. When no doors are
 * given, begin collects every exit door from the knowledge base, and the instance keeps that list.
 * The instance seeks the door rooms by the locally quickest route and is reached once the agent
 * has exited; finishing it ends all behaviors. Its seek area is the doors' edges, and progress
 * comes from path following, compared with the previous note.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.data2.seekarea.EdgeSeekArea;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.RoomTarget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Goal of leaving the building through one of the given exit doors (any exit if none are given). Leaving ends the
 * occupant's behaviors.
 */
public class ExitGoal implements ISeekGoal, Serializable {
    private static final long serialVersionUID = 1L;

    /** The exit door nodes, or null for any exit */
    public final Collection<ANode> exits;

    public ExitGoal(Collection<ANode> exits) {
        this.exits = exits;
    }

    @Override
    public boolean equals(Object obj) {
        // Exit doors compared by identity in any order; null, meaning any exit, equals only null.
        return obj == this || (obj instanceof ExitGoal && GoalUtil.setsEqual(((ExitGoal) obj).exits, exits));
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since equal door multisets give the same identity-hash sum; null
        // adds nothing to the constant.
        return 0x3e817 + GoalUtil.setHashCode(exits);
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    /** The exit doors the occupant may use. */
    public Collection<ANode> getExits(KB kb) {
        // A given list is returned as is, even when empty.
        if (exits != null) {
            return exits;
        }
        // Built fresh on each call from the doors currently in the knowledge base.
        List<ANode> all = new ArrayList<>();
        for (ANode door : kb.getDoorNodes()) {
            if (door.isExitDoor()) {
                all.add(door);
            }
        }
        return all;
    }

    @Override
    public Instance begin(KB kb, OccAgent agent) {
        // Doors resolved once here, so a running instance keeps seeking the exits found at its
        // start.
        return new Instance(this, getExits(kb));
    }

    public static class Instance implements ISeekGoalInstance {
        private static final long serialVersionUID = 1L;

        private final ExitGoal d_goal;
        private final Collection<ANode> d_exits;
        /**
         * Transient: null after deserialization, and getSeekProgress accepts a null previous note.
         */
        private transient IProgressNote d_progress;

        public Instance(ExitGoal goal, Collection<ANode> exits) {
            d_goal = goal;
            d_exits = exits;
        }

        @Override
        public ExitGoal getGoal() {
            return d_goal;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            // Queue sizes enter the local time estimate, so crowded doors may lose out to quieter
            // ones.
            return SteerUtil.newSeekSteer(kb, agent, new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), new RoomTarget(d_exits)));
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            // Reached by leaving the building, not by standing at a door.
            return agent.hasExited();
        }

        /** Leaving the building ends all behaviors. */
        @Override
        public boolean isAlwaysTerminal() {
            return true;
        }

        @Override
        public ISeekArea end(KB kb, OccAgent agent) {
            // Leaving reports no seek area.
            return null;
        }

        /** The exits' door edges. */
        @Override
        public ISeekArea getSeekArea(KB kb, OccAgent agent) {
            List<WingedEdge> edges = new ArrayList<>();
            for (ANode exit : d_exits) {
                // Each exit contributes all of its door edges, so an exit with two edges adds
                // both.
                edges.addAll(exit.getDoorEdges());
            }
            return new EdgeSeekArea(edges);
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent) {
            // Stored so the next call can compare against this note.
            d_progress = GoalUtil.getSeekProgress(kb, agent, d_progress);
            return d_progress;
        }
    }
}
