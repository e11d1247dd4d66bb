/*
 * Describes the goal of reaching any node in a fixed set of rooms, for the locally quickest
 * steering to use. The room set never changes, so the update and invalidate hooks do nothing and
 * no targets are offered inside the current room. A door is the agent's local choice: a door
 * already in the set, or one leading into the set, costs nothing. Any other door is priced by the
 * KB's path estimates from that door to the goal.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;

/** Global target of reaching any of a set of rooms (a door node in the set is reached by crossing it). */
public class RoomTarget implements IGlobalTarget, Serializable {
	private static final long serialVersionUID = 1L;

	private final Collection<ANode> d_rooms;
	/**
	 * Built once from the same rooms; its node set is what every membership test below checks.
	 */
	private final PathGen.NodesGoal d_goal;

	public RoomTarget(Collection<ANode> rooms) {
		d_rooms = rooms;
		d_goal = new PathGen.NodesGoal(rooms);
	}

	@Override
	public boolean isStatic(KB kb) {
		return true;
	}

	@Override
	public int update(KB kb, OccAgent agent) {
		return 0;
	}

	@Override
	public void invalidate() {
	}

	/** Rooms are reached by walking in: they have no targets inside the current room. */
	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode currentRoom) {
		return Collections.emptyList();
	}

	@Override
	public boolean isLocalTarget(ILocalTarget target) {
		return target instanceof LocalDoorTarget && d_goal.nodes.contains(((LocalDoorTarget) target).door);
	}

	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent, LocalDoorTarget localDoor, ANode currentRoom) {
		// Checks both the door itself and the node it leads to in direction dir, so a door whose
		// far side is a goal room counts as reached on crossing, with an empty point path.
		if (d_goal.nodes.contains(localDoor.door) || d_goal.nodes.contains(localDoor.door.getDestNode(localDoor.dir)))
			return CompletableFuture.completedFuture(new Estimate.DoorToGoalValue(0, new TriPoint[0]));
		// Triangles are screened through TriFilters.filterDangerous with every node accepted; the
		// agent then turns this into its DOOR_TO_GOAL path filter.
		Predicate<Tri> triFilter = TriFilters.filterDangerous(Filters.acceptAll(ANode.class), false);
		return kb.getPathEstimates().doorToGoalDistance(localDoor.door, d_goal, currentRoom,
				agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.DOOR_TO_GOAL));
	}

	@Override
	public String toString() {
		return d_rooms.toString();
	}
}
