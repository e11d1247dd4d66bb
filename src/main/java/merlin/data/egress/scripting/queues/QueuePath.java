/*
 * Groups queue path nodes into an ordered path inside a queue and keeps a cached geometry of their
 * locations. The cached geometry is a PolyLine, Point or empty geometry held in d_lastKnownGeom.
 * Geometry passed in through setGeom is written back onto the nodes by position. For undo,
 * getRestoreObj copies the cached geometry into the restore copy and restoreFrom reapplies it.
 * Property access goes through identity-compared keys. Drawing makes one arrow and one line per
 * pair of consecutive nodes, and most egress topology calls are empty, with projection handed to
 * the first node.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class QueuePath extends GeomComposite<QueuePathNode> implements IQueueElement, IEgressObj, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L; 
	
	/**
	 * Keys are compared with == in setProperty and getProperty, so callers must pass these exact
	 * constant objects.
	 */
	public static final Object FOLLOW_PATH = "QueuePath.FOLLOW_PATH";
	public static final Object CUSTOM_SPACING = "QueuePath.CUSTOM_SPACING";
	public static final Set<Object> PROP_TYPES = new LinkedHashSet<Object>();
	static
	{
		PROP_TYPES.add(NAME);
		PROP_TYPES.add(MerlinData.VISIBILITY);
		PROP_TYPES.add(FOLLOW_PATH);
		PROP_TYPES.add(CUSTOM_SPACING);
		PROP_TYPES.add(QueueObject.RESTRICTED_PROFILES);
	}
	
	private boolean d_forceFollowPath = false;
	/**
	 * The default spacing is a constant curve of 1 metre.
	 */
	private IDistributedVal<UnitDouble> d_customSpacingAmt = new ConstantCurve<UnitDouble>(new UnitDouble(1, SI.METER));
	/**
	 * Identity-based set, so two profiles are distinct unless they are the same reference.
	 */
	private Collection<OccProfile> d_restrictedProfiles = new LinkedIdentityHashSet<OccProfile>();
	
	// not undoable - geometry geom contains points for each of the path nodes (in same order) 
	// and is updated on changes and on undo
	private transient IGeom d_lastKnownGeom;
	/**
	 * Set only on the copy built by getRestoreObj and read by restoreFrom, which then clears it on
	 * the restoring object.
	 */
	private transient IGeom d_restorePointGeom;
	
	// recorded number of nodes - used to detect external collection changes (i.e. deletion of a path node)
	private transient int d_numNodes;
	
	public QueuePath(String name)
	{
		super(name);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		// Transient fields are not in the stream, so the node count and cached geometry are
		// rebuilt after the default read.
		ois.defaultReadObject();
		
		// upgrade safety 
		if (d_customSpacingAmt == null)
			d_customSpacingAmt = new ConstantCurve<UnitDouble>(new UnitDouble(1, SI.METER));
		// The stream may hold null or a non-set collection, which is replaced with an identity set
		// so the cast in getRestrictedProfiles holds.
		if (d_restrictedProfiles == null)
			d_restrictedProfiles = new LinkedIdentityHashSet<OccProfile>();
		else if (!(d_restrictedProfiles instanceof Set<?>))
		{
			// convert a non-set collection into a set
			d_restrictedProfiles = new LinkedIdentityHashSet<OccProfile>(d_restrictedProfiles);
		}
		
		// have to set d_lastKnownGeom, can't be null - 
		// it's used again to handle in-process updates and as the restore object
		d_numNodes = getNodes().size();
		updateGeom();
	}
	
	@Override
	public boolean surrogateEquals(Object obj)
	{
		if (obj == this)
			return true;
		
		// Requires the exact same class, so an instance of a subclass never equals a QueuePath.
		if (obj == null || !obj.getClass().equals(getClass()))
			return false;
		
		QueuePath qp = (QueuePath)obj;
		// Restricted profiles are compared as sets and members as lists, together with name, flag
		// and spacing.
		return Objects.equals(getName(), qp.getName()) &&
			   d_forceFollowPath == qp.d_forceFollowPath &&
			   Objects.equals(d_customSpacingAmt, qp.d_customSpacingAmt) &&
			   theUtil.surrogateSetsEqual(d_restrictedProfiles, qp.d_restrictedProfiles) &&
			   theUtil.surrogateListsEqual(getMembers(), qp.getMembers());
	}

	@Override
	public Set<Object> getPropTypes(int options) 
	{ 
		return PROP_TYPES;
	}

	public <T> void setProperty(IPropertySet.Prop<T> prop, T value)
	{
		setProperty((Object)prop, value);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object property, T value) 
	{
		// Each key is tested with its own if rather than else-if, and an unknown key is ignored
		// without error.
		if (property == NAME)
			setName((String)value);
		if (property == MerlinData.VISIBILITY)
			setVisible((Boolean)value);
		if (property == FOLLOW_PATH)
			setForceFollowPath((Boolean)value);
		if (property == CUSTOM_SPACING)
			setCustomSpacingAmt((IDistributedVal<UnitDouble>)value);
		if (property == QueueObject.RESTRICTED_PROFILES)
			setRestrictedProfiles((Set<OccProfile>)value);
	}

	@Override
	public Object getProperty(Object property) 
	{
		if (property == NAME)
			return getName();
		if (property == MerlinData.VISIBILITY)
			return isVisible();
		if (property == FOLLOW_PATH)
			return isForceFollowPath();
		if (property == CUSTOM_SPACING)
			return getCustomSpacing();
		if (property == QueueObject.RESTRICTED_PROFILES)
			return getRestrictedProfiles();
		// Unknown keys return NOT_SUPPORTED instead of null.
		return NOT_SUPPORTED;
	}

	public boolean isForceFollowPath() 
	{
		return d_forceFollowPath;
	}
	public void setForceFollowPath(boolean isForced)
	{
		d_forceFollowPath = isForced;
		// Each setter fires changedEvt right after storing its value.
		changedEvt();
	}
	
	public IDistributedVal<UnitDouble> getCustomSpacing() 
	{
		return d_customSpacingAmt;
	}
	
	public void setCustomSpacingAmt(IDistributedVal<UnitDouble> val)
	{
		d_customSpacingAmt = val;
		changedEvt();
	}
	
	public Set<OccProfile> getRestrictedProfiles()
	{
		// The cast relies on readObject turning older collections into sets and on the setter only
		// taking Sets.
		return (Set<OccProfile>)d_restrictedProfiles;
	}

	public List<String> getRestrictedProfiles_Strings()
	{
		List<String> profs = new ArrayList<String>();
		for (OccProfile prof : d_restrictedProfiles)
		{
			// One name per profile, in the set's iteration order.
			profs.add(prof.getName());
		}

		return profs;
	}
	
	public void setRestrictedProfiles(Set<OccProfile> restrictedProfiles)
	{
		d_restrictedProfiles = restrictedProfiles;
		changedEvt();
	}
	

	@Override
	public Object getRestoreObj() 
	{
		// The restore copy takes the geometry cached at this moment, so a later restoreFrom can
		// put the nodes back at these locations.
		QueuePath restorePoint = (QueuePath)super.getRestoreObj();
		
		restorePoint.d_restorePointGeom = restorePoint.d_lastKnownGeom;

		return restorePoint;
	}
	
	@Override
	public QueuePath clone() 
	{
		return (QueuePath)super.clone();
	}
	
	@Override
	public void restoreFrom(Object obj) 
	{
		if (!(obj instanceof QueuePath))
			return;
		
		QueuePath qp = (QueuePath)obj;
		// The setters below each fire changedEvt, and all of them run between pauseUpdates and
		// resumeUpdates.
		pauseUpdates();
		super.restoreFrom(obj);
		setRestrictedProfiles(qp.getRestrictedProfiles());
		setForceFollowPath(qp.isForceFollowPath());
		setCustomSpacingAmt(qp.getCustomSpacing());
		setVisible(qp.isVisible());
		// The geometry is applied only when the source came from getRestoreObj, because a plain
		// clone has a null restore geometry.
		if (qp.d_restorePointGeom != null)
			setGeom(qp.d_restorePointGeom);
		
		d_restorePointGeom = null;
		resumeUpdates();
	}
	
	@Override
	public void setGeom(IGeomNode geom)
	{
		// flatten the node graph and use its local geometry
		setGeom(geom.flatten().getLocalGeom());
	}
	
	/**
	 * Relies on point count parity with current path nodes
	 * @param geom
	 */
	public void setGeom(IGeom geom)  
	{
		pauseUpdates();
		if (geom instanceof PolyLine)
		{
			PolyLine pLine = (PolyLine)geom;
			// A vertex count that differs from the node count is ignored. With three verts and
			// three nodes, vert i goes to the i-th node in member order.
			if (pLine.verts.length == getNodes().size())
			{
				int ix = 0;
				for (QueuePathNode node : getNodes())
				{
					node.setLocationAndUpdateRoom(pLine.verts[ix++]);
				}
			}
		}
		else if (geom instanceof Point && getNodes().size() == 1)
		{
			Point p = (Point)geom;
			getNodes().iterator().next().setLocationAndUpdateRoom(p.loc);
		}
		resumeUpdates();
	}
	
	@Override
	public IGeomNode getGeom() 
	{
		// While the recorded count differs from the live member count, for example after a node
		// was removed from outside, the old cached geometry is returned until doModify records the
		// new count.
		if (d_numNodes == getMembers(QueuePathNode.class).size())
			updateGeom();
			
		return GeomNodeUtil.newNode(d_lastKnownGeom);
	}
	
	private void updateGeom()
	{
		// Two or more nodes give a PolyLine in member order, one node gives a Point, and none
		// gives EmptyGeom.
		if (getMembers(QueuePathNode.class).size() >= 2)
		{
			Point3d[] points = new Point3d[getMembers(QueuePathNode.class).size()];
			int ix = 0;
			for (QueuePathNode node : getMembers(QueuePathNode.class))
			{
				points[ix++] = node.getLocation();
			}
		
			d_lastKnownGeom = new PolyLine(points);
		}
		else if (getMembers(QueuePathNode.class).size() == 1)
		{
			QueuePathNode node = getMembers(QueuePathNode.class).iterator().next();
			d_lastKnownGeom = new Point(node.getLocation());
		}
		else
			d_lastKnownGeom = EmptyGeom.INSTANCE;
	}
	
	@Override
	public void add(ICompElement obj) 
	{	
		// ignore anything that isn't a path node
		if (!getFilter().test(obj))
			return;
				
		super.add(obj);
	}
	
	@Override
	public void addAll(Collection<? extends ICompElement> objs) 
	{
		// keep only path nodes
		super.addAll(theUtil.filter(objs, QueuePathNode.class));
	}
	
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() 
	{
		// A QueuePath only connects to occupiable egress objects.
		return new Class[] { IEgressOccupiable.class }; 
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() 
	{
		return getMembers(IEgressObj.class);
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) 
	{
		// blocked status doesn't matter here, just whether any path node can have someone join it
		for (ICompElement comp : getMembers())
		{
			// The cast relies on add and addAll admitting only path nodes. It returns true at the
			// first node with an open spot and false when there are no members.
			if (((QueuePathNode)comp).hasOpenSpots(type))
				return true;
		}
		
		return false;
	}
	
	@Override
	public void disconnectFrom(IEgressObj conn) { }

	@Override
	public void connectTo(IEgressObj conn) { }

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException { }

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException { }

	@Override
	public boolean updateTopo() { return true; }

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) 
	{
		// projection is delegated to the first node
		return ((QueuePathNode)getMembers().iterator().next()).astarProject(obj, p);
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) 
	{
		return ((QueuePathNode)getMembers().iterator().next()).astarGetSharedPt(adj);
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops)
	{
		if (!(dprops instanceof IMerlinDispProps))
			return DisplayGeom.EMPTY;
		
		IMerlinDispProps globalProps = (IMerlinDispProps)dprops;
		List<QueuePathNode> nodes = new ArrayList<QueuePathNode>(getMembers(QueuePathNode.class));
		Collection<IGeom> geoms = new ArrayList<IGeom>();
		
		// With fewer than two nodes there is no segment, so nothing is drawn.
		if (nodes.size() < 2)
			return DisplayGeom.EMPTY;
		
		PropsBuilder propBuilder = new PropsBuilder();
		
		// n nodes give n-1 segments, each from node i to node i+1.
		for (int i = 0; i < nodes.size()-1; ++i)
		{
			// Each segment adds a triangle and then a line, together with one props entry for
			// each, so geometries and props stay index-aligned for the props builder.
			geoms.addAll(getGeomsForSegment(propBuilder, globalProps, nodes.get(i), nodes.get(i+1)));
		}
		
		return new DisplayGeom(GeomNodeUtil.newNode(GeomUtil.group(geoms)), propBuilder.finalizeProps());
	}
	
	private Collection<IGeom> getGeomsForSegment(PropsBuilder drawProps, IMerlinDispProps globalProps, QueuePathNode node1, QueuePathNode node2)
	{
		Point3d p1 = node1.getLocation();
		Point3d p2 = node2.getLocation();
		
		// Coincident nodes have no direction, so no arrow or line is made.
		if (p1.equals(p2))
			return Collections.emptyList();
		
		List<IGeom> geoms = new ArrayList<IGeom>();
		
		// arrow
		double arrowSize = 0.25;
		Vector3d dir = Util3D.vectorN(p1, p2);
		Vector3d planeNormal = node2.getFaceNormal();
		Vector3d perpDir = Util3D.cross(dir, planeNormal);
		
		// The arrow tip is at p2, and the two base corners lie 0.25 back along dir and 0.25 to
		// either side along perpDir. For example, with p2=(2,0,0), dir=(1,0,0) and
		// perpDir=(0,1,0), t2=(1.75,0.25,0) and t3=(1.75,-0.25,0).
		Point3d t1 = new Point3d(p2);
		Vector3d scaledPerpDir = Util3D.scale(perpDir, arrowSize);
		Point3d t2 = Util3D.add(Util3D.sub(p2, Util3D.scale(dir, arrowSize)), scaledPerpDir);
		Point3d t3 = Util3D.sub(Util3D.sub(p2, Util3D.scale(dir, arrowSize)), scaledPerpDir);
		
		// display slightly raised (3mm up)
		TransformInfo ti = TransformUtil.translate(0, 0, 0.003).getInfo();
		
		Color c = Color.BLACK;
		float opacity = 1;
		// Without a domain the path is drawn opaque black. Otherwise the hierarchy parent is cast
		// to QueueObject for its color and opacity.
		if (getDomain() != null)
		{
			// color the path lines based on the parent queue color & opacity
			QueueObject parent = (QueueObject)((MerlinData)getDomain()).hierarchy.getParent(this);
			c = parent.getColor();
			opacity = parent.getOpacity();
		}
		
		// creating composite props for the triangle arrow and the line segment
		IPrimProps fprops = globalProps.getFaceProps(this, IMerlinDispProps.EgressType.QUEUE_PATH, null, c, opacity);
		IPrimProps deprops = globalProps.getEdgeProps(this, IMerlinDispProps.EgressType.QUEUE_PATH, c, opacity);
		
		// The triangle pairs with the face props and the line with the edge props, and both get
		// the same 3mm lift.
		Triangle t = new Triangle(t1, t2, t3).transform(ti, 0);
		geoms.add(t);
		drawProps.add(fprops);
		
		LineSeg line = new LineSeg(p1, p2).transform(ti, 0);
		geoms.add(line);
		drawProps.add(deprops);
		
		return geoms;
	}
	
	@Override
	public Composite<?> newGroup(String name) 
	{
		// we won't allow user-created groups
		return null;
	}

	@Override
	protected void doModify() 
	{
		// Recording the current count here lets getGeom rebuild the cache again after a node was
		// added or removed.
		d_numNodes = getNodes().size();
	}
	
	/**
	 * Drops path nodes whose parent is already in the collection
	 * @param md
	 * @param unprunedCollection
	 * @return the pruned collection
	 */
	public static Collection<IMerlinGeomSrc> pruneQueueTransforms(MerlinData md, Collection<? extends IMerlinGeomSrc> unprunedCollection)
	{
		// everything that isn't a path node is kept
		Collection<IMerlinGeomSrc> forSureKeep = unprunedCollection.stream()
				.filter(obj -> !(obj instanceof QueuePathNode))
				.collect(Collectors.toList());
		// Path nodes are kept only when their hierarchy parent is not among the non-node items.
		// For example, {path P, node A under P, node B under another path} becomes {P, B}, with
		// kept nodes placed after the non-nodes.
		Collection<QueuePathNode> nodes = unprunedCollection.stream()
				.filter(obj -> obj instanceof QueuePathNode)
				.map(obj -> (QueuePathNode)obj)
				.collect(Collectors.toList());

		Collection<QueuePathNode> nodesToKeep = new ArrayList<QueuePathNode>();
		for (QueuePathNode node : nodes)
		{
			// contains uses equals on the parent returned by the hierarchy.
			if (!forSureKeep.contains(md.hierarchy.getParent(node)))
				nodesToKeep.add(node);
		}
		
		forSureKeep.addAll(nodesToKeep);

		return forSureKeep;
	}

	@Override
	public Predicate<ICompElement> getFilter() 
	{
		return s_filter;
	}

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) 
	{
		assert (old != null);
		// Works on a copy. The old dependency is removed, the replacement is added only if it is
		// an OccProfile, and a null replacement just drops the old one.
		Set<OccProfile> newProfiles = new LinkedIdentityHashSet<OccProfile>(getRestrictedProfiles());
		newProfiles.remove(old);
		if (replacement != null && replacement instanceof OccProfile)
			newProfiles.add((OccProfile)replacement);
		
		// Goes through setProperty so changedEvt fires like any other profile edit.
		setProperty(QueueObject.RESTRICTED_PROFILES, newProfiles);
	}

	public void takeDepSnapshot(DepList deps)
	{
		// Records the restricted profile set as a weak dependency, which ties it to
		// replaceDependency.
		deps.add(DLink.WEAK, getRestrictedProfiles());
	}

	@Override
	public boolean canAddGroup() 
	{
		return false;
	}
	
	public Collection<QueuePathNode> getNodes()
	{
		return getMembers(QueuePathNode.class);
	}
	
	/**
	 * One shared type filter, used by add and returned from getFilter.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(QueuePathNode.class);
}
