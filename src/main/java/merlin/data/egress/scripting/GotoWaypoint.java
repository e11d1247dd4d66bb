/*
 * Describes a behavior action that sends occupants to a point, together with the room under it,
 * the surface normal and an arrive radius (0.25 m by default). The room link is transient
 * topology. It is set through setLocation, or through readTopology when the topology is read back,
 * and dropped through disconnectFrom. updateTopo probes straight down through the point to find
 * the room and snaps onto it. For display and editing the waypoint is a RoomLocationGeometry.
 * setGeom reads either that or a bare Point back. For A* pathing the point stands for itself.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

/** Sends occupants to a point: they have arrived within the arrive radius. */
public class GotoWaypoint extends NamedMerlinObj implements IBehaviorAction, IEgressObj {
	private static final long serialVersionUID = 1L;

	public static final Object PROP_LOCATION = "GotoWaypoint.LOCATION";
	public static final Object PROP_ARRIVE_RADIUS = "GotoWaypoint.ARRIVE_RADIUS";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, PROP_LOCATION, PROP_ARRIVE_RADIUS });

	private Point3d d_loc;
	private Vector3d d_normal;
	private UnitDouble d_radius;
	/**
	 * The room is transient and skipped by dependency tracking. It is saved and restored only
	 * through writeTopology and readTopology.
	 */
	@SkipDep
	private transient IEgressOccupiable d_room;

	public GotoWaypoint(String name, Point3d loc, IEgressOccupiable room, Vector3d normal, UnitDouble arriveRadius) {
		super(name);
		d_loc = new Point3d(loc);
		d_room = room;
		// A null normal defaults to +Z, and a null radius defaults to 0.25 m.
		d_normal = normal == null ? GeomConstants.VEC3D_ZPOS : new Vector3d(normal);
		d_radius = arriveRadius == null ? new UnitDouble(0.25, SI.METER) : arriveRadius;
	}

	public Point3d getLocation() {
		return d_loc;
	}

	public UnitDouble getArriveRadius() {
		return d_radius;
	}

	public IEgressOccupiable getRoom() {
		return d_room;
	}

	public void setArriveRadius(UnitDouble radius) {
		// No event fires when the new radius equals the current one.
		if (!radius.equals(d_radius)) {
			d_radius = radius;
			changedEvt(PROP_ARRIVE_RADIUS);
		}
	}

	public void setLocation(IEgressOccupiable room, Vector3d normal, Point3d loc) {
		d_loc = new Point3d(loc);
		d_normal = new Vector3d(normal);
		// The room is rewired only while the waypoint is in a domain. Outside a domain only the
		// field changes. The event fires in both cases, with the TOPOLOGY flag.
		if (room != d_room) {
			if (getDomain() != null) {
				if (d_room != null)
					d_room.disconnectFrom(this);
				if (room != null)
					room.connectTo(this);
			}
			d_room = room;
		}
		changedEvt(PROP_LOCATION, MerlinData.TOPOLOGY);
	}

	@Override
	public String getName() {
		String name = super.getName();
		// For example, a waypoint with no name at (1.5, 2, 0) is labelled "Goto Waypoint (1.50,
		// 2.00, 0.00)".
		return name != null ? name : String.format(Intl.intl("Goto Waypoint (%.2f, %.2f, %.2f)"), d_loc.x, d_loc.y, d_loc.z);
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		if (property == NAME)
			return getName();
		if (property == PROP_LOCATION)
			return d_loc;
		if (property == PROP_ARRIVE_RADIUS)
			return d_radius;
		return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == NAME)
			setName((String) value);
		else if (property == PROP_LOCATION) {
			d_loc = new Point3d((Point3d) value);
			// Moving the point runs updateTopo, which may snap it onto the room below and update
			// the normal.
			updateTopo();
			changedEvt(PROP_LOCATION);
		} else if (property == PROP_ARRIVE_RADIUS)
			setArriveRadius((UnitDouble) value);
	}

	@Override
	public GotoWaypoint clone() {
		GotoWaypoint clone = (GotoWaypoint) super.clone();
		clone.d_loc = new Point3d(d_loc);
		// The clone starts with no room. It gains one only through setLocation, updateTopo or
		// readTopology.
		clone.d_room = null;
		return clone;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof GotoWaypoint))
			return;
		GotoWaypoint w = (GotoWaypoint) obj;
		pauseUpdates();
		setName(w.getSetName());
		setArriveRadius(w.d_radius);
		// The radius is set before the location. Both setters run between pauseUpdates and
		// resumeUpdates.
		setLocation(w.d_room, w.d_normal, w.d_loc);
		resumeUpdates();
	}

	@Override
	public boolean surrogateEquals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		GotoWaypoint w = (GotoWaypoint) o;
		return Objects.equals(getSetName(), w.getSetName()) && d_loc.equals(w.d_loc) && d_radius.equals(w.d_radius);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] { IEgressOccupiable.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return d_room != null ? Collections.singleton(d_room) : Collections.emptyList();
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// There is a single room slot, which is open only while no room is set.
		return d_room == null;
	}

	@Override
	public void disconnectFrom(IEgressObj conn) {
		if (conn == d_room) {
			d_room = null;
			changedEvt(MerlinData.TOPOLOGY);
		}
	}

	@Override
	public void connectTo(IEgressObj conn) {
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		oos.writeObject(d_room);
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_room = (IEgressOccupiable) ois.readObject();
	}

	@Override
	public boolean updateTopo() {
		// The probe is a vertical segment 1e-6 above to 1e-6 below the point; at z = 3 it runs
		// from 3.000001 to 2.999999. With no hit, the location is kept as it is, and true is
		// returned either way.
		GeomUtil.FindResult find = GeomUtil.findRoom(getDomain(), new Point3d(d_loc.x, d_loc.y, d_loc.z + 1e-6), new Point3d(d_loc.x, d_loc.y, d_loc.z - 1e-6), 1);
		if (find != null)
			setLocation(find.room, find.faceNormal, find.p);
		return true;
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		// Both A* hooks return the waypoint's own point, whatever the neighbour or the query
		// point.
		return d_loc;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return d_loc;
	}

	@Override
	public IGeomNode getGeom() {
		// The arrive radius is converted to Geometry.LENGTH_UNIT for the geometry.
		return GeomNodeUtil.newNode(new RoomLocationGeometry(d_room, d_normal, d_loc, d_radius.getValue(Geometry.LENGTH_UNIT)));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		IGeom g = geom.flatten().getLocalGeom();
		// A RoomLocationGeometry sets the radius and the room as well. A bare Point moves only the
		// location and then re-finds the room. Any other geometry is ignored.
		if (g instanceof RoomLocationGeometry) {
			RoomLocationGeometry r = (RoomLocationGeometry) g;
			pauseUpdates();
			setArriveRadius(new UnitDouble(r.radius, Geometry.LENGTH_UNIT));
			setLocation(r.room, r.normal, r.location);
			resumeUpdates();
		} else if (g instanceof Point) {
			setProperty(PROP_LOCATION, ((Point) g).loc);
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Display properties of any other kind draw nothing.
		if (!(props instanceof IMerlinDispProps))
			return DisplayGeom.EMPTY;
		IMerlinDispProps dprops = (IMerlinDispProps) props;
		PropsBuilder gprops = new PropsBuilder();
		gprops.add(dprops.getEdgeProps(this, IMerlinDispProps.EgressType.WAYPOINT, null, 1f));
		gprops.add(dprops.getFaceProps(this, IMerlinDispProps.EgressType.WAYPOINT, null, null, 1f));
		return new DisplayGeom(getGeom(), gprops);
	}
}
