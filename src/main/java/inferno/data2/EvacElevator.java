/*
 * Runs an elevator as a state machine that carries occupants from pickup rooms to a discharge
 * room. Setup calls addLevel for each level, which also links the pickup room back to its level,
 * then endInit, which sorts the levels and finds the discharge level; update relies on that target
 * level. Each update moves through IDLE, TRAVEL, OPEN and CLOSING, opening only the doors of the
 * level the car stands at, and when a trip ends it moves the riders from one pickup room to the
 * other.
 */
package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point3d;

/** An elevator that carries occupants from its levels to its discharge level. */
public class EvacElevator implements IElevator, Serializable {

	static final long serialVersionUID = 1L;

	private final String d_name;
	private final ANode d_dischargeNode;
	private final double d_openTime, d_closeDelay, d_sizeFactor, d_maxDensity;
	private final ANode d_initNode;
	private final double d_callDistance;
	private final boolean d_doubleDeck;
	private final List<ElevatorLevel> d_levels = new ArrayList<>();
	/**
	 * With this empty default, chooseLevel treats no floor as a priority floor until
	 * setTopPriorityFloors is called.
	 */
	private List<Integer> d_topPriorityFloors = Collections.emptyList();
	private ElevatorLevel d_targetLevel, d_upperTargetLevel;

	public EvacElevator(String name, ANode dischargeNode, double openTime, double closeDelay, double sizeFactor,
			double maxDensity, ANode initNode, double callDistance, boolean doubleDeck) {
		d_name = name;
		d_dischargeNode = dischargeNode;
		d_openTime = openTime;
		d_closeDelay = closeDelay;
		d_sizeFactor = sizeFactor;
		d_maxDensity = maxDensity;
		d_initNode = initNode;
		d_callDistance = callDistance;
		d_doubleDeck = doubleDeck;
	}

	@Override
	public String getName() {
		return d_name;
	}

	@Override
	public void addLevel(ElevatorLevel level) {
		d_levels.add(level);
		level.pickupNode.setElevatorLevel(level);
	}

	/** orders the levels by floor and finds the discharge level (and the one above it for a double deck) */
	@Override
	public void endInit() {
		// Sorting by floor makes the level at m + 1 the next floor up, which a double deck uses as
		// its upper discharge level.
		d_levels.sort(Comparator.comparingInt(l -> l.levelId));
		d_targetLevel = null;
		d_upperTargetLevel = null;
		// If no level's pickup room is the discharge room, both target levels stay null.
		for (int m = 0; m < d_levels.size(); m++) {
			if (d_levels.get(m).pickupNode == d_dischargeNode) {
				d_targetLevel = d_levels.get(m);
				if (d_doubleDeck && m + 1 < d_levels.size())
					d_upperTargetLevel = d_levels.get(m + 1);
			}
		}
	}

	@Override
	public List<ElevatorLevel> getLevels() {
		return d_levels;
	}

	@Override
	public ANode getInitNode() {
		return d_initNode;
	}

	@Override
	public ANode getTargetNode() {
		return d_dischargeNode;
	}

	@Override
	public ANode getUpperTargetNode() {
		return d_upperTargetLevel == null ? null : d_upperTargetLevel.pickupNode;
	}

	@Override
	public ElevatorLevel getTargetLevel() {
		return d_targetLevel;
	}

	@Override
	public ElevatorLevel getUpperTargetLevel() {
		return d_upperTargetLevel;
	}

	@Override
	public boolean isDoubleDeck() {
		return d_doubleDeck;
	}

	@Override
	public double getOpenTime() {
		return d_openTime;
	}

	@Override
	public double getCloseDelay() {
		return d_closeDelay;
	}

	@Override
	public double getSizeFactor() {
		return d_sizeFactor;
	}

	@Override
	public double getMaxDensity() {
		return d_maxDensity;
	}

	@Override
	public double getCallDistance() {
		return d_callDistance;
	}

	/** the discharge room's area at the elevator's density, at least one */
	@Override
	public int getNominalLoad() {
		// The 1e-9 keeps a product such as 7.9999999 from flooring to 7; e.g. 2 per m² over 4.3 m²
		// gives 8.6, so a load of 8.
		return Math.max(1, (int) Math.floor(d_maxDensity * d_dischargeNode.getArea() + 1e-9));
	}

	@Override
	public List<Integer> getTopPriorityFloors() {
		return d_topPriorityFloors;
	}

