/*
 * A queue waypoint that sits on a surface inside an egress model and keeps a two-way link to the
 * occupiable space under it. Location and face normal live in a PropertySet, while visibility and
 * the transient room are plain fields; the room is saved separately through writeTopology and
 * readTopology. Edits arrive through setGeom, either as a PathNodeGeom from the drag handle that
 * already carries a room and normal, or as a bare Point whose room is looked up with
 * GeomUtil.findRoom. Both paths end in setLocation(room, normal, loc). Multi-step changes run
 * between pauseUpdates and resumeUpdates.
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

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;

public class QueuePathNode extends NamedMerlinObj implements IQueueElement, IEgressObj {
	// FIELDS
	static final long serialVersionUID = 0x1;	
	
	// PROPERTIES
	public static final IPropertySet.Prop<Point3d> PROP_LOCATION = new IPropertySet.Prop<Point3d>(
			"QueuePathNode.LOCATION", new Point3d());
	/**
	 * Defaults to +Z, which is also the normal used whenever no room is found under the node.
	 */
	public static final IPropertySet.Prop<Vector3d> PROP_NORMAL = new IPropertySet.Prop<Vector3d>(
			"QueuePathNode.NORMAL", GeomConstants.VEC3D_ZPOS);
	public static final Set<Object> PROP_TYPES;
	
	//SETUP STATIC FIELDS
	static {
		// Insertion order is kept, so property listings always show name, visibility, location,
		// normal in that order; getPropTypes hands out this one shared set for every options
		// value.
		PROP_TYPES = new LinkedHashSet<Object>();
		PROP_TYPES.add(NAME);
		PROP_TYPES.add(MerlinData.VISIBILITY);
		PROP_TYPES.add(PROP_LOCATION);
		PROP_TYPES.add(PROP_NORMAL);
	}
	
	// CONSTRUCTION
	
	// instance properties
	private PropertySet d_props = new PropertySet();
	/**
	 * Kept outside d_props, so VISIBILITY is routed by hand through isVisible and setVisible in
	 * getProperty and setProperty.
	 */
	private boolean d_visible;
	
	// instance fields
	@SkipDep
	private transient IEgressOccupiable d_room;
	
	// Constructs a new Queue Path Node at the specified <code>location</code>
	// with the specified <code>name</code> and <code>faceNormal</code>. The Queue
	// Path Node is assigned to the given <code>room</code>
	// @param name the name to give this Queue Path Node
	// @param location the location for this Queue Path Node
	// @param room the room to which this Queue Path Node belongs
	// @param faceNormal the normal of the face upon which this Queue Path Node
	// 	lies
	public QueuePathNode(String name, Point3d location, IEgressOccupiable room,
			Vector3d faceNormal) {
		// Values go straight into d_props and d_room, bypassing setProperty and setLocation, so no
		// change events fire and the room is not asked to connectTo this node here.
		super(name);
		
		d_props.set(PROP_LOCATION, location);
		d_props.set(PROP_NORMAL, faceNormal);
		d_visible = true;
		d_room = room;
	}
	
	// EQUALITY
	
	// SurrogateEquals relies simply on the name of this Queue Path Node and the
	// location of this Queue Path Node.
	public boolean surrogateEquals(Object obj) {
		// Classes must match exactly, so a subclass instance never compares equal; only name and
		// location are compared, not normal, room or visibility.
		if (obj == this) return true;
		else if(obj == null || !obj.getClass().equals(getClass())) return false;
		else {
			QueuePathNode qp = (QueuePathNode) obj;
			return Objects.equals(getName(), qp.getName()) && 
					Objects.equals(getProperty(PROP_LOCATION), qp.getProperty(PROP_LOCATION));
		}
	}
	
	// PROPERTIES
	
	public Set<Object> getPropTypes(int options) {return PROP_TYPES;}
	
	public Point3d getLocation() {return getProperty(PROP_LOCATION);}
	private void setLocation(Point3d loc) {
		// Fires a general changedEvt on top of the keyed event from setProperty, so each move
		// produces two events.
		setProperty(PROP_LOCATION, loc);
		changedEvt();
	}
	
	public void setLocationAndUpdateRoom(Point3d loc) {
		// Does nothing when the node has no domain. The probe runs from just above to just below
		// loc, e.g. loc (2,3,0) gives (2,3,1e-6) to (2,3,-1e-6).
		if(getDomain() != null) {
			// Raytracing down to get "room" that contains this QPN
			GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData) getDomain(),
					new Point3d(loc.x, loc.y, loc.z + 1e-6),
					new Point3d(loc.x, loc.y, loc.z - 1e-6), 1);
			
			if(room != null) {
				// The caller's loc is kept rather than any hit point; with no hit the node loses
				// its room and its normal falls back to +Z.
				setLocation(room.room, room.faceNormal, loc);
			}
			else setLocation(null, GeomConstants.VEC3D_ZPOS, loc);
		}
	}
	
	// Sets the given location and room and normal as a set. This will disconnect
	// this QPN from its old room and connect to the new room.
	public void setLocation(IEgressOccupiable room, Vector3d normal, Point3d loc) {
		// Location and normal are written before the room links change. The old link is cut from
		// both sides: the room drops this node, then this node's disconnectFrom clears d_room and
		// fires an event; only then is the new room asked to connect.
		setLocation(loc);
		setFaceNormal(normal);
		
		if(getDomain() != null) {
			if(d_room != null) {
				d_room.disconnectFrom(this);
				disconnectFrom(d_room);
			}
			
			if(room != null) room.connectTo(this);
		}
		
		// Assigned even without a domain, where no connect or disconnect calls are made.
		d_room = room;
	}
	
	public Vector3d getFaceNormal() {return getProperty(PROP_NORMAL);}
	public void setFaceNormal(Vector3d normal) {setProperty(PROP_NORMAL, normal);}
	
	public IEgressOccupiable getRoom() {return d_room;}
	
	public Object getProperty(Object property) {
		// NAME and VISIBILITY are matched by identity; other Prop keys are read from d_props, and
		// anything else yields NOT_SUPPORTED.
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
	
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		// These are separate ifs rather than else-if, so each branch that matches the key is
		// applied.
		if(property instanceof IPropertySet.Prop<?>)
			setProperty((IPropertySet.Prop<T>) property, value);
		if(property == NAME)
			setName((String) value);
		if(property == MerlinData.VISIBILITY)
			setVisible((Boolean) value);
	}
	
	public <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
		// No comparison with the old value, so setting an equal value still fires the keyed event.
		d_props.set(prop, value);
		changedEvt(prop);
	}

	/**
	 * The clone serves as the snapshot later handed to restoreFrom.
	 */
	public Object getRestoreObj() {return clone();}

	public void setGeom(IGeomNode geom) {
		setGeom(geom.flatten().getLocalGeom());
	}
	
	public void setGeom(IGeom geom) {
		// Batches the events from setLocation into one update; geometry of any other type is
		// ignored.
		pauseUpdates();
		
		if(geom instanceof PathNodeGeom) {
			PathNodeGeom nGeom = (PathNodeGeom) geom;
			
			setLocation(nGeom.room, nGeom.normal, nGeom.loc);
		}
		else if(geom instanceof Point)
			setLocationAndUpdateRoom(((Point) geom).loc);
		
		resumeUpdates();
	}

	public IGeomNode getGeom() {
		// Carrying room and normal in the geometry lets a handle edit come back through setGeom
		// without a second room lookup.
		return GeomNodeUtil.newNode(
				new PathNodeGeom(getRoom(), getFaceNormal(), getLocation()));
	}

	public QueuePathNode clone() {
		QueuePathNode clone = (QueuePathNode) super.clone();
		// The shallow clone would share d_props; copying it keeps edits on the clone from reaching
		// this node, while room and visibility are copied as they stand.
		clone.d_props = d_props.clone();
		
		return clone;
	}

	public void restoreFrom(Object obj) {
		if(!(obj instanceof QueuePathNode)) return;
		
		QueuePathNode n = (QueuePathNode) obj;
		pauseUpdates();
		
		// Replacing d_props alone does not move the room link, so setLocation below re-runs with
		// the snapshot's room to disconnect and reconnect both sides.
		d_props = n.d_props.clone();
		changedEvt();
		
		setVisible(n.isVisible());
		setLocation(n.getRoom(), n.getFaceNormal(), n.getLocation());
		
		resumeUpdates();
	}
	
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		IGeomNode geom = getGeom();
		
		PropsBuilder qpnProps = new PropsBuilder();
		// The props argument is not consulted; the node is always drawn as a black vertex of size
		// 12.
		qpnProps.add(new IPrimProps.Vertex(Color.BLACK, 12.0));
		
		return new DisplayGeom(geom, qpnProps);
	}
	
	public boolean isVisible() {return d_visible;}
	
	public void setVisible(boolean visible) {
		// Events fire only on a real change, so repeated calls with the same value are silent.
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
		// Compared by identity; any other object leaves the node unchanged.
		if(conn == d_room) {
			d_room = null;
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
		// The room field is transient, so it is written here as part of the topology stream
		// instead.
		oos.writeObject(d_room);
	}
	
	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Sets the field directly, with no connectTo call and no event.
		d_room = (IEgressOccupiable) ois.readObject();
	}
	
	// updateTopo updates the room to which the path node is connected
	// based on its position by raytracing downwards
	@Override
	public boolean updateTopo() {
		// Same vertical probe as setLocationAndUpdateRoom, but on a hit the node moves to the
		// found point room.p; with no hit nothing changes, and true is returned in both cases.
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
		// Path search treats the node as a single point, so both projection and shared point are
		// its location whatever the arguments.
		return getLocation();
	}
	
	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return getLocation();
	}
	
	/**
	 * Immutable point that also carries the room and normal found for it, so a drag result keeps
	 * them.
	 */
	private static class PathNodeGeom extends Point {
		// FIELDS
		private static final long serialVersionUID = 7808890574273286294L;
		
		public final IEgressOccupiable room;
		public final Vector3d normal;
		
		public PathNodeGeom(IEgressOccupiable room, Vector3d normal, Point3d loc) {
			super(loc);
			this.room = room;
			this.normal = normal;
		}
		
		public Collection<? extends IHandle> generateManipHandles() {
			return Arrays.asList(new PathNodeManipHandle(this));
		}
	}
	
	private static class PathNodeManipHandle implements IHandle {
		private PathNodeGeom geom;
		
		public PathNodeManipHandle(PathNodeGeom geom) {
			this.geom = geom;
		}
		
		public boolean equals(Object obj) {
			// Any two handles of this class compare equal, whatever geometry they hold.
			return obj == this || obj instanceof PathNodeManipHandle;
		}
		
		public IGeomNode getGeom() {return GeomNodeUtil.newNode(geom);}
		public Pair<SnapMode, IIsectFilter> getPickFilter() {return null;}
		public ISnapConstraint getConstraint(Point3d handleLoc) {return null;}
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {}
		
		/**
		 * Holds a read lock on the application data during the lookup and releases it in finally
		 * even when the lookup throws. With no room at newLoc the drag step is rejected with
		 * ManipException; otherwise the new geometry is placed exactly at newLoc with the found
		 * room and normal.
		 */
		public Object modify(Point3d newLoc) throws ManipException {
			MerlinData md = MerlinApp.getApp().getData();
			md.beginRead();
			try {
				GeomUtil.FindResult room = GeomUtil.findRoom(MerlinApp.getApp().getData(),
						newLoc, 0);
				
				if(room == null) throw new ManipException();
				else geom = new PathNodeGeom(room.room, room.faceNormal, newLoc);
				
				return geom;
			}
			finally {
				md.endRead();
			}
		}
		
		/**
		 * Returns the last geometry accepted by modify, or the starting geometry if no step
		 * succeeded.
		 */
		public Object end() {return geom;}
	}
}
