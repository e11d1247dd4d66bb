/*
 * A service point in a queue, shown as a small circle on a surface inside a room, with location,
 * face normal and a distributed service time held in a PropertySet. Visibility and the transient
 * room are fields, and the room is saved through the topology stream. Geometry edits arrive as
 * QueueServiceGeom carrying room and normal, or as a bare Point that moves only the location.
 * Unlike QueuePathNode, a null room never unlinks here, losing the room resets the normal to +Z,
 * and a service inside a domain is filled with its parent QueueObject's colour and opacity.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinDispProps;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

public class QueueService extends NamedMerlinObj implements IQueueElement, IEgressObj {
	// FIELDS	
	static final long serialVersionUID = 0x1;

	// PROPERTIES
	public static final IPropertySet.Prop<Point3d> PROP_LOC = new IPropertySet.Prop<Point3d>(
			"QueueService.LOC", new Point3d());
	public static final IPropertySet.Prop<Vector3d> PROP_NORMAL = new IPropertySet.Prop<Vector3d>(
			"QueueService.NORMAL", GeomConstants.VEC3D_ZPOS);
	/**
	 * The default draws from a Urn built over a single 10-second value.
	 */
	public static final IPropertySet.Prop<IDistributedVal<UnitDouble>> PROP_TIME = 
			new IPropertySet.Prop<IDistributedVal<UnitDouble>>("QueueService.TIME", 
					new Urn(Collections.singleton(new UnitDouble(10.0, SI.SECOND))));
	
	public static final Set<Object> PROP_TYPES;
	
	// SETUP STATIC FIELDS
	static {
		// Insertion-ordered, and handed out as this one shared set by getPropTypes for every
		// options value.
		PROP_TYPES = new LinkedHashSet<Object>();
		PROP_TYPES.add(NAME);
		PROP_TYPES.add(MerlinData.VISIBILITY);
		PROP_TYPES.add(PROP_LOC);
		PROP_TYPES.add(PROP_NORMAL);
		PROP_TYPES.add(PROP_TIME);
	}
	
	// CONSTRUCTORS
	
	// instance fields
	private PropertySet d_props = new PropertySet();
	private boolean d_visible;
	
	@SkipDep
	private transient IEgressOccupiable d_room;
	
	// Constructs a QueueService object with the given name, location, service time,
	// room and face normal.
	// @param name the human readable name to assign to this Queue Service point
	// @param loc the location of this Queue Service point
	// @param wait the time delay to apply to each individual material that passes
	// 	through this service point
	// @param room the room or space to which this QueueService belongs
	// @param normal the normal of the face upon which this QueueService lies
	public QueueService(String name, Point3d loc, IDistributedVal<UnitDouble> wait, 
			IEgressOccupiable room, Vector3d normal) {
		// Values go straight into d_props and d_room, so no events fire and the room is not asked
		// to connectTo this service here.
		super(name);
		
		d_props.set(PROP_LOC, loc);
		d_props.set(PROP_TIME, wait);
		d_props.set(PROP_NORMAL, normal);
		d_visible = true;
		d_room = room;
	}

	// EQUALITY
	// surrogateEquals relies simply on the name, processing time, and location
	// of this Queue Service point.
	public boolean surrogateEquals(Object obj) {
		// Exact class match required; name, location and service time are compared, while normal,
		// room and visibility are not.
		if(obj == this) return true;
		else if(obj == null || !obj.getClass().equals(getClass())) return false;
		else {
			QueueService qs = (QueueService) obj;
			return Objects.equals(getName(), qs.getName()) && 
					Objects.equals(getProperty(PROP_LOC), qs.getProperty(PROP_LOC)) &&
					theUtil.equal(getProperty(PROP_TIME), qs.getProperty(PROP_TIME));
		}
	}
	
	// PROPERTIES
	
	public Set<Object> getPropTypes(int options) {return PROP_TYPES;}
	
	public void setName(String name) {
		// The extra changedEvt is fired after the name is stored, so listeners read the new name.
		super.setName(name);
		changedEvt();
	}
	
	public Point3d getLocation() {return getProperty(PROP_LOC);}
	/**
	 * Moves only the stored location; the room link is left as it is.
	 */
	public void setLocation(Point3d loc) {setProperty(PROP_LOC, loc);}
	
	public Vector3d getNormal() {return getProperty(PROP_NORMAL);}
	public void setNormal(Vector3d normal) {setProperty(PROP_NORMAL, normal);}
	
	public void setLocation(IEgressOccupiable room, Vector3d normal, Point3d loc) {
		// The location is always written, but the link is touched only for a non-null room: a null
		// room keeps the current d_room. The normal is written last, after the relink, in every
		// case.
		setLocation(loc);
		if(room != null) {
			if(getDomain() != null) {
				if(d_room != null) {
					d_room.disconnectFrom(this);
					disconnectFrom(d_room);
				}
				
				if(room != null) room.connectTo(this);
			}
			
			d_room = room;
		}
		setNormal(normal);
	}
	
	/**
	 * Raw types here, so callers get no compile-time check that the values are durations.
	 */
	public IDistributedVal getServiceTime() {
		return getProperty(PROP_TIME);
	}
	
	public void setServiceTime(IDistributedVal time) {
		setProperty(PROP_TIME, time);
	}
	
	public IEgressOccupiable getRoom() {return d_room;}
	
	public Object getRestoreObj() {return clone();}
	
	public void setGeom(IGeomNode geom) {
		setGeom(geom.flatten().getLocalGeom());
	}
	
	public void setGeom(IGeom geom) {
		// Only the QueueServiceGeom branch is batched and relinks rooms; a bare Point moves the
		// location alone, and any other geometry is ignored.
		if(geom instanceof QueueServiceGeom) {
			QueueServiceGeom sgeom = (QueueServiceGeom) geom;
			pauseUpdates();
			
			setLocation(sgeom.room, sgeom.normal, sgeom.location);
			
			resumeUpdates();
		}
		else if(geom instanceof Point)
			setLocation(((Point) geom).loc);
	}

	public IGeomNode getGeom() {
		IGeom geom;
		// Solid inside a domain and hollow outside one, e.g. before the service is added to the
		// model.
		if(getDomain() != null)
			geom = getSolidServiceGeom();
		else geom = getHollowServiceGeom();
		
		return GeomNodeUtil.newNode(geom);
	}
	
	public IGeom getSolidServiceGeom() {
		return new QueueServiceGeom(getRoom(), getNormal(),
				getLocation(), true);
	}
	
	public IGeom getHollowServiceGeom() {
		return new QueueServiceGeom(getRoom(), getNormal(),
				getLocation(), false);
	}

	public QueueService clone() {
		QueueService clone = (QueueService) super.clone();
		// Gives the clone its own property set so edits on it stay apart from this service.
		clone.d_props = d_props.clone();
		
		return clone;
	}

	public void restoreFrom(Object obj) {
		if(!(obj instanceof QueueService)) return;
		
		QueueService qs = (QueueService) obj;
		pauseUpdates();
		
		d_props = qs.d_props;
		changedEvt();
		
		// Runs after the properties are swapped so the room link follows the snapshot; with a null
		// snapshot room the current link stays.
		setLocation(qs.getRoom(), qs.getNormal(), qs.getLocation());
		setVisible(qs.isVisible());
		
		resumeUpdates();
	}
	
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		// Separate ifs rather than else-if, so each branch that matches the key is applied.
		if(property instanceof IPropertySet.Prop<?>)
			setProperty((IPropertySet.Prop<T>) property, value);
		if(property == NAME)
			setName((String) value);
		if(property == MerlinData.VISIBILITY)
			setVisible((Boolean) value);
	}
	
	public <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
		// Fires the keyed event even when the value is unchanged.
		d_props.set(prop, value);
		changedEvt(prop);
	}
	
	public Object getProperty(Object property) {
		// NAME and VISIBILITY match by identity; other Prop keys read d_props; anything else
		// yields NOT_SUPPORTED.
		if(property == NAME) return getName();
		else if(property == MerlinData.VISIBILITY) return isVisible();
		else if(property instanceof IPropertySet.Prop<?>)
			return getProperty((IPropertySet.Prop<?>) property); 
		else return NOT_SUPPORTED;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertySet.Prop<T> prop) {
		return (T) d_props.get(prop);
	}
	
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Without Merlin display props nothing is drawn.
		if(!(props instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
		
		IMerlinDispProps globalProps = (IMerlinDispProps) props;
		IGeomNode geom = getGeom();
		
		PropsBuilder qsProps = new PropsBuilder();
		IPrimProps eprops = globalProps.getEdgeProps(this,
				IMerlinDispProps.EgressType.QUEUE_SERV, Color.BLACK, 1F);
		qsProps.add(eprops);
		
		// Faces are added only inside a domain. The hierarchy parent is cast to QueueObject and
		// dereferenced, so a service in a domain needs a QueueObject parent to supply colour and
		// opacity.
		if(getDomain() != null) {
			QueueObject parent = (QueueObject) ((MerlinData) getDomain()).
					hierarchy.getParent(this);
			Color baseColor = parent.getColor();
			float opacity = parent.getOpacity();
			
			IPrimProps fprops = globalProps.getFaceProps(this,
					IMerlinDispProps.EgressType.QUEUE_SERV, null, baseColor, opacity);
			qsProps.add(fprops);
		}
		
		// The centre vertex is size 8, smaller than a path node's 12.
		qsProps.add(new IPrimProps.Vertex(Color.BLACK, 8.0));
		
		return new DisplayGeom(geom, qsProps);
	}
	
	public boolean isVisible() {return d_visible;}
	
	public void setVisible(boolean visible) {
		// Fires only on a real change.
		if(isVisible() != visible) {
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}
	
	// IEgressObj ----------------------------------------------------------
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] {IEgressOccupiable.class};
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		// Zero or one connection: the room if set.
		return d_room == null ? Collections.EMPTY_LIST :
			Arrays.asList(new IEgressOccupiable[]{d_room});
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// Open exactly when no room is linked, whatever type is asked about.
		return d_room == null;
	}

	@Override
	public void disconnectFrom(IEgressObj conn) {
		// Identity match. Dropping the room also resets the normal to +Z, which fires its own
		// keyed event before the general one.
		if(conn == d_room) {
			d_room = null;
			setProperty(PROP_NORMAL, GeomConstants.VEC3D_ZPOS);
			changedEvt();
		}
	}

	@Override
	public void connectTo(IEgressObj conn) {
		if(conn instanceof IEgressOccupiable) {
		}
	}
	
	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		// The transient room is carried in the topology stream instead.
		oos.writeObject(d_room);
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Sets the field directly, with no connectTo call and no event.
		d_room = (IEgressOccupiable) ois.readObject();
	}
	
	// updateTopo updates the room to which the QueueService point is connected
	// based on its position by raytracing downwards
	@Override
	public boolean updateTopo() {
		// Probes from 1e-6 above to 1e-6 below the location; on a hit the service moves to room.p
		// with the found room and normal, and true is returned either way.
		GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData) getDomain(),
				new Point3d(getLocation().x, getLocation().y, getLocation().z + 1e-6),
				new Point3d(getLocation().x, getLocation().y, getLocation().z - 1e-6), 1);
		
		if(room != null) {
			setLocation(room.room, room.faceNormal, room.p);
			changedEvt();
		}
		
		return true;
	}
	
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		// Path search treats the service as its location, whatever the arguments.
		return getLocation();
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return getLocation();
	}
	
	private static class QueueServiceGeom extends GeomUtil.ACircleGeometry {
		// FIELDS
		private static final long serialVersionUID = 6888058928107634877L;
		private final boolean d_solid;
		
		public QueueServiceGeom(IEgressOccupiable room, Vector3d normal,
				Point3d location, boolean solid) {
			// Radius 0.25 and no child geometry; the solid flag is also kept locally so rebuilt
			// copies keep it.
			super(room, normal, location, 0.25, solid, new IGeom[0]);
			d_solid = solid;
		}
		
		@Override
		protected IGeom constructTransformedGeom(GeomUtil.FindResult find, Point3d newLoc, double radius) {
			// The radius argument is not used, so every copy keeps 0.25; with no room found, the
			// copy gets a null room and +Z normal.
			if(find == null) 
				return new QueueServiceGeom(null, GeomConstants.VEC3D_ZPOS, newLoc, d_solid);
			else return new QueueServiceGeom(find.room, find.faceNormal, newLoc, d_solid);
		}
		
		@Override
		public Collection<? extends IHandle> generateManipHandles() {
			// One location handle of AREA type moves the whole circle.
			return Arrays.asList(new GeomUtil.LocationHandle(this,
					GeomUtil.LocationHandle.GEOM_TYPE.AREA));
		}
		
		@Override
		public GeomUtil.ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius) {
			// Also ignores the radius argument and keeps the solid flag.
			return new QueueServiceGeom(room, normal, location, d_solid);
		}
	}
}
