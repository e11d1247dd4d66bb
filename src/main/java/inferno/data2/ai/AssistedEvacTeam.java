/*
 * Tracks one assisted-evacuation team: the clients needing help, each with the attach and passive
 * goals to use for them, and the assistants assigned to help. The add and remove methods only
 * append to pending lists, each synchronized on its own list. update applies those lists in
 * agent-id order and drops finished agents. It then passes client removals and additions to
 * assistants whose current goal instance is an AssistOccupantsGoal.Instance, clears the lists and
 * recomputes the finished flag. The team counts as finished when no client with a client module is
 * still not fully occupied, and no active source or agent behavior can still reach a
 * WaitForAssistanceGoal whose teams include this team.
 */
package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class AssistedEvacTeam implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String teamName;
    public final int teamId;

    public enum AssistedEvacuationRoleType
    {
        ASSISTING,
        NEEDS_ASSISTANCE,
        NONE;
    }

    /** The order in which clients should be moved */
    public final Map<Integer, Integer> clientOrder;

    /** The mapping between agent and assistedEvacClient status
     * for all clients that could possibly become unoccupied */
    public final Map<OccAgent, AssistInfo> clients = new LinkedIdentityHashMap<>();
    /**
     * Pending changes. update applies and clears these lists, so callers see their effect only
     * after the next update.
     */
    private final List<AssistInfo> d_clientsToAdd = new ArrayList<>();
    private final List<OccAgent> d_clientsToRemove = new ArrayList<>();

    /** The agents assigned to this team */
    public final Set<OccAgent> assistants = new LinkedIdentityHashSet<>();
    private final List<OccAgent> d_assistantsToAdd = new ArrayList<>();
    private final List<OccAgent> d_assistantsToRemove = new ArrayList<>();

    /** Whether the rescue is finished */
    private boolean d_finished = false;

    /**
     * Keyed by behavior and goal index, holding whether a matching WaitForAssistanceGoal is
     * reachable from there. Entries are never cleared once computed, and the transient map is
     * rebuilt lazily after deserialization.
     */
    private transient Map<Pair<BehaviorSim, Integer>, Boolean> d_mightBecomeClientCache = null;

    public AssistedEvacTeam(String teamName, List<Integer> assistOrder, int teamId) {
        super();

        this.teamName = teamName;
        this.teamId = teamId;
        this.clientOrder = new HashMap<>();
        setAssistOrder(assistOrder);
    }

    /**
     * Maps each id to its list position. For example [7, 3] gives 7→0 and 3→1, and an id listed
     * twice keeps its last position.
     */
    public void setAssistOrder(List<Integer> assistOrder) {
        clientOrder.clear();
        for (int m=0; m<assistOrder.size(); m++) {
            clientOrder.put(assistOrder.get(m), m);
        }
    }

    public void addClient(AssistInfo assist) {
        synchronized (d_clientsToAdd) {
            d_clientsToAdd.add(assist);
        }
    }

    public void removeClient(OccAgent agent) {
        synchronized (d_clientsToRemove) {
            d_clientsToRemove.add(agent);
        }
    }

    public void addAssistant(OccAgent agent) {
        synchronized (d_assistantsToAdd) {
            d_assistantsToAdd.add(agent);
        }
    }

    public void removeAssistant(OccAgent agent) {
        synchronized (d_assistantsToRemove) {
            d_assistantsToRemove.add(agent);
        }
    }

    public boolean isFinished() {
        return d_finished;
    }

    public void update(KB kb) {
        Comparator<OccAgent> agentSorter = (a1, a2) -> Integer.compare(a1.getId(), a2.getId());

        // process removed clients
        final List<OccAgent> removedClients = new ArrayList<>(d_clientsToRemove.size());
        // Sorting by agent id fixes the processing order no matter in which order the changes were
        // queued.
        Collections.sort(d_clientsToRemove, agentSorter);
        for (OccAgent remove : d_clientsToRemove) {
            AssistInfo value = clients.remove(remove);
            // Only agents actually in the map count as removed, so removing an unknown or already
            // removed agent has no effect.
            if (null != value) {
                removedClients.add(remove);
            }
        }

        // remove finished clients
        BiConsumer<Collection<OccAgent>, Collection<OccAgent>> removeFinished = (coll1, coll2) -> {
            Iterator<OccAgent> it = coll1.iterator();
            while (it.hasNext()) {
                OccAgent agent = it.next();
                // A client also leaves when it is done or its client module reports willEnd. An
                // agent with no module counts as not ending.
                if (agent.isDone() || agent.getAssistedEvacClientModule().map(AssistedEvacClientAgent::willEnd).orElse(false)) {
                    it.remove();
                    coll2.add(agent);
                }
            }
        };
        // Removing through the key set iterator also removes the entry from clients, and these
        // agents join the removal list sent to assistants.
        removeFinished.accept(clients.keySet(), removedClients);

        // process added clients
        List<AssistInfo> addedClients = new ArrayList<>(d_clientsToAdd.size());
        Collections.sort(d_clientsToAdd, (a1,a2) -> Integer.compare(a1.agent.getId(), a2.agent.getId()));
        for (AssistInfo ai : d_clientsToAdd) {
            // put replaces any existing entry. The assert flags that case, but with assertions off
            // the new info still replaces the old one and the agent is not reported as added.
            AssistInfo oldVal = clients.put(ai.agent, ai);
            assert oldVal == null : "Clients must be removed before being re-added to a team";
            if (oldVal == null) {
                addedClients.add(ai);
            }
        }
        // process removed assistants
        Collections.sort(d_assistantsToRemove, agentSorter);
        assistants.removeAll(d_assistantsToRemove);
        // Done assistants are dropped silently, without being told about any client changes.
        assistants.removeIf(a -> a.isDone());

        // process added assistants
        Collections.sort(d_assistantsToAdd, agentSorter);
        Set<OccAgent> addedAssistants = new LinkedIdentityHashSet<>(d_assistantsToAdd.size());
        for (OccAgent agent : d_assistantsToAdd) {
            // Only agents not already on the team count as added, so duplicates in the queue are
            // ignored.
            if (assistants.add(agent)) {
                addedAssistants.add(agent);
            }
        }

        // compute existing assistants
        Collection<OccAgent> existingAssistants = theUtil.filter(assistants, Filters.reject(addedAssistants));

        // remove removed clients from existing assistants
        if (!removedClients.isEmpty()) {
            // Only assistants that were already on the team drop removed clients. New assistants
            // receive the current client map, which no longer holds them.
            for (OccAgent assistant : existingAssistants) {
                IGoalInstance ginst = assistant.getCurrentGoalInstance(kb);
                if (ginst instanceof AssistOccupantsGoal.Instance) {
                    ((AssistOccupantsGoal.Instance)ginst).removeGoals(removedClients);
                }
            }
        }

        // init any added clients
        for (AssistInfo ai : addedClients) {
            // Client modules are initialized before any assistant receives the new clients.
            ai.agent.initAssistedEvacClientModule(kb);
        }

        // adds the given clients to the given assistants
        BiConsumer<Collection<OccAgent>, Collection<AssistInfo>> addClients = (assistants, clients) -> {
            // New assistants get every current client, including those just added, while existing
            // assistants get only the just-added ones. This way no assistant is handed the same
            // client twice in one update. Assistants whose current goal instance is not an
            // AssistOccupantsGoal.Instance get nothing.
            for (OccAgent assistant : assistants) {
                IGoalInstance ginst = assistant.getCurrentGoalInstance(kb);
                if (ginst instanceof AssistOccupantsGoal.Instance) {
                    ((AssistOccupantsGoal.Instance)ginst).addGoals(clients);
                }
            }
        };

        // add all clients to added assistants
        addClients.accept(addedAssistants, clients.values());

        // add any new clients to existing assistants
        addClients.accept(existingAssistants, addedClients);

        d_clientsToRemove.clear();
        d_clientsToAdd.clear();
        d_assistantsToRemove.clear();
        d_assistantsToAdd.clear();

        // Recomputed on every update, so isFinished reflects only the state as of the last update.
        d_finished = calcIsFinish(kb);
    }

    private boolean calcIsFinish(KB kb) {
        // if any clients are not fully occupied then we have not finished
        if (clients.keySet().stream().anyMatch(a -> a.getAssistedEvacClientModule().isPresent() && !a.getAssistedEvacClientModule().get().isFullyOccupied())) {
            // A client without a client module never blocks finishing.
            return false;
        }

        // check if any behaviors might become clients

        if (d_mightBecomeClientCache == null) {
            d_mightBecomeClientCache = new HashMap<>();
        }
        final Predicate<WaitForAssistanceGoal> filter = g -> g.teams.contains(this);
        if (kb.getActiveOccSources().stream().anyMatch(source -> {
            // A source whose finish time has already passed cannot produce further clients.
            if (source.getFinishTime() < kb.getCurrentSimTime()) {
                return false;
            }

            return source.getBehaviors().stream().anyMatch(behavior -> {
                // Source behaviors are searched from goal index 0 and cached under that key.
                return d_mightBecomeClientCache.computeIfAbsent(new Pair<>(behavior, 0), p -> {
                    return !p.v1.deepFlatten(WaitForAssistanceGoal.class, p.v1, p.v2, filter, true).isEmpty();
                });
            });
        })) {
            return false;
        }
        if (kb.getActiveAgents().stream().anyMatch(agent -> {
            BehaviorSim.BehaviorInProgress behaviorInProgress = agent.getOcc().behaviorStack.peek();
            // Agents are checked from the behavior and goal index on top of their behavior stack,
            // and the result is cached under that pair.
            return d_mightBecomeClientCache.computeIfAbsent(new Pair<>(behaviorInProgress.behavior, behaviorInProgress.goalIndex), p -> {
                return !agent.getOcc().behavior.deepFlatten(WaitForAssistanceGoal.class, p.v1, p.v2, filter, true).isEmpty();
            });
        })) {
            return false;
        }

        // Reached only when no client is pending and nothing can still wait for this team.
        return true;
    }

    @Override
    public String toString()
    {
        return String.format("AssistedEvacTeam: %s", teamName);
    }

    /**
     * Holds the information about an agent that needs assistance
     */
    public static class AssistInfo implements Serializable
    {
        private static final long serialVersionUID = 1L;

        // config

        /** The agent that needs assistance */
        public final OccAgent agent;

        /** The attach goal that will be used if an agent is assigned to assist evac this agent */
        public final AttachToAgentGoal attach;

        /** The passive goal the agent will execute once he is attached to the agent being rescued */
        public final PassiveModeGoal passive;

        public AssistInfo(OccAgent agent, AttachToAgentGoal attach, PassiveModeGoal passive) {
            this.agent = agent;
            this.attach = attach;
            this.passive = passive;
        }
    }
}
