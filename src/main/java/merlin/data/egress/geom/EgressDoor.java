/*
 * Models a door as one segment (thin) or two parallel segments (thick) in a DoorGeom, together
 * with a flow rate, a wait time and a state variant for open, closed or one way. Rooms are held in
 * a transient list of at most two. updateTopo fills that list by scanning every occupiable under
 * the floors for a boundary edge that contains the door segment, and it registers the door with
 * each room it finds. A door with one room is an exit. setGeom rebuilds the DoorGeom from a
 * geometry node and then reruns updateTopo. The A* hooks all answer with the midpoint of the first
 * segment.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.IDistributedVal;

/** A door: a segment on the boundary of one room (an exit) or shared by two rooms. */
public class EgressDoor extends AEgressComp implements IEgressConnector {
	private static final long serialVersionUID = 1L;

	/**
	 * Distance tolerance for onSeg, in the model's length units.
	 */
	private static final double TOL = 1e-4;
	public static final Object PROP_FLOW_RATE = "EgressDoor.FLOW_RATE";
	public static final Object PROP_WAIT_TIME = "EgressDoor.WAIT_TIME";
	/**
	 * getPropTypes returns this same set whatever the options. Opacity is not in it, although
	 * AEgressComp handles that key.
	 */
	private static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, MerlinData.COLOR, MerlinData.ENABLED, MerlinData.VISIBILITY,
			PROP_FLOW_RATE, PROP_WAIT_TIME, STATE });

	/** The door's shape: the segment(s) it lies on and its outline. */
	public static class DoorGeom implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * setGeom builds a DoorGeom with both of these null. The door's actual rooms live in
		 * d_rooms.
		 */
		public final IEgressOccupiable d_room1, d_room2;
		/** The segment on the side of each room (the same segment for a thin door). */
		public final LineSeg d_seg1, d_seg2;
		/** 2 points for a thin door, 4 (two sides) for a thick one. */
		public final Point3d[] d_boundary;
		/**
		 * setGeom carries this over from the previous geometry, and it is null when there was
		 * none.
		 */
		public final Vector3d d_normal;
		public final boolean d_thin;

		public DoorGeom(IEgressOccupiable room1, IEgressOccupiable room2, LineSeg seg1, LineSeg seg2, Point3d[] boundary, Vector3d normal, boolean thin) {
			d_room1 = room1;
			d_room2 = room2;
			d_seg1 = seg1;
			d_seg2 = seg2;
			d_boundary = boundary;
			d_normal = normal;
			d_thin = thin;
		}

		public Point3d getCenter() {
			// Midpoint of the first segment only, so for a thick door the center lies on side 1.
			Point3d c = new Point3d(d_seg1.p1);
			c.interpolate(d_seg1.p2, 0.5);
			return c;
		}

		/** True if the segment p1-p2 lies along one of the door's segments. */
		public boolean covers(Point3d p1, Point3d p2) {
			// True when the edge p1-p2 lies inside a door segment. getInUseEdgeFilter uses this to
			// keep door edges out of the walls.
			return covers(d_seg1, p1, p2) || covers(d_seg2, p1, p2);
		}

		/** True if the door's segment lies along p1-p2. */
		boolean liesOn(Point3d p1, Point3d p2) {
			// The reverse of covers: both endpoints of one door segment must lie on p1-p2.
			// updateTopo uses this to find a room edge that contains the door.
			return onSeg(d_seg1.p1, p1, p2) && onSeg(d_seg1.p2, p1, p2) || onSeg(d_seg2.p1, p1, p2) && onSeg(d_seg2.p2, p1, p2);
		}

		private static boolean covers(LineSeg s, Point3d p1, Point3d p2) {
			return onSeg(p1, s.p1, s.p2) && onSeg(p2, s.p1, s.p2);
		}

		private static boolean onSeg(Point3d p, Point3d a, Point3d b) {
			Vector3d ab = new Vector3d(), ap = new Vector3d();
			ab.sub(b, a);
			ap.sub(p, a);
			double len2 = ab.lengthSquared();
			// A zero-length segment degenerates to a point test against a.
			if (len2 == 0)
				return p.distance(a) < TOL;
			// Projects p onto the line and clamps to the segment. For example, with a=(0,0,0),
			// b=(2,0,0) and p=(3,0,0), t=min(1, 6/4)=1, so q=(2,0,0) is 1 away from p and the test
			// fails.
			double t = Math.max(0, Math.min(1, ab.dot(ap) / len2));
			Point3d q = new Point3d(a);
			q.scaleAdd(t, ab, a);
			return q.distance(p) < TOL;
		}
	}

	private DoorGeom d_geom;
	private IEgressFlowrate d_flowrate;
	private IDistributedVal<UnitDouble> d_waitTime;
	private IVariant<EgressDoorDir> d_state;
	/**
	 * Not serialized with the door. readObject and clone reset it empty, and readTopology refills
	 * it.
	 */
	@SkipDep
	private transient List<IEgressOccupiable> d_rooms = new ArrayList<>();

	/**
	 * @param closed true for a door closed from the start (state NONE), else open both ways
	 * @param flowrate the flow rate limit, null for the simulation's default
	 * @param waitTime the time occupants wait before passing, null for none
	 */
	public EgressDoor(String name, boolean closed, IEgressFlowrate flowrate, IDistributedVal<UnitDouble> waitTime, DoorGeom geom) {
		super(name);
		// The state starts as a constant variant: NONE when closed, ALL otherwise.
		d_state = new ConstVariant<>(closed ? EgressDoorDir.NONE : EgressDoorDir.ALL);
		d_flowrate = flowrate;
		d_waitTime = waitTime;
		d_geom = geom;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Without this the transient list would be null after deserialization.
		d_rooms = new ArrayList<>();
	}

	public DoorGeom getDoorGeom() {
		return d_geom;
	}

	public void setDoorGeom(DoorGeom geom) {
		d_geom = geom;
		// Fires TOPOLOGY but does not reconnect rooms itself. setGeom calls updateTopo afterwards.
		changedEvt(MerlinData.TOPOLOGY);
	}

	public IVariant<EgressDoorDir> getState() {
		return d_state;
	}

	public IEgressOccupiable getRoom1() {
		// Rooms are kept in the order updateTopo found them or the order connectTo was called.
		return d_rooms.isEmpty() ? null : d_rooms.get(0);
	}

	public IEgressOccupiable getRoom2() {
		return d_rooms.size() < 2 ? null : d_rooms.get(1);
	}

	/**
	 * The direction of travel through the door for a one way state: the door's normal (in the floor plane) on the side
	 * the compass direction points to.
	 */
	public Vector2d adjustForDoor(EgressDoorDir dir) {
		if (dir.dir == null)
			return null;
		// Perpendicular to the first segment in the xy plane. For a door from (0,0) to (2,0),
		// n=(0,2), which normalizes to (0,1). SOUTH (0,-1) gives a dot of -1, so n flips to
		// (0,-1). EAST gives a dot of 0, so n stays (0,1).
		Vector2d n = new Vector2d(-(d_geom.d_seg1.p2.y - d_geom.d_seg1.p1.y), d_geom.d_seg1.p2.x - d_geom.d_seg1.p1.x);
		if (n.lengthSquared() == 0)
			return new Vector2d(dir.dir);
		n.normalize();
		if (n.dot(dir.dir) < 0)
			n.negate();
		return n;
	}

	/** A door on the boundary of only one room leads out of the model. */
	public boolean isExit() {
		// With no rooms the door is not an exit, so getInfernoGeom exports an unconnected door as
		// INTERNAL_DOOR.
		return d_rooms.size() == 1;
	}

	@Override
	public IEgressFlowrate getFlowrate() {
		return d_flowrate;
	}

	@Override
	public IDistributedVal<UnitDouble> getWaitTime() {
		return d_waitTime;
	}

	/** The length of the door. */
	@Override
	public UnitDouble getUDWidth() {
		// Length of the first segment, for example 0.9 for (0,0,0) to (0.9,0,0), read as meters.
		return new UnitDouble(d_geom.d_seg1.p1.distance(d_geom.d_seg1.p2), SI.METER);
	}

	@Override
	public IEgressComp[] getConnectedComps() {
		// Always two entries, with null for each missing room.
		return new IEgressComp[] { getRoom1(), getRoom2() };
	}

	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors) {
		connectors.add(this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] { IEgressOccupiable.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return new ArrayList<>(d_rooms);
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// The requested type is ignored. Only the two-room limit counts.
		return d_rooms.size() < 2;
	}

	@Override
	public void disconnectFrom(IEgressObj conn) {
		if (d_rooms.remove(conn))
			changedEvt(MerlinData.TOPOLOGY);
	}

	@Override
	public void connectTo(IEgressObj conn) {
		// Accepts occupiables only, ignores duplicates, and stops at two rooms, matching
		// hasOpenSpots.
		if (conn instanceof IEgressOccupiable && !d_rooms.contains(conn) && d_rooms.size() < 2) {
			d_rooms.add((IEgressOccupiable) conn);
			changedEvt(MerlinData.TOPOLOGY);
		}
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		// Writes a copy of the room list. readTopology replaces the list with the one it reads
		// back.
		oos.writeObject(new ArrayList<>(d_rooms));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_rooms = new ArrayList<>((List<IEgressOccupiable>) ois.readObject());
	}

	/** Connects the door to the rooms (at most two) with a boundary edge along the door. */
	@Override
	public boolean updateTopo() {
		MerlinData md = getDomain();
		// Outside a model the door keeps its current rooms and reports success.
		if (md == null)
			return true;
		// Each old room first drops the door. The loop runs over a copy because the list is
		// cleared right after.
		for (IEgressOccupiable r : new ArrayList<>(d_rooms))
			r.disconnectFrom(this);
		d_rooms.clear();
		for (IEgressOccupiable room : md.floors.flatten(IEgressOccupiable.class)) {
			for (Edge e : room.getModel().getEdges()) {
				// Only boundary edges, those with one face, qualify, and the door segment must lie
				// along the edge.
				if (e.faces.size() == 1 && d_geom.liesOn(e.v1.loc, e.v2.loc)) {
					d_rooms.add(room);
					room.connectTo(this);
					// One matching edge is enough to connect a room.
					break;
				}
			}
			// The scan stops once two rooms are found, so later rooms in floor order are never
			// checked.
			if (d_rooms.size() == 2)
				break;
		}
		changedEvt(MerlinData.TOPOLOGY);
		// False when no room edge holds the door.
		return !d_rooms.isEmpty();
	}

	@Override
	public Point3d astarGetTestPoint() {
		return d_geom.getCenter();
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		return d_geom.getCenter();
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return d_geom.getCenter();
	}

	@Override
	public IGeomNode getGeom() {
		// The second segment is shown only for a thick door, since a thin door's two segments are
		// the same.
		List<IGeom> segs = new ArrayList<>(Arrays.asList(d_geom.d_seg1));
		if (!d_geom.d_thin)
			segs.add(d_geom.d_seg2);
		return GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(segs));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		List<LineSeg> segs = thunderheadeng.geometry.objs.GeomUtil.explode(geom.flatten().getLocalGeom(), LineSeg.class);
		if (segs.isEmpty())
			return;
		// With two or more segments the first two are the sides, giving a thick door with four
		// boundary points. A single segment is used for both sides and marks the door thin.
		LineSeg s1 = segs.get(0), s2 = segs.size() > 1 ? segs.get(1) : s1;
		Point3d[] boundary = s1 == s2 ? new Point3d[] { s1.p1, s1.p2 } : new Point3d[] { s1.p1, s1.p2, s2.p1, s2.p2 };
		setDoorGeom(new DoorGeom(null, null, s1, s2, boundary, d_geom == null ? null : d_geom.d_normal, s1 == s2));
		// The geometry may have moved, so the rooms are searched again.
		updateTopo();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		if (!(props instanceof IMerlinDispProps))
			return DisplayGeom.EMPTY;
		PropsBuilder gprops = new PropsBuilder();
		gprops.add(((IMerlinDispProps) props).getEdgeProps(this, IMerlinDispProps.EgressType.DOOR, getColor(), 1f));
		return new DisplayGeom(getGeom(), gprops);
	}

	/** The door segment, as an exit or an internal door. */
	@Override
	public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops) {
		// Exports only the first segment, as a new LineSeg.
		geoms.add(new InfernoGeom(this, isExit() ? InfernoType.EXIT_DOOR : InfernoType.INTERNAL_DOOR, new LineSeg(d_geom.d_seg1.p1, d_geom.d_seg1.p2),
				dprops.getEdgeProps(this, IMerlinDispProps.EgressType.DOOR, getColor(), 1f)));
	}

	@Override
	public EgressDoor clone() {
		EgressDoor clone = (EgressDoor) super.clone();
		// The copy starts with no rooms and is connected only by a later topology update or
		// connectTo.
		clone.d_rooms = new ArrayList<>();
		return clone;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof EgressDoor))
			return;
		EgressDoor d = (EgressDoor) obj;
		// Updates stay paused while the fields are copied. Flow rate, wait time and state are
		// assigned directly, so the bare changedEvt covers them, and setDoorGeom adds a TOPOLOGY
		// event.
		pauseUpdates();
		super.restoreFrom(obj);
		d_flowrate = d.d_flowrate;
		d_waitTime = d.d_waitTime;
		d_state = d.d_state;
		setDoorGeom(d.d_geom);
		changedEvt();
		resumeUpdates();
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		if (property == PROP_FLOW_RATE)
			return d_flowrate;
		if (property == PROP_WAIT_TIME)
			return d_waitTime;
		if (property == STATE)
			return d_state;
		return super.getProperty(property);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		// These three are assigned without an equality check, so every call fires an event.
		if (property == PROP_FLOW_RATE)
			d_flowrate = (IEgressFlowrate) value;
		else if (property == PROP_WAIT_TIME)
			d_waitTime = (IDistributedVal<UnitDouble>) value;
		else if (property == STATE)
			d_state = (IVariant<EgressDoorDir>) value;
		else {
			super.setProperty(property, value);
			// Returns early so the superclass's own event is not followed by a second one.
			return;
		}
		changedEvt(property);
	}
}
