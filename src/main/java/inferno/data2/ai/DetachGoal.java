/*
 * Performs an immediate step that releases an occupant from assisted evacuation. At end it picks
 * the goal's teams, or every team in the knowledge base when none are set. If the occupant has a
 * client module, it detaches each attached assistant belonging to one of those teams, or every
 * assistant when no teams were given, then releases the client. Finally it removes the occupant
 * from each chosen team's client map where present.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

/**
 * Detaches the assistants (of the given teams, or all) from the occupant: the occupant no longer needs them and
 * leaves the teams' client lists.
 */
public class DetachGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Shared goal for detaching from all teams; readResolve maps any deserialized goal without
     * teams back to it.
     */
    public static final DetachGoal DETACH_ALL = new DetachGoal(null);

    /** The teams whose assistants detach, or null for all */
    public final Collection<AssistedEvacTeam> teams;

    public DetachGoal(Collection<AssistedEvacTeam> teams) {
        this.teams = teams;
    }

    private Object readResolve() throws ObjectStreamException {
        return teams == null ? DETACH_ALL : this;
    }

    @Override
    public boolean equals(Object obj) {
        // Teams compared by identity in any order, so two null team lists are equal and null never
        // equals a non-null list.
        return obj == this || (obj instanceof DetachGoal && GoalUtil.setsEqual(((DetachGoal) obj).teams, teams));
    }

    @Override
    public int hashCode() {
        // The identity-based sum agrees with equals; a null list hashes to the constant alone.
        return 0xde7a ^ GoalUtil.setHashCode(teams);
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

        private final DetachGoal d_goal;

        public Instance(DetachGoal goal) {
            d_goal = goal;
        }

        @Override
        public IIdleGoal getGoal() {
            return d_goal;
        }

        @Override
        public ISeekArea end(KB kb, OccAgent agent) {
            // Example: with no teams set, every team the knowledge base reports is used for the
            // client-list cleanup below.
            Collection<AssistedEvacTeam> teams = d_goal.teams != null ? d_goal.teams : kb.getAssistedEvacTeams();
            AssistedEvacClientAgent client = agent.getAssistedEvacClientModule().orElse(null);
            if (client != null) {
                for (OccAgent assistant : client.getAttached()) {
                    // With no teams set, every attached assistant detaches; otherwise only one
                    // listed in some chosen team's assistants, so with teams {A}, an assistant of
                    // A detaches while one of team B stays.
                    if (d_goal.teams == null || teams.stream().anyMatch(t -> t.assistants.contains(assistant))) {
                        client.detachAgent(assistant);
                    }
                }
                // Called whenever the occupant has a client module, even if no assistant detached.
                client.release();
            }
            if (teams != null) {
                for (AssistedEvacTeam team : teams) {
                    // Only teams that hold the occupant as a client are asked to remove it.
                    if (team.clients.containsKey(agent)) {
                        team.removeClient(agent);
                    }
                }
            }
            return null;
        }
    }
}