	@Override
	public void setTopPriorityFloors(List<Integer> floorIds) {
		d_topPriorityFloors = floorIds;
	}

	// ---- running the elevator

	private enum State { IDLE, OPEN, CLOSING, TRAVEL }

	/**
	 * Null until the first update places the car.
	 */
	private ElevatorLevel d_at;
	private ElevatorLevel d_dest;
	private State d_state = State.IDLE;
	private double d_tStateEnd;
	private double d_tLastChange;
	private int d_lastLoad;

	/**
	 * A simple cycle: when idle, go to the level with the most callers (agents within the call distance of its
	 * doors, or already in its car; priority floors first), open the doors, let occupants in until nobody has
	 * entered for the close delay or the car is full, close, carry the riders to the discharge level and let them
	 * out there.
	 */
	@Override
	public void update(KB kb, double dt) {
		double t = kb.getCurrentSimTime();
		// On the first call the car starts at the level of the init room, or at the discharge
		// level if no level matches, and every level's doors close; with neither level, update
		// does nothing.
		if (d_at == null) {
			d_at = d_targetLevel;
			for (ElevatorLevel l : d_levels) {
				if (l.pickupNode == d_initNode)
					d_at = l;
			}
			if (d_at == null)
				return;
			for (ElevatorLevel l : d_levels)
				setDoorsClosed(l, true, t);
		}
		switch (d_state) {
		case IDLE:
			// Occupants already in the car at a pickup level are served in place; otherwise the
			// busiest calling level is chosen.
			ElevatorLevel next = d_at.pickupNode.getNumOccupants() > 0 && d_at != d_targetLevel ? d_at : chooseLevel(kb, t);
			if (next == null)
				return;
			if (next == d_at) {
				open(t);
			} else {
				d_dest = next;
				d_state = State.TRAVEL;
				d_tStateEnd = t + travelTime(d_at, next);
			}
			break;
		case OPEN:
			// Each change in load restarts the close-delay clock held in d_tLastChange.
			int load = d_at.pickupNode.getCorrespondingNumOccupants();
			if (load != d_lastLoad) {
				d_lastLoad = load;
				d_tLastChange = t;
			}
			// Full only counts at pickup levels; at the discharge level the car closes once
			// everyone has left.
			boolean full = d_at != d_targetLevel && load >= getNominalLoad();
			boolean emptied = d_at == d_targetLevel && load == 0;
			// The doors stay open at least until d_tStateEnd; e.g. with 2 s level open time, 3 s
			// elevator open time and a 5 s close delay, opened at t = 0 with the last change at t
			// = 4, they close at t = 9.
			if (t >= d_tStateEnd && (full || emptied || t - d_tLastChange >= d_closeDelay)) {
				setDoorsClosed(d_at, true, t);
				d_state = State.CLOSING;
				d_tStateEnd = t + d_at.closeTime;
			}
			break;
		case CLOSING:
			if (t < d_tStateEnd)
				break;
			// A car leaving a pickup level with riders heads for the discharge level; an empty
			// car, or one at the discharge level, goes idle.
			if (d_at != d_targetLevel && d_at.pickupNode.getNumOccupants() > 0 && d_targetLevel != null) {
				d_dest = d_targetLevel;
				d_state = State.TRAVEL;
				d_tStateEnd = t + travelTime(d_at, d_targetLevel);
			} else {
				d_state = State.IDLE;
			}
			break;
		case TRAVEL:
			if (t < d_tStateEnd)
				break;
			// Riders move before d_at changes, since carryRiders needs the level they are leaving.
			carryRiders(kb, d_at, d_dest, t);
			d_at = d_dest;
			open(t);
			break;
		}
	}

	private void open(double t) {
		setDoorsClosed(d_at, false, t);
		d_state = State.OPEN;
		// The least open time is the level's door open time plus the elevator's own.
		d_tStateEnd = t + d_at.openTime + d_openTime;
		d_tLastChange = t;
		d_lastLoad = d_at.pickupNode.getCorrespondingNumOccupants();
	}

	/**
	 * Pickup times are measured from the discharge level, so between two pickup levels the
	 * difference is used, e.g. 10 s and 16 s give 6 s.
	 */
	private double travelTime(ElevatorLevel from, ElevatorLevel to) {
		if (from == to)
			return 0;
		if (from == d_targetLevel)
			return to.getPickupTime();
		if (to == d_targetLevel)
			return from.getDischargeTime();
		return Math.abs(to.getPickupTime() - from.getPickupTime());
	}

