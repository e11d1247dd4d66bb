/*
 * Models a point in an egress model that pulls occupants toward it, keeping its settings in a
 * PropertySet keyed by the static Prop constants below. Edits go through set or setProperty, which
 * fire change events between pauseUpdates and resumeUpdates; a TopologyProp change also fires
 * TOPOLOGY. The containing room is held in a transient field that is serialized separately by
 * writeTopology/readTopology and is filled either by updateTopo, which searches at LOCATION, or by
 * setLocation. The Awareness and Behavior values choose the geometry and display styling, and the
 * dependency methods track the behavior and the ROOMS set.
 */
package merlin.data.egress.scripting.attractors;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.RoomLocationGeometry;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class Attractor extends NamedMerlinObj implements IEgressObj, IDirectDependent<MerlinData>, ICyclicSurrogate
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared placeholder behavior that other code compares by identity (==), so readResolve hands
	 * back this same instance after deserialization; a distinct copy would make every one of those
	 * checks fail.
	 */
	public static final Behavior WAIT_AT_ATTRACTOR_BEHAVIOR = new Behavior(Intl.intl("<Wait at Attractor>"))
	{
		private static final long serialVersionUID = 1L;

		private Object readResolve() throws ObjectStreamException  {
			return WAIT_AT_ATTRACTOR_BEHAVIOR;
		}

		@Override
		public boolean isPlaceholder() {
			return true;
		}
		
	};
	
	/**
	 * Besides the rule each constant describes, the choice of awareness drives requiresLocation,
	 * getGeom and getDisplayGeom.
	 */
	public static enum Awareness
	{
		LINE_OF_SIGHT(Intl.intl("Line of Sight"), Intl.intl("The occupant must be within the influence radius and have\nline-of-sight to the attractor.")),
		ROOM_ONLY(Intl.intl("Same Room"), Intl.intl("The occupant must be in the same room as the attractor.")),
		ROOMS(Intl.intl("Specified Rooms"), Intl.intl("The occupant must be in one of the specified rooms.")),
		GLOBAL(Intl.intl("Global"), Intl.intl("The occupant always knows about the attractor."));
		
		public final String name;
		public final String desc;
		
		Awareness(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}

	/// @grp Properties
	public static final Prop<Awareness> AWARENESS = new Prop<Awareness>(-2110148814, Awareness.LINE_OF_SIGHT);
	/**
	 * Declared as a TopologyProp so that set also fires a TOPOLOGY event when the location moves.
	 */
	public static final TopologyProp<Point3d> LOCATION = new TopologyProp<Point3d>(128448899, new Point3d(0,0,0));
	public static final Prop<Vector3d> ROOM_NORMAL = new Prop<Vector3d>(92873722, new Vector3d(0,0,1));
	public static final Prop<UnitDouble> INFLUENCE_RADIUS = new Prop<UnitDouble>(10070259, new UnitDouble(2.0, SI.METER));
	public static final Prop<UnitDouble> INFLUENCE = new Prop<UnitDouble>(37024035, new UnitDouble(100, NonSI.PERCENT));
	public static final Prop<Behavior> BEHAVIOR = new Prop<Behavior>(266417039, WAIT_AT_ATTRACTOR_BEHAVIOR);
	public static final Prop<IDistributedVal<UnitDouble>> WAIT_TIME = new Prop<IDistributedVal<UnitDouble>>(-1752198270, new ConstantCurve(new UnitDouble(5, SI.SECOND)));
	public static final Prop<UnitDouble> WAIT_RADIUS = new Prop<UnitDouble>(142645281, new UnitDouble(1.0, SI.METER));
	/**
	 * The default is an immutable empty set, which is why replaceDependency builds a new set
	 * instead of editing the stored one.
	 */
	public static final Prop<Set<IEgressOccupiable>> ROOMS = new Prop<Set<IEgressOccupiable>>(6464059, Collections.<IEgressOccupiable>emptySet());
	
	/**
	 * Adds the three non-Prop keys that setProperty and getProperty handle by hand to the Props
	 * collected from this class, keeping insertion order.
	 */
	public static final Set<Object> PROPS = Sets.appendLHS(
			new LinkedHashSet<Object>(IPropertySet.getAllDeclaredPublicStaticProps(Attractor.class)), NAME, MerlinData.VISIBILITY, MerlinData.ENABLED);
	
	/**
	 * Excluded from default serialization and from dependency scanning; the room is written and
	 * read through writeTopology and readTopology instead.
	 */
	@SkipDep
	private transient IEgressOccupiable d_room;
	private PropertySet d_props;
	private boolean d_visible = true;
	private boolean d_enabled = true;
	
	public Attractor(String name) {
		super(name);		
		d_props = new PropertySet();

	}
	
	@Override
	public Attractor clone() {
		Attractor clone = (Attractor)super.clone();
		// Gives the clone its own property set from clone() rather than sharing this object's
		// reference.
		clone.d_props = d_props.clone();
		
		clone.d_room = null; //not really cloned, just nulled.
		return clone;
	}
	
	/**
	 * Equal only for the same concrete class, same name and equal values for every declared Prop;
	 * comparedSet is passed into theUtil.equal for nested comparisons, and the visible and enabled
	 * flags and the room are not compared.
	 */
	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object,Object>> comparedSet)
	{
		if(comparable == this)
			return true;
		if(comparable == null || !getClass().equals(comparable.getClass()))
			return false;
		Attractor attr = (Attractor)comparable;

		if(!getName().equals(attr.getName()))
			return false;

		for(Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps(Attractor.class))
			if(!theUtil.equal(get(prop), attr.get(prop), comparedSet))
				return false;
		
		return true;
	}

	/**
	 * Get the room the attractor is located in
	 * @return the located room
	 */
	public IEgressOccupiable getRoom() { return d_room; }
	
	/// @grp IEgressObj
	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException
	{ oos.writeObject(d_room); }
	
	/// @grp IEgressObj
	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{ d_room = (IEgressOccupiable)ois.readObject(); }
	
	/// @grp Undo/Redo, Copy/Paste
	@Override
	public Object getRestoreObj() { return clone(); }
	
	/// @grp Undo/Redo, Copy/Paste
	@Override
	public void restoreFrom(Object obj) {
		if(!(obj instanceof Attractor))
			return;
		Attractor a = (Attractor)obj;
		// Brackets both events so they are issued as one update after the name, properties, room
		// and flags have all been copied.
		pauseUpdates();
		setName(a.getName());
		d_props = a.d_props.clone();
		d_room = a.d_room;
		d_enabled = a.d_enabled;
		d_visible = a.d_visible;
		changedEvt(MerlinData.TOPOLOGY);
		changedEvt();
		resumeUpdates();
	}
	
	/// @grp Property Interface
	@Override
	public Set<Object> getPropTypes(int options) { return PROPS; }
	
	/// @grp Property Interface
	public <T> T get(Prop<T> prop) { return (T)d_props.get(prop); }
	
	/// @grp Property Interface
	public <T> void set(Prop<T> prop, T value)
	{
		// Objects.equals also handles null, so setting the current value again changes nothing and
		// fires no event.
		if(!Objects.equals(d_props.get(prop), value))
		{
			d_props.setIfNotDefault(prop, value);
			
			pauseUpdates();
			// Topology props fire TOPOLOGY before the per-property event, so room lookup can react
			// to a moved location.
			if(prop instanceof TopologyProp)
				changedEvt(MerlinData.TOPOLOGY);
			changedEvt(prop);
			resumeUpdates();
		}
	}
	
	
	public boolean isEnabled() {
		return d_enabled;
	}
	
	public void setEnabled(boolean enabled) {
		if(enabled == d_enabled)
			return;
		d_enabled = enabled;			
	
		// Enabling or disabling also changes isVisible, so visibility, enabled, general and
		// topology listeners are all notified.
		changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL, MerlinData.TOPOLOGY);
	}
	
	@Override
	public <T> void setProperty(Object property, T value)
	{
		// The (Boolean) casts unbox, so a null value for VISIBILITY or ENABLED throws; keys other
		// than these four kinds are ignored.
		if(property instanceof Prop<?>)
			set((Prop)property, value);
		else if(property == MerlinData.VISIBILITY)
			setVisible((Boolean)value);
		else if(property == NAME)
			setName((String)value);
		else if(property == MerlinData.ENABLED)
			setEnabled((Boolean)value);
	}
	
	@Override
	public Object getProperty(Object property)
	{
		if(property instanceof Prop<?>)
			return get((Prop<?>)property);
		else if(property == MerlinData.VISIBILITY)
			return isVisible();
		else if(property == NAME)
			return getName();
		else if (property == MerlinData.ENABLED)
			return isEnabled();
		// Any key not matched above is reported as unsupported rather than as null.
		return NOT_SUPPORTED;
	}
	
	@Override
	public boolean isVisible() { return d_visible && d_enabled; }
	
	@Override
	public void setVisible(boolean visible)
	{
		if(d_visible != visible)
		{
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}
	
	/// @grp IEgressObj
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() { return new Class[]{IEgressOccupiable.class}; }
	
	@Override
	public Collection<? extends IEgressObj> getConnections() {
		// An attractor has at most one connection, its room.
		return (d_room != null) ? Collections.singleton(d_room) : Collections.<IEgressObj>emptyList();
	}
	
	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type)
	{
		// There is a single room slot, so the requested type is ignored.
		return d_room == null;
	}
	
	@Override
	public void disconnectFrom(IEgressObj conn) {
		// Only the current room can be disconnected; the room normal then falls back to +Z, the
		// same as its default.
		if(conn == d_room)
		{
			d_room = null;
			pauseUpdates();
			set(ROOM_NORMAL, GeomConstants.VEC3D_ZPOS);
			changedEvt();
			resumeUpdates();
		}
	}
	
	@Override
	public void connectTo(IEgressObj conn) {
		// Nothing is stored here; the room is found from LOCATION by updateTopo.
		if(conn instanceof IEgressOccupiable) {
			// d_room will be set by updateTopo
		}
	}
	
	/// @grp IEgressObj
	@Override
	public boolean updateTopo()
	{
		// Searches a tiny vertical segment around the point, e.g. z = 3.0 becomes 3.000001 to
		// 2.999999, so a location lying exactly on a floor face still hits it.
		Point3d loc = get(LOCATION);
		GeomUtil.FindResult room =
				GeomUtil.findRoom((MerlinData)getDomain(),
								  new Point3d(loc.x, loc.y, loc.z+1e-6),
								  new Point3d(loc.x, loc.y, loc.z-1e-6), 1);
		if(room != null)
		{
			pauseUpdates();
			d_room = room.room;
			set(Attractor.ROOM_NORMAL, room.faceNormal);
			loc = room.p;
			changedEvt();
			resumeUpdates();
		}
		// Returns true whether or not a room was found.
		return true;
	}
	
	/// @grp IEgressObj
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) { return get(LOCATION); }

	/// @grp IEgressObj
	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) { return get(LOCATION); }
	
	/// @grp Properties
	public static class TopologyProp<T> extends Prop<T> {
		public TopologyProp(Object key, T defVal) { super(key, defVal); }
	}
	
	/**
	 * Sets this Attractor's location and connects it with the given room.
	 * 
	 * @param room The room containing this Attractor.
	 * @param roomNormal The normal of the geometry this Attractor was snapped to.
	 * @param loc The location of this Attractor, located inside the room.
	 */
	public void setLocation(IEgressOccupiable room, Vector3d roomNormal, Point3d loc)
	{
		// Returns early if nothing changed; the Tuple3d casts select the component-wise equals
		// overload, and a null loc or roomNormal would throw here.
		if(loc.equals((Tuple3d)d_props.get(LOCATION)) &&
		   roomNormal.equals((Tuple3d)d_props.get(ROOM_NORMAL)) &&
		   d_room == room)
			return;

		// Writes straight to d_props instead of calling set, so no per-property or TOPOLOGY events
		// fire; one general event is sent at the end.
		d_props.set(LOCATION, loc);
		
		// Disconnect old room & connect to new room
		if(room != d_room)
		{
			// Outside a domain only the field changes, without connect or disconnect calls on
			// either room.
			if(getDomain() != null)
			{
				if(d_room != null) {
					d_room.disconnectFrom(this);
					disconnectFrom(d_room);
				}
				if(room != null)
					room.connectTo(this);
			}
			d_room = room;
		}
		d_props.set(ROOM_NORMAL, roomNormal);
		
		changedEvt();
	}
	
	public boolean requiresLocation()
	{
		return requiresLocation(d_props);
	}
	
	/**
	 * Static so a bare property set can be checked; Global and Specified Rooms need a location
	 * only when the behavior is the wait placeholder.
	 */
	public static boolean requiresLocation(IPropertySet props)
	{
		switch((Awareness)props.get(AWARENESS))
		{
		case LINE_OF_SIGHT:
		case ROOM_ONLY:
			return true;
		case GLOBAL:
		case ROOMS:
			return props.get(BEHAVIOR) == WAIT_AT_ATTRACTOR_BEHAVIOR;
		default:
			assert false;
			return false;
		}
	}
	
	@Override
	public IGeomNode getGeom()
	{
		// Mirrors requiresLocation: line of sight draws a room-bounded region whose radius is
		// INFLUENCE_RADIUS in Geometry.LENGTH_UNIT (2 m by default), other located cases draw a
		// point, and the rest draw nothing.
		switch(get(AWARENESS))
		{
		case LINE_OF_SIGHT:
			return GeomNodeUtil.newNode(getLocGeom());
		case ROOM_ONLY:
			return GeomNodeUtil.newNode(getPointGeom());
		case GLOBAL:
		case ROOMS:
			return get(BEHAVIOR) == WAIT_AT_ATTRACTOR_BEHAVIOR ? GeomNodeUtil.newNode(getPointGeom()) : GeomNodeUtil.EMPTY_NODE;
		default:
			assert false;
			return GeomNodeUtil.EMPTY_NODE;
		}
	}
	
	private RoomLocationGeometry getLocGeom() {
		return new RoomLocationGeometry(d_room, get(ROOM_NORMAL), get(LOCATION), get(INFLUENCE_RADIUS).getValue(Geometry.LENGTH_UNIT));
	}
	
	private Point getPointGeom() {
		return new Point(get(LOCATION));
	}
	
	@Override
	public void setGeom(IGeomNode geom) {
		// Flattens the node and uses its local geometry, so only the flattened result decides
		// which branch below runs.
		setGeom(geom.flatten().getLocalGeom());
	}
	
	public void setGeom(IGeom geom) {
		// A region edit updates the radius, room, normal and location under one pause; a Point
		// edit only moves LOCATION through set, firing TOPOLOGY; other geometry types are ignored.
		if(geom instanceof RoomLocationGeometry) {
			RoomLocationGeometry wgeom = (RoomLocationGeometry)geom;
			pauseUpdates();
			set(INFLUENCE_RADIUS, new UnitDouble(wgeom.radius, Geometry.LENGTH_UNIT));
			setLocation(wgeom.room, wgeom.normal, wgeom.location);
			resumeUpdates();
		}
		else if(geom instanceof Point) {
			Point p = (Point)geom;
			set(LOCATION, p.loc);
		}
	}
	
	private static final Color BASE_COLOR = Color.ORANGE;
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		IGeomNode geom = getGeom();

		PropsBuilder gprops = new PropsBuilder();
		// Shared by the two point-style cases: one orange vertex of size 12.
		Runnable addPointProps = () -> gprops.add(new IPrimProps.Vertex(BASE_COLOR, 12));
		switch(get(AWARENESS))
		{
		// Line of sight shows the influence region as orange faces with stippled black edges and
		// small black vertices.
		case LINE_OF_SIGHT:
			gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
			gprops.add(new IPrimProps.Face(BASE_COLOR, null, 0));
			gprops.add(new IPrimProps.Vertex(Color.BLACK, 8));
			break;
		case ROOM_ONLY:
			addPointProps.run();
			break;
		case GLOBAL:
		case ROOMS:
			if(get(BEHAVIOR) == WAIT_AT_ATTRACTOR_BEHAVIOR)
				addPointProps.run();
			// Cases with no geometry keep empty props, matching the empty node from getGeom.
			break;
		}
		
		return new DisplayGeom(geom, gprops);
	}
	
	/// @grp Dependencies
	public void takeDepSnapshot(DepList deps) {
		Behavior behavior = get(BEHAVIOR);
		// The shared placeholder is not recorded as a dependency; a real behavior is required,
		// while the listed rooms are only weak links.
		if(behavior != WAIT_AT_ATTRACTOR_BEHAVIOR)
			deps.add(DLink.REQUIRED, (Object)get(BEHAVIOR));
		deps.add(DLink.WEAK, get(ROOMS));
	}
	
	/// @grp Dependencies
	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		// Compared by identity, so only the exact stored behavior object is replaced.
		if(old == get(BEHAVIOR))
		{
			assert replacement != null;
			set(BEHAVIOR, (Behavior)replacement);
		}
		else if(get(ROOMS).contains(old))
		{
			// Copies into an identity-based set because the stored set may be the immutable empty
			// default.
			Set<IEgressOccupiable> rooms = new LinkedIdentityHashSet<IEgressOccupiable>(get(ROOMS));
			rooms.remove(old);
			// A replacement that is not a room, including null, just removes the old room.
			if(replacement instanceof IEgressOccupiable)
				rooms.add((IEgressOccupiable)replacement);
			// An emptied set collapses back to the shared empty set, the same as the default.
			if(rooms.isEmpty())
				rooms = Collections.emptySet();
			set(ROOMS, rooms);
		}
	}
}
