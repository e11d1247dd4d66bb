/*
 * Keeps one occupant's state (location and room, its own profile layered over a chosen parent
 * profile, behavior, two random seeds, and enabled and visible flags) and exposes it through the
 * generic property interface used by editors. Moves go through setLocation, which finds the room
 * under the point when in a model, disconnects the old room, connects the new one and fires a
 * TOPOLOGY change; updateTopo and setGeom both end up there. Property reads and writes handle
 * name, visibility, enabled and behavior first, then fall through to the profile. clone,
 * getRestoreObj and restoreFrom give undo snapshots their own profile and location objects.
 */
package merlin.data.egress.agents;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.IMerlinObj;
import merlin.data.IOrientable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.GeomUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * An occupant placed in the model. Its profile is a local OccProfile whose parent is the chosen profile, so values set
 * on the occupant override the profile's. Random profile values are drawn from the occupant's seeds, so the same
 * occupant always gets the same values (the orientation from its own seed).
 */
public class EgressAgent extends NamedMerlinObj implements Serializable, IEgressObj, IOrientable, ISurrogate, IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;

	/**
	 * Key for the behavior; getProperty and setProperty handle it here instead of passing it to
	 * the profile.
	 */
	public static final IPropertySet.Prop<Behavior> PROP_BEHAVIOR = new IPropertySet.Prop<>("EgressAgent.BEHAVIOR", null);

	/**
	 * The occupant-local profile; any property key not handled by this class is read from and
	 * written to it.
	 */
	private OccProfile d_profile;
	private Behavior d_behavior;
	/**
	 * Starts at the origin with no room until the occupant is placed.
	 */
	private OccLocation d_loc = new OccLocation(new Point3d());
	/**
	 * Used for every distributed profile value except the initial orientation, which uses
	 * d_orientSeed (see seedFor); changing one seed leaves the other draws alone.
	 */
	private long d_profileSeed;
	private long d_orientSeed;
	private boolean d_enabled = true;
	private boolean d_visible = true;

	/** @param profile the occupant's own profile (its parent is the profile chosen for it) */
	public EgressAgent(OccProfile profile, Behavior behavior, long profileSeed) {
		super("");
		d_profile = profile;
		d_behavior = behavior;
		d_profileSeed = profileSeed;
		// The profile seed comes from the caller, but the orientation seed is always new for each
		// constructed occupant.
		d_orientSeed = OccProfile.newSeed();
	}

	/** Joining a model connects the occupant to its room (the tools place occupants before adding them). */
	@Override
	public void setDomain(MerlinData domain, IMerlinObj parent) {
		// The room is connected only after super.setDomain has set the domain, and only on joining
		// (non-null domain); leaving a model does not disconnect here.
		super.setDomain(domain, parent);
		if (domain != null && d_loc.room != null)
			d_loc.room.connectTo(this);
	}

	public OccProfile getProfile() {
		return d_profile;
	}

	public Behavior getBehavior() {
		return d_behavior;
	}

	public void setBehavior(Behavior behavior) {
		// Compared by identity: setting the same behavior again fires no change event.
		if (d_behavior != behavior) {
			d_behavior = behavior;
			changedEvt(PROP_BEHAVIOR);
		}
	}

	public long getProfileSeed() {
		return d_profileSeed;
	}

	public void setProfileSeed(long seed) {
		if (d_profileSeed != seed) {
			d_profileSeed = seed;
			changedEvt();
		}
	}

	public long getOrientSeed() {
		return d_orientSeed;
	}

	public void setOrientSeed(long seed) {
		if (d_orientSeed != seed) {
			d_orientSeed = seed;
			changedEvt();
		}
	}

	/**
	 * PROP_INIT_ORIENT draws from the orientation seed; every other property draws from the
	 * profile seed.
	 */
	private long seedFor(IPropertySet.Prop<?> prop) {
		return prop == OccProfile.PROP_INIT_ORIENT ? d_orientSeed : d_profileSeed;
	}

	/** The occupant's value of a profile property; a distributed value is drawn with the occupant's seed. */
	@SuppressWarnings("unchecked")
	public <T> T getProfileProp(IPropertySet.Prop<?> prop) {
		// The local profile returns either its override or the parent's value. Only an
		// IDistributedVal under an OccProfile.Prop key is drawn, using the key's own seed, the
		// occupant's seed and a new Random; any other value is returned as stored.
		Object val = d_profile.getProperty(prop);
		if (val instanceof IDistributedVal && prop instanceof OccProfile.Prop)
			return (T) OccProfile.getDistVal((IDistributedVal<?>) val, ((OccProfile.Prop<?>) prop).seed, new Random(), seedFor(prop));
		return (T) val;
	}

	/** Draws the occupant's value of a distributed profile property with the given generator. */
	public <T> T calcDistributedProfileVal(OccProfile.Prop<? extends IDistributedVal<T>> prop, Random rnd) {
		// The same draw as getProfileProp, but with the caller's generator.
		return d_profile.getDistVal(prop, rnd, seedFor(prop));
	}

	/** Tells the model the occupant's profile values changed (after its profile was edited in place). */
	public void updateProps() {
		changedEvt(OccProfile.PROP_SHAPE);
	}

	public OccLocation getLocInfo() {
		return d_loc;
	}

	public Point3d getLocation() {
		return d_loc.point;
	}

	public IEgressOccupiable getRoom() {
		return d_loc.room;
	}

	/** Moves the occupant; a location without room gets the room under its point (when in a model). */
	public void setLocation(OccLocation loc) {
		// This search runs only in a model and only for a location without a room: it probes from
		// 1 mm above to 1 mm below the point. A hit rebuilds the location with that room and
		// copies the other fields; a miss leaves it roomless.
		if (loc.room == null && getDomain() != null) {
			Point3d p = loc.point;
			GeomUtil.FindResult find = GeomUtil.findRoom(getDomain(), new Point3d(p.x, p.y, p.z + 1e-3), new Point3d(p.x, p.y, p.z - 1e-3), 1);
			if (find != null)
				loc = new OccLocation(find.room, loc.getOverlappingAgents(), loc.overlapsWalls, loc.failsFilter, p);
		}
		// A location equal to the current one by OccLocation.equals changes nothing and fires no
		// event.
		if (Objects.equals(loc, d_loc))
			return;
		// The old room is saved before d_loc is replaced, so it can still be disconnected.
		IEgressOccupiable old = d_loc.room;
		d_loc = loc;
		// Connections are swapped only in a model and only when the room object changed; a move
		// inside the same room still fires TOPOLOGY below.
		if (old != loc.room && getDomain() != null) {
			if (old != null)
				old.disconnectFrom(this);
			if (loc.room != null)
				loc.room.connectTo(this);
		}
		changedEvt(MerlinData.TOPOLOGY);
	}

	public boolean isEnabled() {
		return d_enabled;
	}

	public void setEnabled(boolean enabled) {
		if (d_enabled != enabled) {
			d_enabled = enabled;
			// VISIBILITY fires too, because isVisible depends on the enabled flag.
			changedEvt(MerlinData.ENABLED, MerlinData.VISIBILITY);
		}
	}

	@Override
	public boolean isVisible() {
		// A disabled occupant reads as hidden whatever its own visible flag says.
		return d_visible && d_enabled;
	}

	@Override
	public void setVisible(boolean visible) {
		if (d_visible != visible) {
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}

	/** Sets a fixed initial orientation (radians from +x). */
	public void setOrient(double angle) {
		setOrient(new UnitDouble(angle, SI.RADIAN));
	}

	@Override
	public void setOrient(UnitDouble angle) {
		// A ConstantCurve in the local profile overrides the parent's orientation with one fixed
		// angle.
		d_profile.setProperty(OccProfile.PROP_INIT_ORIENT, new ConstantCurve(angle));
		changedEvt(OccProfile.PROP_INIT_ORIENT);
	}

	@Override
	public void setOrientTarget(Point3d target) {
		// The angle is measured from the current location, so it reflects where the occupant
		// stands at the time of the call.
		setOrient(GeomUtil.getOccOrient(getLocation(), target));
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		// Insertion order keeps the occupant's own keys first, then the profile's. With options 1,
		// non-Prop profile keys always pass and Prop keys pass only if the local profile defines
		// them.
		Set<Object> types = new LinkedHashSet<>();
		types.add(NAME);
		types.add(MerlinData.VISIBILITY);
		types.add(MerlinData.ENABLED);
		types.add(PROP_BEHAVIOR);
		// options 1: only the profile values set on the occupant itself
		for (Object p : d_profile.getPropTypes(options))
			if (options != 1 || !(p instanceof IPropertySet.Prop) || d_profile.isDefinedLocally((IPropertySet.Prop<?>) p))
				types.add(p);
		return types;
	}

	@Override
	public Object getProperty(Object property) {
		if (property == NAME)
			return getName();
		if (property == MerlinData.VISIBILITY)
			return isVisible();
		if (property == MerlinData.ENABLED)
			return isEnabled();
		if (property == PROP_BEHAVIOR)
			return d_behavior;
		// Every other key goes to the local profile, which returns its override or the parent's
		// value.
		return d_profile.getProperty(property);
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == NAME)
			setName((String) value);
		else if (property == MerlinData.VISIBILITY)
			setVisible((Boolean) value);
		else if (property == MerlinData.ENABLED)
			setEnabled((Boolean) value);
		else if (property == PROP_BEHAVIOR)
			setBehavior((Behavior) value);
		else {
			// Any other key is stored in the local profile as an occupant override; the event
			// fires even when the value is unchanged.
			d_profile.setProperty(property, value);
			changedEvt(property);
		}
	}

	@Override
	public EgressAgent clone() {
		// The copy gets its own cloned profile and location, so editing its overrides or moving it
		// does not touch this occupant.
		EgressAgent clone = (EgressAgent) super.clone();
		clone.d_profile = d_profile.clone();
		clone.d_loc = (OccLocation) d_loc.clone();
		return clone;
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof EgressAgent))
			return;
		EgressAgent a = (EgressAgent) obj;
		// Fields are copied straight in, bypassing the setters and their events, while updates are
		// paused. The location goes through setLocation so room connections are swapped, then one
		// changedEvt follows.
		pauseUpdates();
		setName(a.getName());
		// The snapshot's values are restored into the existing profile object instead of adopting
		// the snapshot's profile.
		d_profile.restoreFrom(a.d_profile);
		d_behavior = a.d_behavior;
		d_profileSeed = a.d_profileSeed;
		d_orientSeed = a.d_orientSeed;
		d_enabled = a.d_enabled;
		d_visible = a.d_visible;
		setLocation(a.d_loc);
		changedEvt();
		resumeUpdates();
	}

	@Override
	public boolean surrogateEquals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		EgressAgent a = (EgressAgent) o;
		// Compares content: class, name, location, both seeds, enabled flag, profile and behavior.
		return Objects.equals(getName(), a.getName()) && d_loc.surrogateEquals(a.d_loc) && d_profileSeed == a.d_profileSeed
				&& d_orientSeed == a.d_orientSeed && d_enabled == a.d_enabled && d_profile.surrogateEquals(a.d_profile)
				&& (d_behavior == null ? a.d_behavior == null : d_behavior.surrogateEquals(a.d_behavior));
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		// The profile's parent and the behavior are declared as REQUIRED links; replaceDependency
		// below swaps in their replacements.
		deps.add(DLink.REQUIRED, d_profile.getProfParent(), d_behavior);
	}

	/** A deleted profile or behavior is replaced (by the default one the caller gives). */
	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		// Only the parent is replaced, so the occupant's local overrides survive. The two checks
		// are independent, so both may apply in one call.
		if (old == d_profile.getProfParent()) {
			d_profile.setProfParent((OccProfile) replacement);
			changedEvt();
		}
		if (old == d_behavior)
			setBehavior((Behavior) replacement);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends IEgressObj>[] getTopoTypes() {
		// Occupants connect only to occupiable rooms.
		return new Class[] { IEgressOccupiable.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		// There is at most one connection: the room, or none.
		return d_loc.room != null ? Collections.singleton(d_loc.room) : Collections.emptyList();
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// A spot is open as long as no room is set, whatever type is asked about.
		return d_loc.room == null;
	}

	@Override
	public void disconnectFrom(IEgressObj conn) {
		// Only the current room counts. The location keeps its point, overlap and filter data but
		// drops the room, and TOPOLOGY fires; the room's own side is not changed here.
		if (conn == d_loc.room) {
			d_loc = new OccLocation(null, d_loc.getOverlappingAgents(), d_loc.overlapsWalls, d_loc.failsFilter, d_loc.point);
			changedEvt(MerlinData.TOPOLOGY);
		}
	}

	/**
	 * Does nothing: the room is set only through the location (setLocation, updateTopo).
	 */
	@Override
	public void connectTo(IEgressObj conn) {
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		d_loc.writeTopology(oos);
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_loc.readTopology(ois);
	}

	/** Finds the room under the occupant. */
	@Override
	public boolean updateTopo() {
		// Probes 1e-6 m above and below the point and calls setLocation only when the room
		// differs. If no room is found, setLocation repeats the search with its wider 1 mm probe
		// before accepting no room. It always returns true.
		Point3d p = getLocation();
		GeomUtil.FindResult find = GeomUtil.findRoom(getDomain(), new Point3d(p.x, p.y, p.z + 1e-6), new Point3d(p.x, p.y, p.z - 1e-6), 1);
		IEgressOccupiable room = find == null ? null : find.room;
		if (room != d_loc.room)
			setLocation(new OccLocation(room, d_loc.getOverlappingAgents(), d_loc.overlapsWalls, d_loc.failsFilter, p));
		return true;
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		// The occupant is treated as a point: both A* queries return its location whatever the
		// arguments.
		return getLocation();
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return getLocation();
	}

	@Override
	public IGeomNode getGeom() {
		// A new node is built on each call, wrapping a single point at the location.
		return GeomNodeUtil.newNode(new Point(getLocation()));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// Only a flattened Point geometry is accepted; anything else is ignored. The point is
		// copied and keeps the current room, then updateTopo finds the room under the new point.
		if (geom.flatten().getLocalGeom() instanceof Point) {
			Point3d p = ((Point) geom.flatten().getLocalGeom()).loc;
			setLocation(new OccLocation(d_loc.room, d_loc.getOverlappingAgents(), d_loc.overlapsWalls, d_loc.failsFilter, new Point3d(p)));
			updateTopo();
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Drawn as a black vertex of size 8.0.
		PropsBuilder gprops = new PropsBuilder();
		gprops.add(new IPrimProps.Vertex(Color.BLACK, 8.0));
		return new DisplayGeom(getGeom(), gprops);
	}
}
