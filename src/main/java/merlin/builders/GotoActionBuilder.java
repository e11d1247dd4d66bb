/*
 * Builds one goto action whose kind is fixed at construction. Setters replace that kind's
 * destination set or waypoint data and fire DEST_CHANGED and VALIDITY as one batch. isValid and
 * create switch on the type and read only the fields of that type. reset clears every destination.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.geom.Geometry;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashSet;

/** Builds the goto actions (exits, rooms, waypoint, queues, elevators, occupant targets) from picked objects. */
public class GotoActionBuilder extends ABehaviorActionBuilder {
	public static final Object DEST_CHANGED = "GotoActionBuilder.DEST_CHANGED";

	public enum Type { EXITS, ROOMS, WAYPOINT, QUEUES, ELEVATORS, OCC_TARGETS }

	/**
	 * This selects which fields isValid and create read; fields of the other types may hold values
	 * but are ignored.
	 */
	private final Type d_type;
	private Set<EgressDoor> d_exits = new LinkedIdentityHashSet<>();
	private Set<IEgressOccupiable> d_rooms = new LinkedIdentityHashSet<>();
	private Set<IGotoQueueDestination> d_queues = new LinkedIdentityHashSet<>();
	private Set<Elevator> d_elevators = new LinkedIdentityHashSet<>();
	private Set<OccTarget> d_occTargets = new LinkedIdentityHashSet<>();
	private IEgressOccupiable d_room;
	/**
	 * +Z is used until setWaypointDest gives a normal; reset puts it back.
	 */
	private Vector3d d_roomNormal = GeomConstants.VEC3D_ZPOS;
	private UnitPoint3D d_destLoc;
	/**
	 * Only the waypoint action uses this radius. reset does not touch it, so it carries over.
	 */
	private UnitDouble d_arriveRadius = new UnitDouble(0.25, Geometry.LENGTH_UNIT);

	public GotoActionBuilder(MerlinData md, Type type) {
		super(md);
		d_type = type;
	}

	public Type getType() { return d_type; }

	/**
	 * These are read-only views; changes go through the setters.
	 */
	public Set<EgressDoor> getExits() { return Collections.unmodifiableSet(d_exits); }
	public Set<IEgressOccupiable> getRooms() { return Collections.unmodifiableSet(d_rooms); }
	public Set<IGotoQueueDestination> getQueues() { return Collections.unmodifiableSet(d_queues); }
	public Set<Elevator> getElevators() { return Collections.unmodifiableSet(d_elevators); }
	public Set<OccTarget> getOccTargets() { return Collections.unmodifiableSet(d_occTargets); }
	public UnitPoint3D getDestLoc() { return d_destLoc; }
	public Vector3d getRoomNormal() { return d_roomNormal; }

	public void setExitsDest(Set<EgressDoor> exits) { d_exits = new LinkedIdentityHashSet<>(exits); destChanged(); }
	public void setRoomsDest(Set<IEgressOccupiable> rooms) { d_rooms = new LinkedIdentityHashSet<>(rooms); destChanged(); }
	public void setQueueDest(Set<IGotoQueueDestination> queues) { d_queues = new LinkedIdentityHashSet<>(queues); destChanged(); }
	public void setElevatorDest(Set<Elevator> elevators) { d_elevators = new LinkedIdentityHashSet<>(elevators); destChanged(); }
	public void setOccTargetsDest(Set<OccTarget> targets) { d_occTargets = new LinkedIdentityHashSet<>(targets); destChanged(); }

	/** The waypoint: room null means the location is not in a room (invalid). */
	public void setWaypointDest(IEgressOccupiable room, Vector3d normal, UnitPoint3D loc) {
		d_room = room;
		d_roomNormal = normal;
		d_destLoc = loc;
		destChanged();
	}

	public void setArriveRadius(UnitDouble radius) {
		d_arriveRadius = radius;
		destChanged();
	}

	/**
	 * VALIDITY is the inherited key. It is sent with DEST_CHANGED so listeners see both in one
	 * batch.
	 */
	private void destChanged() {
		pause();
		firePropChanged(DEST_CHANGED);
		firePropChanged(VALIDITY);
		resume();
	}

	@Override
	public boolean isValid() {
		// The default branch covers OCC_TARGETS.
		switch (d_type) {
		case EXITS: return !d_exits.isEmpty();
		case ROOMS: return !d_rooms.isEmpty();
		// A waypoint needs both a room and a location; the normal always has a value.
		case WAYPOINT: return d_room != null && d_destLoc != null;
		case QUEUES: return !d_queues.isEmpty();
		case ELEVATORS: return !d_elevators.isEmpty();
		default: return !d_occTargets.isEmpty();
		}
	}

	@Override
	protected IBehaviorAction create() {
		// Call this only when isValid is true: the waypoint branch dereferences d_destLoc and
		// throws on null.
		switch (d_type) {
		case EXITS: return new GotoExits(d_exits);
		case ROOMS: return new GotoRooms(d_rooms, false, null);
		// The location is converted to a plain point in Geometry.LENGTH_UNIT.
		case WAYPOINT: return new GotoWaypoint(Intl.intl("Waypoint"), d_destLoc.getPoint3dValue(Geometry.LENGTH_UNIT), d_room, d_roomNormal, d_arriveRadius);
		case QUEUES: return new GotoQueue(d_queues);
		case ELEVATORS: return new GotoElevators(d_elevators);
		default: return new GotoOccTarget(null, d_occTargets);
		}
	}

	@Override
	public void reset() {
		d_exits = new LinkedIdentityHashSet<>();
		d_rooms = new LinkedIdentityHashSet<>();
		d_queues = new LinkedIdentityHashSet<>();
		d_elevators = new LinkedIdentityHashSet<>();
		d_occTargets = new LinkedIdentityHashSet<>();
		d_room = null;
		d_destLoc = null;
		d_roomNormal = GeomConstants.VEC3D_ZPOS;
		destChanged();
	}
}
