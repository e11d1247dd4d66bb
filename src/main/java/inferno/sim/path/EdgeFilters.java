/*
 * Builds the edge predicates that path searches use to decide which WingedEdge may be crossed:
 * true keeps an edge, false removes it. Each reject predicate removes one kind of edge. The
 * matching filter method or-combines it with a caller filter, so edges of that kind pass only when
 * the caller filter accepts them, and all other edges pass. Stateless predicates are shared
 * singletons. Predicates that hold a room, KB or agent define equals and hashCode so that
 * instances built from the same argument compare equal.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.IElevator;
import inferno.data2.ITimeEstimate;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KB;

import java.io.ObjectStreamException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

public class EdgeFilters extends Filters {

	public static Predicate<WingedEdge> rejectAllBoundaries() {
		return RejectAllBoundaries.INSTANCE;
	}
	
	public static Predicate<WingedEdge> filterDoors(Predicate<ANode> doorNodeFilter) {
		// An edge passes when it is not a door, or when the node filter accepts its node. A wall
		// edge always passes, and a door passes only if doorNodeFilter accepts the door node.
		return Predicates.or(rejectAllDoors(), toEdgeFilter(doorNodeFilter));
	}
	
	public static Predicate<WingedEdge> rejectAllDoors() {
		return RejectAllDoors.INSTANCE;
	}
	
	public static Predicate<WingedEdge> filterOnewayDoors(Predicate<WingedEdge> onewayFilter) {
		return Predicates.or(rejectAllOnewayDoors(), onewayFilter);
	}
	
	public static Predicate<WingedEdge> rejectAllOnewayDoors() {
		return RejectAllOnewayDoors.INSTANCE;
	}
	
	public static Predicate<WingedEdge> filterElevatorDoors(Predicate<WingedEdge> doorFilter) {
		return Predicates.or(rejectAllElevatorDoors(), doorFilter);
	}
	
	public static Predicate<WingedEdge> rejectAllElevatorDoors() {
		return RejectAllElevatorDoors.INSTANCE;
	}

	public static Predicate<WingedEdge> rejectAllFlowrateDoors(KB kb) {
		return new RejectAllFlowrateDoors(kb);
	}
	
	/**
	 * When filterOnewayDoors is false, only elevator doors have to pass edgeFilter. When it is
	 * true, every edge the edge itself reports as dangerous has to pass it.
	 */
	public static Predicate<WingedEdge> filterDangerous(Predicate<WingedEdge> edgeFilter, boolean filterOnewayDoors) {
		if (!filterOnewayDoors) return filterElevatorDoors(edgeFilter);
		return Predicates.or(rejectAllDangerous(true), edgeFilter);
	}
	
	public static Predicate<WingedEdge> acceptRoomEdges(ANode room) {
		return new AcceptRoomEdges(room);
	}
	
	public static Predicate<WingedEdge> rejectAllDangerous(boolean rejectOnewayDoors) {
		// With false, only elevator doors are rejected. With true, every edge whose isDangerous()
		// is true is rejected.
		if (!rejectOnewayDoors) return rejectAllElevatorDoors();
		return RejectAllDangerous.INSTANCE;
	}
	
	/**
	 * Delegates to the edge. RejectAllDangerous calls this instead of reading the edge directly.
	 */
	public static boolean isDangerous(WingedEdge o) {
		return o.isDangerous();
	}

	public static Predicate<WingedEdge> rejectPermanentlyClosedDoors() {
		return RejectPermanentlyClosedDoors.INSTANCE;
	}
	
	public static Predicate<WingedEdge> filterPermanentlyClosedDoors(Predicate<ANode> permanentlyClosedFilter) {
		return Predicates.or(rejectPermanentlyClosedDoors(), toEdgeFilter(permanentlyClosedFilter));
	}

	public static Predicate<WingedEdge> filterClosedDoors(Predicate<ANode> closedDoorNodeFilter) {
		return Predicates.or(rejectAllClosedDoors(), toEdgeFilter(closedDoorNodeFilter));
	}

	
	public static Predicate<WingedEdge> rejectAllClosedDoors() {
		return RejectAllClosedDoors.INSTANCE;
	}
	
	public static Predicate<WingedEdge> filterExits(Predicate<ANode> exitNodeFilter) {
		return Predicates.or(rejectAllExits(), toEdgeFilter(exitNodeFilter));
	}
	
	public static Predicate<WingedEdge> rejectAllExits() {
		return RejectAllExits.INSTANCE;
	}

	/**
	 * Constant node filters that Predicates recognizes become the matching constant edge
	 * predicates, so no per-edge wrapper is built. Any other filter is wrapped.
	 */
	private final static Predicate<WingedEdge> toEdgeFilter(Predicate<ANode> nodeFilter) {
		if (Predicates.alwaysTrue(nodeFilter)) return Predicates.alwaysTrue();
		if (Predicates.alwaysFalse(nodeFilter)) return Predicates.alwaysFalse();  
		return new NodeToEdgeFilter(nodeFilter);
	}
	
	private static class NodeToEdgeFilter extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1;

		private final Predicate<ANode> nodeFilter;
		
		public NodeToEdgeFilter(Predicate<ANode> nodeFilter) {
			this.nodeFilter = nodeFilter;
		}

		@Override
		public boolean test(WingedEdge t) {
			// Reads the node held in the edge's data, the same node the door predicates below
			// check.
			return nodeFilter.test(t.data.node);
		}
		
		@Override
		public int hashCode() {
			// XOR with a class-specific constant keeps this hash apart from other wrappers of the
			// same filter. It stays consistent with equals, which compares the wrapped filters
			// with equals.
			return 0x32948fde ^ nodeFilter.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj == this ||
					(obj instanceof NodeToEdgeFilter && 
					 ((NodeToEdgeFilter)obj).nodeFilter.equals(nodeFilter)
					);
		}
		
	}
	
	private static class RejectAllClosedDoors extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1;

		/**
		 * One shared instance. readResolve returns it, so a deserialized copy is replaced by this
		 * object.
		 */
		private static RejectAllClosedDoors INSTANCE = new RejectAllClosedDoors();
		
		@Override
		public boolean test(WingedEdge t) {
			// Non-door edges always pass. A door passes only while its node is not physically
			// closed.
			return !t.isDoor() || !t.data.node.isPhysicallyClosed();
		}
		
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
		
	}
	
	private static class RejectAllExits extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1;
		private static RejectAllExits INSTANCE = new RejectAllExits();

		@Override
		public boolean test(WingedEdge t) {
			return !t.isExit();
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	private static class RejectAllOnewayDoors extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1;
		private static RejectAllOnewayDoors INSTANCE = new RejectAllOnewayDoors();

		@Override
		public boolean test(WingedEdge t) {
			return !t.isOnewayDoor();
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	private static class RejectAllDoors extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1;
		private static RejectAllDoors INSTANCE = new RejectAllDoors();

		@Override
		public boolean test(WingedEdge t) {
			return !t.isDoor();
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	private static class RejectAllBoundaries extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1;
		private static RejectAllBoundaries INSTANCE = new RejectAllBoundaries();
	
		@Override
		public boolean test(WingedEdge t) {
			return !t.isBoundary();
		}
	
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	private static class AcceptRoomEdges extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1;
		/**
		 * Compared by reference in both test and equals. If the room is null, test matches edges
		 * that have a null endpoint, and Objects.hashCode gives a hash of just the constant.
		 */
		private final ANode d_room;
	
		public AcceptRoomEdges(ANode room) {
			d_room = room;
		}
		
		@Override
		public boolean test(WingedEdge t) {
			// Accepts an edge when either of its endpoints is the given room.
			return t.getNode1() == d_room || t.getNode2() == d_room;
		}

		@Override
		public int hashCode() {
			return 0x1623f3fe ^ Objects.hashCode(d_room);
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj == this ||
					(obj instanceof AcceptRoomEdges && ((AcceptRoomEdges)obj).d_room == d_room);
		}
	}
	
	private static class RejectPermanentlyClosedDoors extends APredicate<WingedEdge> {
		public final static RejectPermanentlyClosedDoors INSTANCE = new RejectPermanentlyClosedDoors();
		static final long serialVersionUID = 1;
	    public boolean test(WingedEdge wedge) {
	    	// Non-doors pass. A door is rejected only when its next open time estimate is the
	    	// FOREVER constant itself, compared by reference, so a door expected to reopen at any
	    	// finite time passes.
	    	return !wedge.isDoor() || wedge.data.node.getNextOpenTimeEst() != ITimeEstimate.FOREVER;
	    }
	    
	    private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	private static class RejectAllDangerous extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1;
		private final static RejectAllDangerous INSTANCE = new RejectAllDangerous();
		@Override
		public boolean test(WingedEdge t) {
			// Uses the shared isDangerous helper, so this predicate and filterDangerous agree on
			// what counts as dangerous.
			return !isDangerous(t);
		}
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	private static class RejectAllElevatorDoors extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1;
		private final static RejectAllElevatorDoors INSTANCE = new RejectAllElevatorDoors();
		@Override
		public boolean test(WingedEdge t) {
			// Only elevator doors are rejected. Ordinary doors and other edges pass.
			return !t.isElevatorDoor();
		}
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	private static class RejectAllFlowrateDoors extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1;
		private final KB kb;
		public RejectAllFlowrateDoors(KB kb) {
			this.kb = kb;
		}
		@Override
		public boolean test(WingedEdge t) {
			// Non-doors pass. A door is rejected when its queue's final flowrate, evaluated
			// against this KB, is finite, and it passes when that flowrate is not finite.
			return !t.isDoor() || !t.getDoorQueue().getFinalFlowrate(kb).isFinite(kb);
		}		
		@Override
		public int hashCode() {
			// Identity hash matches the reference comparison in equals, so two instances built on
			// the same KB are equal and hash alike.
			return 0x7f33fe ^ System.identityHashCode(kb);
		}
		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof RejectAllFlowrateDoors && ((RejectAllFlowrateDoors)obj).kb == kb);
		}
	}

	public static class AcceptPartiallyTraversedDoors extends APredicate<WingedEdge> {
		static final long serialVersionUID = 1;
		private IFormationLeaderAgent leaderAgent;
		public AcceptPartiallyTraversedDoors(IFormationLeaderAgent leaderAgent) {
			this.leaderAgent = leaderAgent;			
		}
		@Override
		public int hashCode() {
			return 0x8f33fe ^ leaderAgent.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			// Agents are compared by reference, so two instances are equal only when they share
			// the same agent object.
			return obj == this || (obj instanceof AcceptPartiallyTraversedDoors && ((AcceptPartiallyTraversedDoors)obj).leaderAgent == leaderAgent);
		}
		@Override 
		public boolean test(WingedEdge t) {
			// Unlike the reject predicates, this one rejects non-doors. Only doors the leader
			// agent reports as free passes, judged through their DoorQueue, are accepted.
			if (!t.isDoor())
				return false;
			DoorQueue dq = t.getDoorQueue();
			return leaderAgent.isFreePassDoor(dq);
		}
	}
	
	/** 
	 * Map of sets of node doors that we're allowed to take from each elev
	 */
	public static Predicate<WingedEdge> restrictElevatorUseToFloor(Map<IElevator, Set<ANode>> tempElevatorRestrictions) {
		// The map is captured by reference, so changes the caller makes to it after this call are
		// seen by later tests.
		return new APredicate<WingedEdge>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean test(WingedEdge t) {
				// No restrictions means every edge passes.
				if (tempElevatorRestrictions.isEmpty())
					return true;
				if (!t.isElevatorDoor())
					return true;
				
				ANode door = t.getDoorNode();
				// The door is an elevator door here, so its connected elevator level is read and
				// cast to ElevatorLevel.
				ElevatorLevel level = (ElevatorLevel) door.getConnectedElevatorLevel().get();
				IElevator elevator = null;
				// The first restricted elevator in map iteration order whose levels include this
				// level is chosen.
				for (Map.Entry<IElevator, Set<ANode>> entry : tempElevatorRestrictions.entrySet()) {
					if (entry.getKey().getLevels().contains(level)) {
						elevator = entry.getKey();
						break;
					}
				}
				// A level served by no restricted elevator is not limited.
				if (elevator == null) {
					return true;
				}
				// The level the elevator is currently targeting, or for a double-deck car its
				// upper target level, passes regardless of the allowed set.
				if (elevator.getTargetLevel() == level || (elevator.isDoubleDeck() && elevator.getUpperTargetLevel() == level)) {
					return true;
				}
				// The elevator came from the map's own keys, so containsKey is true and the result
				// depends on the allowed set. For example, if elevator E maps to {D1}, door D1 on
				// a non-target level passes and door D2 on that level is rejected.
				return !tempElevatorRestrictions.containsKey(elevator) || tempElevatorRestrictions.get(elevator).contains(door);
			}
		};
	}
	
}
