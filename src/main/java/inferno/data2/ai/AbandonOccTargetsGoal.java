/*
 * An immediate idle goal that releases occupant-target reservations held by an agent when its
 * instance ends. The Which setting picks the scope: only the agent's most recent target, or every
 * reservation through the KB's target registry. begin only wraps this goal in an Instance, and end
 * does all the work and returns no seek area.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

public class AbandonOccTargetsGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Which {
        MOST_RECENT,
        ALL,
    }

    // config

    public final Which which;

    public AbandonOccTargetsGoal(Which which) {
        this.which = which;
    }

    /**
     * Consistent with equals, which compares only the class and which.
     */
    public int hashCode() {
        return 0xAF98382 ^ which.hashCode();
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        else if (obj == null) return false;
        else if (!obj.getClass().equals(getClass())) return false;

        // Enum constants are singletons, so identity comparison is enough.
        return ((AbandonOccTargetsGoal)obj).which == which;
    }

    public boolean isImmediate() {
        return true;
    }

    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }

    public static class Instance implements IImmediateGoalInstance
    {
        private static final long serialVersionUID = 1L;

        public final AbandonOccTargetsGoal goal;

        public Instance(AbandonOccTargetsGoal goal) {
            this.goal = goal;
        }

        public IIdleGoal getGoal() {
            return this.goal;
        }

        public ISeekArea end(KB kb, OccAgent occ) {
            switch (goal.which) {
            case MOST_RECENT:
                // A null most recent target is skipped. A target is cancelled only when isReserved
                // reports it for this agent.
                if (occ.getOcc().mostRecentOccTarget != null && occ.getOcc().mostRecentOccTarget.isReserved(occ)) {
                    kb.getOccTargets().cancelReservation(kb, occ, occ.getOcc().mostRecentOccTarget);
                }
                break;
            case ALL:
                kb.getOccTargets().cancelReservations(kb, occ, true, true);
                break;
            }

            // Always null for both choices.
            return null;
        }
    }
}
