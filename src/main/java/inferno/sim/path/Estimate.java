package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Predicate;

/**
 * Shared path estimates of the simulation: cached distances from doors to goals (the global part of
 * locally-quickest planning) and the estimated queues at the doors.
 */
public class Estimate implements Serializable {
	private static final long serialVersionUID = 1L;

	private final KB d_kb;
	protected final Map<DoorToGoalKey, DoorToGoalPair> memo_doorToDoorDistance = new HashMap<>();
	private final Map<ANode, DoorQueueEstimate> d_queues = new IdentityHashMap<>();

	public Estimate(KB kb) {
		d_kb = kb;
	}

	public KB getKB() {
		return d_kb;
	}

	/** Drops the cached distances (the mesh or the doors changed). */
	public void resetDoors(KB.KbExclusive kb) {
		synchronized (memo_doorToDoorDistance) {
			memo_doorToDoorDistance.clear();
		}
	}

	public DoorQueueEstimate getQueue(ANode door) {
		synchronized (d_queues) {
			return d_queues.computeIfAbsent(door, d -> new DoorQueueEstimate(d_kb, d));
		}
	}

	/** Distance and path from the far side of doorStart (seen from roomOrigin) to the goal. */
	public Future<DoorToGoalValue> doorToGoalDistance(ANode doorStart, PathGen.IPathGoal goal, ANode roomOrigin, Predicate<PathChange> pathFilter) {
		return CompletableFuture.completedFuture(getDoorToGoalPair(doorStart, goal, roomOrigin, pathFilter).value);
	}

	/** As doorToGoalDistance, for a point target; moving targets are not cached. */
	public Future<DoorToGoalValue> doorToPointDistance(Mesh mesh, ANode door, ITpSource target, ANode roomOrigin, Predicate<PathChange> pathFilter) {
		PathGen.PointGoal goal = new PathGen.PointGoal(target);
		if (target.isStatic())
			return doorToGoalDistance(door, goal, roomOrigin, pathFilter);
		return CompletableFuture.completedFuture(calcDoorToGoal(mesh, door, goal, roomOrigin, pathFilter));
	}

	protected DoorToGoalPair getDoorToGoalPair(ANode doorStart, PathGen.IPathGoal goal, ANode roomOrigin, Predicate<PathChange> pathFilter) {
		DoorToGoalKey key = new DoorToGoalKey(doorStart, goal, roomOrigin, pathFilter);
		synchronized (memo_doorToDoorDistance) {
			DoorToGoalPair pair = memo_doorToDoorDistance.get(key);
			if (pair != null)
				return pair;
		}
		DoorToGoalPair pair = new DoorToGoalPair(key, calcDoorToGoal(d_kb.getMesh(), doorStart, goal, roomOrigin, pathFilter));
		synchronized (memo_doorToDoorDistance) {
			memo_doorToDoorDistance.put(key, pair);
		}
		return pair;
	}

	/** The way on from the door's middle edge, or from the edge nearest it that has one (a blockage may cover part of the door). */
	private static DoorToGoalValue calcDoorToGoal(Mesh mesh, ANode door, PathGen.IPathGoal goal, ANode roomOrigin, Predicate<PathChange> pathFilter) {
		List<WingedEdge> edges = door.getDoorEdges();
		// the way on never leads back through the room the agent is leaving (that is another local target's way)
		Predicate<PathChange> filter = pathFilter.and(c -> c.tri == null || c.tri.node != roomOrigin);
		List<WingedEdge> fromMid = new ArrayList<>(edges);
		fromMid.sort(Comparator.comparingInt(e -> Math.abs(edges.indexOf(e) - edges.size() / 2)));
		for (WingedEdge edge : fromMid) {
			Tri startTri = edge.t1 != null && edge.t1.node != roomOrigin ? edge.t1 : edge.t2;
			if (startTri == null || startTri.node == roomOrigin)
				continue;
			PathGen.IPathResult result = PathGen.getPath(mesh, startTri, edge, null, edge.base.midpoint(), goal, 0, Double.MAX_VALUE, filter, null);
			if (result.isSuccessful())
				return new DoorToGoalValue(result.getLength(), result.getPoints().toArray(new TriPoint[0]));
		}
		return DoorToGoalValue.UNREACHABLE;
	}

	public static class DoorToGoalKey implements Serializable {
		private static final long serialVersionUID = 1L;
		public final ANode doorStart;
		public final PathGen.IPathGoal goal;
		public final ANode roomOrigin;
		public final Predicate<PathChange> pathFilter;

		public DoorToGoalKey(ANode doorStart, PathGen.IPathGoal goal, ANode roomOrigin, Predicate<PathChange> pathFilter) {
			this.doorStart = doorStart;
			this.goal = goal;
			this.roomOrigin = roomOrigin;
			this.pathFilter = pathFilter;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof DoorToGoalKey))
				return false;
			DoorToGoalKey k = (DoorToGoalKey) obj;
			return k.doorStart == doorStart && k.roomOrigin == roomOrigin && k.goal.equals(goal) && k.pathFilter.equals(pathFilter);
		}

		@Override
		public int hashCode() {
			return Objects.hash(System.identityHashCode(doorStart), System.identityHashCode(roomOrigin), goal, pathFilter);
		}
	}

	public static class DoorToGoalPair implements Serializable {
		private static final long serialVersionUID = 1L;
		public final DoorToGoalKey key;
		public final DoorToGoalValue value;

		public DoorToGoalPair(DoorToGoalKey key, DoorToGoalValue value) {
			this.key = key;
			this.value = value;
		}
	}

	/** The path from a door to a goal: its length (infinite if none) and its points. */
	public static class DoorToGoalValue implements Serializable {
		private static final long serialVersionUID = 1L;
		public static final DoorToGoalValue UNREACHABLE = new DoorToGoalValue(Double.POSITIVE_INFINITY, new TriPoint[0]);
		public final double dist;
		public final TriPoint[] points;

		public DoorToGoalValue(double dist, TriPoint[] points) {
			this.dist = dist;
			this.points = points;
		}

		public boolean isReachable() {
			return Double.isFinite(dist);
		}
	}
}