	/** the enabled level with callers to serve next, or null */
	private ElevatorLevel chooseLevel(KB kb, double t) {
		ElevatorLevel best = null;
		int bestCallers = 0;
		boolean bestPriority = false;
		for (ElevatorLevel l : d_levels) {
			// The discharge level, disabled levels and levels not yet available are never chosen.
			if (l == d_targetLevel || !l.isEnabled() || t < l.tFirstAvailable)
				continue;
			int callers = countCallers(kb, l);
			if (callers == 0)
				continue;
			boolean priority = d_topPriorityFloors.contains(l.levelId);
			// A priority floor beats any count; among equal priority only a higher count wins, so
			// ties keep the lower floor from the sorted list.
			if (best == null || (priority && !bestPriority) || (priority == bestPriority && callers > bestCallers)) {
				best = l;
				bestCallers = callers;
				bestPriority = priority;
			}
		}
		return best;
	}

	private int countCallers(KB kb, ElevatorLevel level) {
		// Riders already in the car count as callers; each other agent counts once, the labelled
		// break stopping at the first door edge within the call distance.
		int n = level.pickupNode.getNumOccupants();
		double r2 = d_callDistance * d_callDistance;
		for (OccAgent agent : kb.getActiveAgents()) {
			ANode node = agent.getOcc().curNode;
			// Agents with no room, or inside a transport room, are not callers.
			if (node == null || node.isTransportNode())
				continue;
			Point3d p = agent.getPos();
			calling: for (ANode door : level.pickupNode.getDoors()) {
				for (WingedEdge e : door.getDoorEdges()) {
					if (Mesh.distSqPointSeg(p, e.p1(), e.p2()) <= r2) {
						n++;
						break calling;
					}
				}
			}
		}
		return n;
	}

	private void setDoorsClosed(ElevatorLevel level, boolean closed, double t) {
		// Closed doors report reopening after a full round trip: the trip to the level with its
		// door times, plus the trip to the discharge level with its door times; opening passes
		// null.
		ITimeEstimate reopen = closed ? new ITimeEstimate.Specific(t + level.getPickupTimeTot(d_targetLevel)
				+ (d_targetLevel == null ? 0 : level.getDischargeTimeTot(d_targetLevel))) : null;
		for (ANode door : level.pickupNode.getDoors())
			door.setClosed(reopen);
	}

	/** moves the occupants in the car at one level to the same place in the car at another */
	private static void carryRiders(KB kb, ElevatorLevel from, ElevatorLevel to, double t) {
		if (from == to || from.pickupNode.getMesh().isEmpty() || to.pickupNode.getMesh().isEmpty())
			return;
		Point3d c1 = center(from.pickupNode), c2 = center(to.pickupNode);
		for (OccAgent agent : new ArrayList<>(kb.getActiveAgents())) {
			Occupant occ = agent.getOcc();
			if (occ.curNode != from.pickupNode)
				continue;
			// Keeps each rider's offset from the area-weighted centre of the room; if that point
			// falls outside the destination room, the rider is put at the centre of its first tri.
			Point3d p = new Point3d(occ.loc.x - c1.x + c2.x, occ.loc.y - c1.y + c2.y, occ.loc.z - c1.z + c2.z);
			Tri tri = kb.getMesh().getTri(p);
			if (tri == null || tri.node != to.pickupNode) {
				tri = to.pickupNode.getMesh().get(0);
				p = new Point3d(tri.center);
			}
			occ.tri = tri;
			occ.loc = p;
			occ.bodyShape = occ.bodyShape.moveTo(p);
			// Exit is reported before curNode changes and entry after, so each room sees the agent
			// while it is its own.
			from.pickupNode.occExited(kb, agent, t);
			occ.curNode = to.pickupNode;
			to.pickupNode.occEntered(kb, agent, t);
		}
	}

	private static Point3d center(ANode node) {
		Point3d c = new Point3d();
		double area = 0;
		for (Tri tri : node.getMesh()) {
			double a = tri.getArea();
			// Each tri's centre is weighted by its area; with zero total area the origin is
			// returned.
			c.scaleAdd(a, tri.center, c);
			area += a;
		}
		if (area > 0)
			c.scale(1 / area);
		return c;
	}

	@Override
	public String toString() {
		return d_name;
	}
}
