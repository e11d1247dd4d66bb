/*
 * Runs an assistant through a team's clients as a three-phase machine. begin registers the agent
 * with the team and returns an Instance. While idle, update picks a client; when the attach
 * sub-goal is reached it switches to passive, and when the passive sub-goal is reached it returns
 * to idle. addGoals and removeGoals change the instance's own client list and removed set.
 * Steering, seek area, progress, pre-move and door calls go to the sub-goal instance that matches
 * the phase. end detaches from any current client and removes the agent from the team.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.IdentityHashSet;

/**
 * Goal of an assistant of an assisted-evacuation team: go to the team's clients one after the other (in the
 * team's order), attach to each and move with it until it detaches. Ends when the team is finished.
 */
public class AssistOccupantsGoal implements ISeekGoal, Serializable {
    private static final long serialVersionUID = 1L;

    public final AssistedEvacTeam team;

    public AssistOccupantsGoal(AssistedEvacTeam team) {
        this.team = team;
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public Instance begin(KB kb, OccAgent agent) {
        // The agent joins the team before its instance exists; Instance.end removes it again.
        team.addAssistant(agent);
        return new Instance(this);
    }

    public static class Instance implements ISeekGoalInstance {
        private static final long serialVersionUID = 1L;

        private enum Phase {
            /** No client to assist now */
            IDLE,
            /** Going to the client */
            ATTACHING,
            /** Attached, moving with the client */
            PASSIVE,
        }

        private final AssistOccupantsGoal d_goal;
        /** Clients this assistant may still serve */
        private final List<AssistedEvacTeam.AssistInfo> d_clients = new ArrayList<>();
        /** Clients removed from the team while being served */
        private final Set<OccAgent> d_removed = new IdentityHashSet<>();
        /**
         * Starts IDLE, so the first update already tries to choose a client.
         */
        private Phase d_phase = Phase.IDLE;
        private AssistedEvacTeam.AssistInfo d_current;
        /**
         * Set when ATTACHING and PASSIVE begin, and cleared together by finishClient. d_attach
         * stays set during PASSIVE, so each switch reads only the field that matches d_phase.
         */
        private AttachToAgentGoal.AttachToAgentGoalInstance d_attach;
        private PassiveModeGoal.PassiveModeGoalInstance d_passive;
        /**
         * One-shot flag set on every phase change; needsNewSteeringBehavior clears it so that
         * fresh steering is built once even if the sub-goal would not ask for it.
         */
        private boolean d_newSteering;

        public Instance(AssistOccupantsGoal goal) {
            d_goal = goal;
        }

        @Override
        public AssistOccupantsGoal getGoal() {
            return d_goal;
        }

        /** Adds clients the assistant may serve. */
        public void addGoals(Collection<AssistedEvacTeam.AssistInfo> clients) {
            for (AssistedEvacTeam.AssistInfo info : clients) {
                // Duplicates are matched by agent identity. Re-adding a client also clears any
                // removed mark, so shouldDetach stops reporting it.
                if (d_clients.stream().noneMatch(i -> i.agent == info.agent)) {
                    d_clients.add(info);
                }
                d_removed.remove(info.agent);
            }
        }

        /** Removes clients that no longer need assistance. */
        public void removeGoals(Collection<OccAgent> clients) {
            // A client being served stays as d_current and is only marked in d_removed. The
            // running step sees the mark through shouldDetach and through the check when attaching
            // ends.
            d_clients.removeIf(i -> clients.contains(i.agent));
            if (d_current != null && clients.contains(d_current.agent)) {
                d_removed.add(d_current.agent);
            }
        }

        /** True if the assistant should leave the client (it is done or no longer a client). */
        public boolean shouldDetach(OccAgent client) {
            return client.isDone() || d_removed.contains(client);
        }

        private void chooseClient(KB kb, OccAgent agent) {
            // Sorts by team order first, and clients missing from clientOrder get MAX_VALUE and
            // fall last. Ties are ordered by squared distance to the assistant. Example: with
            // order {A:0, B:1} and C unlisted, the result is A, B, C whatever the distances, and
            // two unlisted clients come nearest first.
            d_clients.removeIf(i -> i.agent.isDone());
            d_clients.sort(Comparator
                    .comparingInt((AssistedEvacTeam.AssistInfo i) -> d_goal.team.clientOrder.getOrDefault(i.agent.getId(), Integer.MAX_VALUE))
                    .thenComparingDouble(i -> i.agent.getPos().distanceSquared(agent.getPos())));
            for (AssistedEvacTeam.AssistInfo info : d_clients) {
                AssistedEvacClientAgent client = info.agent.getAssistedEvacClientModule().orElse(null);
                // Skips clients with no module, clients that are full and clients with no reserved
                // spot for this agent. If none qualify the phase stays IDLE and the next update
                // tries again.
                if (client == null || client.isFullyOccupied() || client.getReservedSpotWithBackup(agent) == null) {
                    continue;
                }
                d_current = info;
                d_attach = info.attach.begin(kb, agent);
                d_phase = Phase.ATTACHING;
                d_newSteering = true;
                return;
            }
        }

        private void finishClient() {
            // Removes the served client for good; d_current was taken from this list, unless
            // removeGoals has already dropped it.
            d_clients.remove(d_current);
            d_current = null;
            d_attach = null;
            d_passive = null;
            d_phase = Phase.IDLE;
            d_newSteering = true;
        }

        @Override
        public ISeekArea update(KB kb, OccAgent agent) {
            if (d_phase == Phase.IDLE) {
                chooseClient(kb, agent);
            }
            // The attach sub-goal is ended first, and only then does the code decide whether
            // attaching succeeded.
            if (d_phase == Phase.ATTACHING && d_attach.isReached(kb, agent)) {
                AssistedEvacClientAgent client = d_current.agent.getAssistedEvacClientModule().orElse(null);
                d_attach.end(kb, agent);
                // Attaching counts only if the occupant is marked passive and the client was not
                // removed meanwhile. Otherwise the agent detaches, its passive flag is cleared and
                // it goes back to IDLE.
                if (client != null && agent.getOcc().isPassive && !d_removed.contains(d_current.agent)) {
                    client.attachAgent(agent);
                    d_passive = d_current.passive.begin(kb, agent);
                    d_phase = Phase.PASSIVE;
                    d_newSteering = true;
                } else {
                    if (client != null) {
                        client.detachAgent(agent);
                    }
                    agent.getOcc().isPassive = false;
                    finishClient();
                }
            } else if (d_phase == Phase.PASSIVE && d_passive.isReached(kb, agent)) {
                d_passive.end(kb, agent);
                finishClient();
            }
            // Always returns null, so this goal reports no left seek area.
            return null;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            // Finishes only while IDLE, so an assistant busy with a client completes that client
            // even after the team is finished.
            return d_phase == Phase.IDLE && d_goal.team.isFinished();
        }

        @Override
        public ISeekArea end(KB kb, OccAgent agent) {
            // A non-null d_current means the agent is attaching or passive. Detaching and clearing
            // isPassive keeps it from staying bound to the client when the goal ends early.
            if (d_current != null) {
                d_current.agent.getAssistedEvacClientModule().ifPresent(c -> c.detachAgent(agent));
                agent.getOcc().isPassive = false;
            }
            d_goal.team.removeAssistant(agent);
            return null;
        }

        @Override
        public boolean needsNewSteeringBehavior(KB kb, OccAgent agent) {
            // Returns true once after each phase change and only then asks the active sub-goal.
            if (d_newSteering) {
                d_newSteering = false;
                return true;
            }
            switch (d_phase) {
            case ATTACHING:
                return d_attach.needsNewSteeringBehavior(kb, agent);
            case PASSIVE:
                return d_passive.needsNewSteeringBehavior(kb, agent);
            default:
                return false;
            }
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            switch (d_phase) {
            case ATTACHING:
                return d_attach.generateSteeringBehavior(kb, agent);
            case PASSIVE:
                return d_passive.generateSteeringBehavior(kb, agent);
            default:
                // With no client, the assistant just idles in place.
                return SteerUtil.newIdleSteer(kb, agent);
            }
        }

        @Override
        public ISeekArea getSeekArea(KB kb, OccAgent agent) {
            switch (d_phase) {
            case ATTACHING:
                return d_attach.getSeekArea(kb, agent);
            case PASSIVE:
                return d_passive.getSeekArea(kb, agent);
            default:
                return null;
            }
        }

        /** Idle (of unknown length) while no client needs this assistant. */
        @Override
        public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
            // A non-null result is returned only in IDLE; null in the other phases makes the
            // default isSeeking report true.
            return d_phase == Phase.IDLE ? IGoalInstance.UNKNOWN_IDLE_STATUS : null;
        }

        @Override
        public boolean canInterrupt(KB kb, OccAgent agent) {
            // The assistant is never interrupted, whatever the phase.
            return false;
        }

        @Override
        public void preMove(KB kb, OccAgent agent, double dt) {
            if (d_phase == Phase.ATTACHING) {
                d_attach.preMove(kb, agent, dt);
            } else if (d_phase == Phase.PASSIVE) {
                d_passive.preMove(kb, agent, dt);
            }
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door) {
            // Door crossings go to the sub-goal only while attaching; in the passive and idle
            // phases they are ignored.
            if (d_phase == Phase.ATTACHING) {
                d_attach.doorCrossed(agent, door);
            }
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent) {
            switch (d_phase) {
            case ATTACHING:
                return d_attach.getProgress(kb, agent);
            case PASSIVE:
                return d_passive.getProgress(kb, agent);
            default:
                // An idle assistant waiting for clients always reports progress.
                return IProgressNote.PROGRESSING;
            }
        }
    }
}
