/*
 * Idle goal in which an agent stays in place until it is assisted. begin builds one AssistInfo
 * holding an attach goal and a passive-mode goal, and registers it with each team in teams. The
 * instance steers with WaitInPlace, cannot be interrupted, reports no progress and an infinite end
 * time, and counts as reached only when the agent's assisted-evacuation client module reports
 * itself fully occupied.
 */
package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.WaitInPlace;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;

/**
 * Goal for an assisted-evacuation-client agent which waits until an {@link AssistedEvacTeam}
 * is found before terminating.
 *
 */
public class WaitForAssistanceGoal implements IIdleGoal, Serializable {
    static final long serialVersionUID = 37965232822695345L;
    
    /**
     * Teams which will accept us.
     */
    public final Set<AssistedEvacTeam> teams;
    
    public WaitForAssistanceGoal(AssistedEvacTeam ... teams) {
        // The varargs array is converted with Sets.fromArrayLIHS and then handled by the
        // collection constructor.
        this(Sets.fromArrayLIHS(teams));
    }

    public WaitForAssistanceGoal(Collection<AssistedEvacTeam> teams) {
        // A Set argument is kept as given, without a copy; any other collection is copied into a
        // new LinkedIdentityHashSet.
        this.teams = teams instanceof Set ? (Set<AssistedEvacTeam>)teams : new LinkedIdentityHashSet<>(teams);
    }
    
    @Override
    public boolean equals(Object obj) {
        return obj == this
                || obj instanceof WaitForAssistanceGoal
                    && ((WaitForAssistanceGoal)obj).teams.equals(teams);
    }
    
    @Override
    public int hashCode() {
        // Consistent with equals, which compares only the team sets.
        return 0x01f3_32fe ^ teams.hashCode();
    }
    
    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        // The same AssistInfo object is handed to every team; with an empty team set the agent is
        // registered nowhere but still waits.
        final AssistedEvacTeam.AssistInfo info = getInfo(kb, agent);
        for (final AssistedEvacTeam team : teams) {
            team.addClient(info);
        }
        return new Instance(this);
    }
    
    private AssistedEvacTeam.AssistInfo getInfo(KB kb, OccAgent agent) {
        // Both goals are built for this agent and knowledge base at the moment the goal begins.
        final AttachToAgentGoal g1 = new AttachToAgentGoal(agent, kb);
        final PassiveModeGoal g2 = new PassiveModeGoal(agent, kb);
        return new AssistedEvacTeam.AssistInfo(agent, g1, g2);
    }
    
    public static class Instance implements IIdleGoalInstance {
        static final long serialVersionUID = 1L;
        private WaitForAssistanceGoal waitForAssistanceGoal;
        
        public Instance(WaitForAssistanceGoal waitForAssistanceGoal) {
            this.waitForAssistanceGoal = waitForAssistanceGoal;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
            return WaitInPlace.INSTANCE;
        }
        
        @Override
        public IIdleGoal getGoal() {
            return waitForAssistanceGoal;
        }
        
        @Override
        public boolean canInterrupt(KB kb, OccAgent agent) {
            return false;
        }

        @Override
        public boolean isReached(KB kb, OccAgent occ) {
            // An agent without the client module is never reached and waits indefinitely.
            if (occ.getAssistedEvacClientModule().isPresent()) {
                return ((AssistedEvacClientAgent) occ.getAssistedEvacClientModule().get()).isFullyOccupied();
            }
            return false;
        }
        
        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door) {
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ) {
            return IProgressNote.NOT_PROGRESSING;
        }

        @Override
        public double getEndTime(KB kb) {
            // Infinite because the wait ends through isReached, not at a scheduled time.
            return Double.POSITIVE_INFINITY;
        }
        
    }

}
