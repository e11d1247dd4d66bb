/*
 * Represents a room as a non-manifold Model of walkable faces, together with capacity, occupancy,
 * material, speed modifier and tags. Its connections are an identity set that other objects fill
 * by calling connectTo; doors do this from their updateTopo. cleanup reruns updateTopo on every
 * non-room object. For export, getInfernoGeom collects the blockages connected to the room and
 * passes them to intersectBlockages. That method projects each face to the xy plane, splits it
 * along the blockage footprints, and lifts the pieces back onto the face's plane, tagging each
 * piece with the groups of the blockages over it.
 */
package merlin.data.egress.geom;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AreaUtil;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;

/**
 * A room: a walkable surface (a non-manifold model of faces) with its settings. Its topology is the set of objects
 * connected to it: doors on its edges, occupants, waypoints, targets, blockages standing on it.
 */
public class EgressRoom extends AEgressComp implements IEgressOccupiable {
	private static final long serialVersionUID = 1L;

	private static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, MerlinData.COLOR, MerlinData.OPACITY, MerlinData.MATERIAL,
			MerlinData.ENABLED, MerlinData.VISIBILITY, SPEED_MODIFIER });

	/**
	 * Starts as an empty model. isModelCached is true unless the model is set to null.
	 */
	private Model d_model = new Model();
	/**
	 * Capacity defaults to a constant count of 50, with capacity checking off.
	 */
	private IOccCount d_capacity = new ConstOccCount(50);
	private boolean d_capacityEnabled;
	private Occupancy d_occupancy = new Occupancy(new ConstOccCount(0));
	private IMaterial d_material;
	private SpeedModifier d_speedModifier = SpeedModifier.DEFAULT;
	/**
	 * An immutable empty set by default. setTags stores whatever set it is given, without a change
	 * check.
	 */
	private Set<String> d_tags = Collections.emptySet();
	/**
	 * Identity-based and insertion-ordered, so two distinct but equal objects are both kept. It is
	 * not serialized; readObject and clone reset it, and readTopology refills it.
	 */
	@SkipDep
	private transient Set<IEgressObj> d_conns = new LinkedIdentityHashSet<>();

	public EgressRoom(String name) {
		super(name);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_conns = new LinkedIdentityHashSet<>();
	}

	@Override
	public Model getModel() {
		return d_model;
	}

	public void setModel(Model model) {
		// Fires TOPOLOGY on every call, even for the same model.
		d_model = model;
		changedEvt(MerlinData.TOPOLOGY);
	}

	@Override
	public boolean isModelCached() {
		return d_model != null;
	}

	@Override
	public IOccCount getCapacity() {
		return d_capacity;
	}

	@Override
	public void setCapacity(IOccCount capacity) {
		if (!Objects.equals(d_capacity, capacity)) {
			d_capacity = capacity;
			changedEvt();
		}
	}

	@Override
	public boolean getCapacityEnabled() {
		return d_capacityEnabled;
	}

	@Override
	public void setCapacityEnabled(boolean enabled) {
		if (d_capacityEnabled != enabled) {
			d_capacityEnabled = enabled;
			changedEvt();
		}
	}

	public IMaterial getMaterial() {
		return d_material;
	}

	public void setMaterial(IMaterial material) {
		if (d_material != material) {
			d_material = material;
			changedEvt(MerlinData.MATERIAL);
		}
	}

	public SpeedModifier getSpeedModifier() {
		return d_speedModifier;
	}

	public void setSpeedModifier(SpeedModifier mod) {
		if (!Objects.equals(d_speedModifier, mod)) {
			d_speedModifier = mod;
			changedEvt(SPEED_MODIFIER);
		}
	}

	@Override
	public Set<String> getTags() {
		return d_tags;
	}

	@Override
	public void setTags(Set<String> tags) {
		d_tags = tags;
		changedEvt();
	}

	/**
	 * After rooms were moved or reshaped: finds again the rooms of the doors, occupants, targets, waypoints and
	 * blockages standing on or around them.
	 */
	public static void cleanup(MerlinData md, List<EgressRoom> rooms) {
		// An empty list is a no-op. Otherwise the work is not limited to the given rooms: every
		// egress object under every root, except occupiables, recomputes its connections.
		if (rooms.isEmpty())
			return;
		// Pausing holds the TOPOLOGY events that many updateTopo calls fire until resumeUpdates.
		md.pauseUpdates();
		for (Composite<?> root : md.getRoots())
			for (IEgressObj obj : root.getDeepMembers(IEgressObj.class))
				if (!(obj instanceof IEgressOccupiable))
					obj.updateTopo();
		md.resumeUpdates();
	}

	/** Blockages may cut rooms (not the special ones such as elevator cars). */
	public boolean getModificationsAllowed() {
		return true;
	}

	/** Edges shared with a door of the room: not walls. */
	public Predicate<Edge> getInUseEdgeFilter() {
		// The door list is taken once, when the filter is built, so doors connected later are not
		// seen by the returned predicate.
		List<IEgressConnector> doors = new ArrayList<>();
		getConnectors(doors);
		return edge -> {
			for (IEgressConnector door : doors)
				if (door instanceof EgressDoor && ((EgressDoor) door).getDoorGeom().covers(edge.v1.loc, edge.v2.loc))
					return true;
			return false;
		};
	}

	/**
	 * The room surface with the part under each blockage cut out as faces of their own, in a group of the blockage
	 * (see RoomBlockageInfo.getFaceId). Faces are cut along the blockage's outline seen from above; vertical faces are
	 * kept whole.
	 */
	public RoomBlockageInfo intersectBlockages(List<EgressBlockage> blockages) {
		// Each blockage's footprint is the union of its search model's faces as seen from above.
		List<Area> prints = new ArrayList<>();
		for (EgressBlockage blkg : blockages) {
			Area print = new Area();
			for (Face f : blkg.getSearchModel().getFaces())
				print.add(xyArea(f));
			prints.add(print);
		}
		Model model = new Model();
		RoomBlockageInfo info = new RoomBlockageInfo(model);
		int[] ids = new int[blockages.size()];
		// Ids are handed out lazily, in the order blockages first overlap a face. With blockages
		// A, B and C where only B and C overlap, B gets 2 and C gets 3, while A keeps 0 and is
		// left out of d_ids.
		int nextId = 2; // group 1 marks the boundary
		for (Face face : d_model.getFaces()) {
			// A vertical face has no area from above, so it is copied whole with its own loops and
			// no blockage groups.
			if (Math.abs(face.plane.z) < 1e-9) {
				List<Point3d[]> loops = new ArrayList<>();
				for (FaceLoop loop : face.edgeLoops)
					loops.add(loopPoints(loop));
				addFace(model, face, loops, List.of());
				continue;
			}
			// pieces of the face and the blockage groups each one is in
			List<Area> pieces = new ArrayList<>(List.of(xyArea(face)));
			List<List<Integer>> groups = new ArrayList<>(List.of(List.of()));
			for (int i = 0; i < prints.size(); i++) {
				// n is fixed before the loop so that pieces added for this blockage are not split
				// by it again. Each piece splits into its outside part (kept in place) and its
				// inside part (appended with the parent's groups plus this id). With two
				// overlapping blockages the result is pieces outside both, in A only, in B only,
				// and in both, with groups [], [2], [3] and [2,3].
				for (int j = 0, n = pieces.size(); j < n; j++) {
					Area in = new Area(pieces.get(j));
					in.intersect(prints.get(i));
					// Overlaps with about zero area, such as shared edges, neither split the face
					// nor give the blockage an id.
					if (AreaUtil.area(in, null, 0, 1e-9) < 1e-9)
						continue;
					if (ids[i] == 0)
						ids[i] = nextId++;
					pieces.get(j).subtract(prints.get(i));
					pieces.add(in);
					List<Integer> g = new ArrayList<>(groups.get(j));
					g.add(ids[i]);
					groups.add(g);
				}
			}
			// A piece emptied by subtraction yields no polygons, while a piece split into islands
			// yields several faces that share its groups.
			for (int j = 0; j < pieces.size(); j++)
				for (List<Point3d[]> loops : polygons(pieces.get(j), face.plane))
					addFace(model, face, loops, groups.get(j));
		}
		for (int i = 0; i < ids.length; i++)
			if (ids[i] != 0)
				info.d_ids.put(blockages.get(i), ids[i]);
		return info;
	}

	/** Adds a face with the groups of the original face and the extra groups. */
	private static void addFace(Model model, Face orig, List<Point3d[]> loops, List<Integer> extraGroups) {
		// A face with no groups is treated as group 0. The first group goes to addPolygonFace, and
		// the full list is then added to the new face.
		int[] groups = orig.groups.length > 0 ? orig.groups : new int[] { 0 };
		// If the model rejects the polygon, the face is skipped. Otherwise the new face is taken
		// to be the last in the model's face list.
		if (!model.addPolygonFace(groups[0], orig.plane, loops.toArray(new Point3d[0][])))
			return;
		Face f = model.getFaces().get(model.getFaces().size() - 1);
		for (int g : groups)
			f.addGroup(g);
		for (int g : extraGroups)
			f.addGroup(g);
	}

	/** The vertices of a face loop, in order. */
	private static Point3d[] loopPoints(FaceLoop loop) {
		Point3d[] pts = new Point3d[loop.edges.size()];
		for (int i = 0; i < pts.length; i++) {
			EdgeUse eu = loop.edges.get(i);
			// orient says which end of the edge starts this loop's direction.
			pts[i] = eu.orient ? eu.edge.v1.loc : eu.edge.v2.loc;
		}
		return pts;
	}

	/** The face seen from above. */
	private static Area xyArea(Face face) {
		// Even-odd winding makes inner loops holes in the outer loop, whatever their direction.
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (FaceLoop loop : face.edgeLoops) {
			Point3d[] pts = loopPoints(loop);
			for (int i = 0; i < pts.length; i++)
				if (i == 0)
					path.moveTo(pts[i].x, pts[i].y);
				else
					path.lineTo(pts[i].x, pts[i].y);
			path.closePath();
		}
		return new Area(path);
	}

	/** The polygons (outer loop first, then its holes) of an area, lifted onto the plane. */
	private static List<List<Point3d[]>> polygons(Area area, Plane3d plane) {
		List<List<Point2d>> loops = new ArrayList<>();
		double[] c = new double[6];
		List<Point2d> cur = null;
		// The flatness limit applies only to curves, and areas built from straight paths have
		// none.
		for (PathIterator it = area.getPathIterator(null, 1e-6); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO)
				loops.add(cur = new ArrayList<>());
			if (type != PathIterator.SEG_CLOSE)
				cur.add(new Point2d(round(c[0]), round(c[1])));
		}
		// Loops with fewer than three points enclose nothing and are dropped.
		loops.removeIf(l -> l.size() < 3);
		List<Path2D> paths = new ArrayList<>();
		for (List<Point2d> l : loops) {
			Path2D.Double p = new Path2D.Double();
			p.moveTo(l.get(0).x, l.get(0).y);
			for (Point2d q : l)
				p.lineTo(q.x, q.y);
			p.closePath();
			paths.add(p);
		}
		// a loop inside an odd number of others is a hole of the smallest outer loop around it
		int n = loops.size();
		int[] depth = new int[n];
		Point2d[] probes = new Point2d[n];
		for (int i = 0; i < n; i++) {
			// The probe is each loop's first vertex.
			probes[i] = loops.get(i).get(0); // loops of an area do not cross, so one vertex tells which loops hold it
			for (int j = 0; j < n; j++)
				if (j != i && paths.get(j).contains(probes[i].x, probes[i].y))
					depth[i]++;
		}
		List<List<Point3d[]>> out = new ArrayList<>();
		List<Integer> outers = new ArrayList<>();
		for (int i = 0; i < n; i++)
			if (depth[i] % 2 == 0) {
				outers.add(i);
				List<Point3d[]> poly = new ArrayList<>();
				poly.add(lift(loops.get(i), plane));
				out.add(poly);
			}
		for (int i = 0; i < n; i++) {
			if (depth[i] % 2 == 0)
				continue;
			int best = -1;
			for (int k = 0; k < outers.size(); k++) {
				int o = outers.get(k);
				// The holder must be exactly one level shallower and contain the probe. Among such
				// loops the smallest area wins, and a hole with no holder is dropped.
				if (depth[o] == depth[i] - 1 && paths.get(o).contains(probes[i].x, probes[i].y)
						&& (best < 0 || AreaUtil.area(new Area(paths.get(o)), null, 0, 1e-9) < AreaUtil.area(new Area(paths.get(outers.get(best))), null, 0, 1e-9)))
					best = k;
			}
			if (best >= 0)
				out.get(best).add(lift(loops.get(i), plane));
		}
		return out;
	}

	private static double round(double v) {
		// Rounds to 9 decimals, so 0.1234567891234 becomes 0.123456789.
		return Math.rint(v * 1e9) / 1e9;
	}

	private static Point3d[] lift(List<Point2d> loop, Plane3d plane) {
		Point3d[] pts = new Point3d[loop.size()];
		for (int i = 0; i < pts.length; i++) {
			Point2d q = loop.get(i);
			// Solves the plane equation for z. For a plane with x=0, y=0, z=1 and w=-3, every
			// point gets z=3. The divisor is nonzero because vertical faces never reach here.
			pts[i] = new Point3d(q.x, q.y, round(-(plane.x * q.x + plane.y * q.y + plane.w) / plane.z));
		}
		return pts;
	}

	/** A copy of the room model where blockages have their own face groups. */
	public static class RoomBlockageInfo {
		public final Model model;
		/**
		 * Keyed by instance, and holds only the blockages that received an id.
		 */
		private final Map<EgressBlockage, Integer> d_ids = new LinkedIdentityHashMap<>();

		RoomBlockageInfo(Model model) {
			this.model = model;
		}

		/** The face group of the blockage, -1 if it covers no face. */
		public int getFaceId(EgressBlockage blkg) {
			return d_ids.getOrDefault(blkg, -1);
		}
	}

	@Override
	public UnitDouble getArea() {
		// Sums footprints as seen from above, so a sloped face counts by its plan area and
		// vertical faces add nothing. For example, a 2 m wide ramp rising 6 m over 8 m of run
		// counts 16 m², not 20.
		double area = 0;
		for (Face face : d_model.getFaces())
			area += AreaUtil.area(xyArea(face), null, 0, 1e-9);
		return new UnitDouble(area, SI.METER.pow(2));
	}

	@Override
	public Occupancy getOccupancy() {
		return d_occupancy;
	}

	@Override
	public boolean isWalkable(Point3d p) {
		for (Face face : d_model.getFaces())
			if (Math.abs(face.plane.dot(p)) < 1e-3 && xyArea(face).contains(p.x, p.y))
				return true;
		return false;
	}

	@Override
	public boolean getOccupantsAllowed() {
		return true;
	}

	@Override
	public Set<EgressAgent> getOccupants() {
		// Builds a new set on each call by filtering the connections by type.
		return conns(EgressAgent.class);
	}

	@Override
	public Set<GotoWaypoint> getWaypoints() {
		return conns(GotoWaypoint.class);
	}

	private <T> Set<T> conns(Class<T> type) {
		Set<T> out = new LinkedIdentityHashSet<>();
		for (IEgressObj o : d_conns)
			if (type.isInstance(o))
				out.add(type.cast(o));
		return out;
	}

	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors) {
		connectors.addAll(conns(IEgressConnector.class));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends IEgressObj>[] getTopoTypes() {
		// Any egress object may connect, and hasOpenSpots sets no limit.
		return new Class[] { IEgressObj.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return Collections.unmodifiableSet(d_conns);
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return true;
	}

	@Override
	public void disconnectFrom(IEgressObj conn) {
		if (d_conns.remove(conn))
			changedEvt(MerlinData.TOPOLOGY);
	}

	@Override
	public void connectTo(IEgressObj conn) {
		// The set's add returns false for an object already present, so reconnecting fires no
		// event.
		if (d_conns.add(conn))
			changedEvt(MerlinData.TOPOLOGY);
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		oos.writeObject(new ArrayList<>(d_conns));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_conns = new LinkedIdentityHashSet<>((List<IEgressObj>) ois.readObject());
	}

	/** The other objects find the room; the room only drops connections to objects no longer in the model. */
	@Override
	public boolean updateTopo() {
		// Removes objects that left the model, without firing an event.
		d_conns.removeIf(o -> o.getDomain() == null);
		return true;
	}

	@Override
	public Point3d astarGetTestPoint() {
		// Returns the midpoint of the first edge that touches the first face, and the origin when
		// the model has no faces.
		for (Face face : d_model.getFaces())
			for (Edge e : d_model.getEdges())
				if (e.faces.contains(face)) {
					Point3d p = new Point3d(e.v1.loc);
					p.interpolate(e.v2.loc, 0.5);
					return p;
				}
		return new Point3d();
	}

	/** The point of the room nearest to p (a vertex of the room surface). */
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		// Checks only vertices, visiting each once per incident edge. An empty model returns p
		// itself.
		Point3d best = null;
		for (Edge e : d_model.getEdges())
			for (Point3d v : new Point3d[] { e.v1.loc, e.v2.loc })
				if (best == null || v.distanceSquared(p) < best.distanceSquared(p))
					best = v;
		return best == null ? p : new Point3d(best);
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		// Doors meet the room at their center, and any other neighbor falls back to the room's
		// test point.
		return adj instanceof EgressDoor ? ((EgressDoor) adj).getDoorGeom().getCenter() : astarGetTestPoint();
	}

	@Override
	public IGeomNode getGeom() {
		List<IGeom> faces = new ArrayList<>();
		for (Face face : d_model.getFaces())
			faces.add(face.toGeomFace());
		return GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(faces));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		Model model = new Model();
		MerlinData md = getDomain();
		// Uses the simulation's tolerances inside a model, and 1e-6 outside one.
		double edgeErr = md != null ? md.simParams.edgeError : 1e-6, faceErr = md != null ? md.simParams.faceError : 1e-6;
		for (IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(geom.flatten().getLocalGeom(), IFace.class))
			GeomUtil.addFaceToModel(face, true, model, 0, edgeErr, faceErr);
		setModel(model);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		if (!(props instanceof IMerlinDispProps))
			return DisplayGeom.EMPTY;
		IMerlinDispProps dprops = (IMerlinDispProps) props;
		PropsBuilder gprops = new PropsBuilder();
		gprops.add(dprops.getFaceProps(this, IMerlinDispProps.EgressType.ROOM, d_material, getColor(), getOpacity()));
		gprops.add(dprops.getEdgeProps(this, IMerlinDispProps.EgressType.ROOM, null, 1f));
		return new DisplayGeom(getGeom(), gprops);
	}

	/**
	 * The walkable faces and the walls (boundary edges not in use by doors), cut under the blockages standing on the
	 * room (those that found the room, see EgressBlockage.updateTopo), and each blockage's part of the room.
	 */
	@Override
	public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops) {
		List<EgressBlockage> blockages = new ArrayList<>();
		MerlinData md = getDomain();
		// Rooms that disallow modifications, such as elevator cars, are never cut by blockages.
		if (md != null && getModificationsAllowed())
			for (EgressBlockage blkg : md.blockages.getDeepMembers(EgressBlockage.class))
				if (blkg.getConnections().contains(this))
					blockages.add(blkg);
		// With no blockages the room's own model is exported uncut.
		RoomBlockageInfo blkgInfo = blockages.isEmpty() ? null : intersectBlockages(blockages);
		Model model = blkgInfo == null ? d_model : blkgInfo.model;
		IPrimProps faceProps = dprops.getFaceProps(this, IMerlinDispProps.EgressType.ROOM, d_material, getColor(), getOpacity());
		Predicate<Edge> inUse = getInUseEdgeFilter();
		// WALKABLE takes every face and no edge. BOUNDARY adds the edges with one face, less those
		// a door covers, because the options are 0.
		geoms.add(new InfernoGeom(this, InfernoType.WALKABLE, new EgressModelGeom(model, inUse, f -> true, e -> false, 0), faceProps));
		geoms.add(new InfernoGeom(this, InfernoType.BOUNDARY, new EgressModelGeom(model, inUse, f -> true, e -> e.faces.size() == 1, 0), faceProps));
		for (EgressBlockage blkg : blockages)
			blkg.getInfernoGeom(geoms::add, dprops, this, blkgInfo);
	}

	@Override
	public EgressRoom clone() {
		EgressRoom clone = (EgressRoom) super.clone();
		// The clone gets its own model copy and starts with no connections.
		clone.d_model = d_model.clone();
		clone.d_conns = new LinkedIdentityHashSet<>();
		return clone;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof EgressRoom))
			return;
		EgressRoom r = (EgressRoom) obj;
		// Updates stay paused so the setters' events arrive together. setModel runs last and takes
		// the source room's model instance.
		pauseUpdates();
		super.restoreFrom(obj);
		setCapacity(r.d_capacity);
		setCapacityEnabled(r.d_capacityEnabled);
		setMaterial(r.d_material);
		setSpeedModifier(r.d_speedModifier);
		setTags(r.d_tags);
		setModel(r.d_model);
		resumeUpdates();
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		// Material travels as a one-element array, and setProperty reads element 0.
		if (property == MerlinData.MATERIAL)
			return new IMaterial[] { d_material };
		if (property == SPEED_MODIFIER)
			return d_speedModifier;
		return super.getProperty(property);
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == MerlinData.MATERIAL)
			setMaterial(((IMaterial[]) value)[0]);
		else if (property == SPEED_MODIFIER)
			setSpeedModifier((SpeedModifier) value);
		else
			super.setProperty(property, value);
	}
}
