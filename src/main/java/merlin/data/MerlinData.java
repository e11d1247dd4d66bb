package merlin.data;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import inferno.sim.VehicleBody;
import merlin.Intl;
import merlin.data.camera.CameraList;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.scripting.ScriptObj;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.Dependencies;
import merlin.util.Hierarchy;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;

/**
 * The whole model: the root groups of every kind of object, the simulation parameters and the name generators.
 * It is the domain of every object in it: objects send their change events here, batched while updates are paused.
 */
public class MerlinData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Kinds of change (event types) and shared property keys. */
	public static final Object VISIBILITY = "MerlinData.VISIBILITY";
	public static final Object ENABLED = "MerlinData.ENABLED";
	public static final Object TOPOLOGY = "MerlinData.TOPOLOGY";
	public static final Object CHILD_ADDED = "MerlinData.CHILD_ADDED";
	public static final Object CHILD_REMOVED = "MerlinData.CHILD_REMOVED";
	public static final Object CHILDREN_CHANGED = "MerlinData.CHILDREN_CHANGED";
	public static final Object PARENT_CHANGED = "MerlinData.PARENT_CHANGED";
	public static final Object MESH_CHANGED = "MerlinData.MESH_CHANGED";
	public static final Object SELECTION_CHANGED = "MerlinData.SELECTION_CHANGED";
	public static final Object PREFS_CHANGED = "MerlinData.PREFS_CHANGED";
	public static final Object SUPPORTED_PROPS_CHANGED = "MerlinData.SUPPORTED_PROPS_CHANGED";
	public static final Object MODEL_BACKUP_RESTORED = "MerlinData.MODEL_BACKUP_RESTORED";
	public static final IPropertySet.Prop<Color> COLOR = new IPropertySet.Prop<>("MerlinData.COLOR", new Color(204, 204, 204));
	public static final IPropertySet.Prop<IMaterial[]> MATERIAL = new IPropertySet.Prop<>("MerlinData.MATERIAL", new IMaterial[] { null });
	public static final IPropertySet.Prop<IOpacity> OPACITY = new IPropertySet.Prop<>("MerlinData.OPACITY", new Opacity(1f));

	public FloorComposite floors = new FloorComposite();
	public ElevatorRoot elevators = new ElevatorRoot();
	public EgressBlockageComp blockages = new EgressBlockageComp();
	public OccProfileComp profiles = new OccProfileComp();
	public BehaviorRoot behaviors = new BehaviorRoot();
	public EgressAgentComp agents = new EgressAgentComp();
	public OccTargetComp occTargets = new OccTargetComp();
	public AttractorComp attractors = new AttractorComp();
	public QueueObjectComp queues = new QueueObjectComp();
	public AssistedEvacTeamComp assistedEvacTeams = new AssistedEvacTeamComp();
	public VehicleShapeComp vehicleShapes = new VehicleShapeComp();
	public GeomComposite<ImportedGeom> sceneGeom = new GeomComposite<>(Intl.intl("Imported Geometry"));
	public Composite<OccSourceObj> occSources = new Composite<>(Intl.intl("Occupant Sources"));
	public Composite<OccGroupObj> occGroups = new Composite<>(Intl.intl("Occupant Groups"));
	public OccGroupTypeObj.OccGroupTypeComp occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
	public MaterialDB materials = new MaterialDB();
	public MeasurementRegions regions = new MeasurementRegions();
	public Composite<JsonObj> json = new Composite<>(Intl.intl("JSON"));
	public CameraList cameras = new CameraList();
	public Composite<ScriptObj> customScripts = new Composite<>(Intl.intl("Scripts"));
	public SimParams simParams = new SimParams();
	public Occupancy.OccAreas occAreas = new Occupancy.OccAreas();

	public SequentialNameGen blockageNameGen = new SequentialNameGen(Intl.intl("Obstruction"), 2);
	public SequentialNameGen queuePathNameGen = new SequentialNameGen(Intl.intl("Path"), 2);
	public SequentialNameGen queueServiceNameGen = new SequentialNameGen(Intl.intl("Service"), 2);

	/** The file the model was read from or last saved to, null for a new model. */
	public transient String filename;
	public transient Hierarchy hierarchy;
	public transient MerlinSelectionModel selection;
	public transient Proxy.Registry proxies;
	public transient GeomLocation geomLocation;
	/** True when the model changed since it was opened or saved. */
	public transient boolean modified;
	public transient ModelBackup backup;
	private transient ModelEvents d_events;
	private final transient boolean d_gui;
	private transient Map<Integer, IMerlinObj> d_idOwners;
	private int d_nextResultsId;
	private transient ReentrantReadWriteLock d_lock;

	/** @param gui true when the model is edited in the user interface (ui tasks then run on the Swing event thread). */
	public MerlinData(boolean gui) {
		d_gui = gui;
		d_events = new ModelEvents();
		d_lock = new ReentrantReadWriteLock();
		init();
	}

	/** Sets up the helpers and puts every object into this model. */
	private void init() {
		hierarchy = new Hierarchy(this);
		selection = new MerlinSelectionModel(this);
		proxies = new Proxy.Registry(this);
		geomLocation = new GeomLocation();
		backup = new ModelBackup();
		d_idOwners = new HashMap<>();
		blockageNameGen.setUsed(() -> blockages.flatten(INamed.class));
		queuePathNameGen.setUsed(() -> queues.getDeepMembers(INamed.class));
		queueServiceNameGen.setUsed(() -> queues.getDeepMembers(INamed.class));
		for (Composite<?> root : getRoots())
			root.setDomain(this, null);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_events = new ModelEvents();
		d_lock = new ReentrantReadWriteLock();
		init();
	}

	/** The results id of an object joining the model: its own if it has one not yet used, else a new one. */
	int resultsId(IMerlinObj obj, int id) {
		if (id < 0 || d_idOwners.getOrDefault(id, obj) != obj) {
			while (d_idOwners.containsKey(d_nextResultsId))
				d_nextResultsId++;
			id = d_nextResultsId++;
		}
		d_idOwners.put(id, obj);
		return id;
	}

	/** The root groups, in the order the model tree shows them. */
	public List<Composite<?>> getRoots() {
		List<Composite<?>> roots = new ArrayList<>();
		roots.add(floors);
		roots.add(elevators);
		roots.add(blockages);
		roots.add(profiles);
		roots.add(behaviors);
		roots.add(agents);
		roots.add(occTargets);
		roots.add(attractors);
		roots.add(queues);
		roots.add(assistedEvacTeams);
		roots.add(vehicleShapes);
		roots.add(sceneGeom);
		roots.add(occSources);
		roots.add(occGroups);
		roots.add(occGroupTypes);
		roots.add(materials);
		roots.add(regions);
		roots.add(json);
		roots.add(cameras);
		roots.add(customScripts);
		return roots;
	}

	/** The root groups (children of the model in the tree). */
	public List<Composite<?>> getChildren() {
		return getRoots();
	}

	/** True if the events include loading another model's content (loadFrom): what showed the old content shows the new. */
	public static boolean isReloaded(Events events) {
		return isChanged(events, MODEL_BACKUP_RESTORED);
	}

	/** True if the events include a change of the model of the type (e.g. SELECTION_CHANGED). */
	public static boolean isChanged(Events events, Object type) {
		for (EventChannel<? extends MerlinData> channel : events.getAffectedChannels(MerlinData.class))
			if (channel.containsChange(type))
				return true;
		return false;
	}

	/** Takes over the whole content of another model (e.g. one just read from a file). */
	public void loadFrom(MerlinData other) {
		beginWrite();
		try {
			floors = other.floors;
			elevators = other.elevators;
			blockages = other.blockages;
			profiles = other.profiles;
			behaviors = other.behaviors;
			agents = other.agents;
			occTargets = other.occTargets;
			attractors = other.attractors;
			queues = other.queues;
			assistedEvacTeams = other.assistedEvacTeams;
			vehicleShapes = other.vehicleShapes;
			sceneGeom = other.sceneGeom;
			occSources = other.occSources;
			occGroups = other.occGroups;
			occGroupTypes = other.occGroupTypes;
			materials = other.materials;
			regions = other.regions;
			json = other.json;
			cameras = other.cameras;
			customScripts = other.customScripts;
			simParams = other.simParams;
			occAreas = other.occAreas;
			blockageNameGen = other.blockageNameGen;
			queuePathNameGen = other.queuePathNameGen;
			queueServiceNameGen = other.queueServiceNameGen;
			filename = other.filename;
			d_nextResultsId = other.d_nextResultsId;
			init();
			d_events.changed(this, MODEL_BACKUP_RESTORED);
			modified = false;
		} finally {
			endWrite();
		}
	}

	/**
	 * Runs a task on the Swing event thread and returns its result (directly when the model is not edited in the user
	 * interface, or already on that thread).
	 */
	public <T> T ui(Supplier<T> task) {
		if (!d_gui || EventQueue.isDispatchThread())
			return task.get();
		List<T> result = new ArrayList<>(1);
		try {
			EventQueue.invokeAndWait(() -> result.add(task.get()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CancellationException();
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
		return result.get(0);
	}

	/** Runs a task on the Swing event thread later (now when the model is not edited in the user interface). */
	public void uiLater(Runnable task) {
		if (d_gui)
			EventQueue.invokeLater(task);
		else
			task.run();
	}

	/** The materials objects of the model use. */
	public Set<Material> getMaterialsInUse() {
		return Dependencies.getObjReferences(this, Material.class, m -> true);
	}

	/**
	 * Where an occupant of the profile (its size drawn with the seed) would stand at the point: the room under it, the
	 * occupants it would overlap, whether it would overlap a wall (closer than its radius plus the clearance) and
	 * whether the room fails the filter.
	 * @param orient the occupant's orientation (radians), turning a vehicle with it
	 */
	public OccLocation findValidOccLocation(OccProfile prof, long seed, Point3d p, double orient, double clearance, Predicate<? super IEgressOccupiable> filter) {
		double r = occRadius(prof, seed);
		GeomUtil.FindResult find = GeomUtil.findRoom(this, new Point3d(p.x, p.y, p.z + 1e-3), new Point3d(p.x, p.y, p.z - 1e-3), 1);
		if (find == null)
			return new OccLocation(null, Collections.emptyList(), false, false, new Point3d(p));
		Point3d loc = find.p;
		boolean walls = false;
		for (Edge e : find.room.getModel().getEdges())
			if (e.faces.size() == 1 && distXY(loc, e.v1.loc, e.v2.loc) < r + clearance - 1e-9)
				walls = true;
		if (walls && find.room instanceof EgressRoom) {
			Predicate<Edge> inUse = ((EgressRoom) find.room).getInUseEdgeFilter();
			walls = false;
			for (Edge e : find.room.getModel().getEdges())
				if (e.faces.size() == 1 && !inUse.test(e) && distXY(loc, e.v1.loc, e.v2.loc) < r + clearance - 1e-9)
					walls = true;
		}
		List<EgressAgent> overlaps = new ArrayList<>();
		Random rnd = new Random();
		for (EgressAgent a : agents.flatten(EgressAgent.class)) {
			Point3d q = a.getLocation();
			double ra = ((UnitDouble) a.calcDistributedProfileVal(OccProfile.PROP_DIAMETER, rnd)).getValue(SI.METER) / 2;
			if (Math.abs(q.z - loc.z) < 1 && Math.hypot(q.x - loc.x, q.y - loc.y) < r + ra - 1e-9)
				overlaps.add(a);
		}
		return new OccLocation(find.room, overlaps, walls, !filter.test(find.room), loc);
	}

	/** The radius of an occupant of the profile: of its vehicle, else half its drawn diameter. */
	private static double occRadius(OccProfile prof, long seed) {
		VehicleShape vs = prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
		if (vs != VehicleShape.NONE)
			return VehicleBody.computeRadius(vs.getProperty(VehicleShape.PROP_PIVOT), vs.getBodyPoints());
		return prof.getDistVal(OccProfile.PROP_DIAMETER, new Random(), seed).getValue(SI.METER) / 2;
	}

	private static double distXY(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y, len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
		return Math.hypot(a.x + t * dx - p.x, a.y + t * dy - p.y);
	}

	/** The model's file name with the extension replaced (e.g. ".txt"), or "untitled" with it for a new model. */
	public String getNewFilename(String ext) {
		if (filename == null)
			return "untitled" + ext;
		String base = new File(filename).getName().replaceFirst("[.][^.]*$", "");
		return new File(new File(filename).getParentFile(), base + ext).getPath();
	}

	public ModelEvents getEvents() {
		return d_events;
	}

	public void pauseUpdates() {
		d_events.pause++;
	}

	public void resumeUpdates() {
		if (--d_events.pause == 0)
			d_events.flush();
	}

	void changed(Object obj, Object... types) {
		d_events.changed(obj, types);
		// a blockage whose geometry changed (moved, rotated, restored) marks its topology dirty: it finds its rooms again
		if (obj instanceof EgressBlockage && Arrays.asList(types).contains(TOPOLOGY))
			((EgressBlockage) obj).updateTopo();
	}

	/** Records the element and everything in it as added. */
	void addedDeep(ICompElement obj) {
		d_events.added(obj);
		// a door (or occupant, target, ...) joining the model connects to the rooms it stands on, a room to what stands on it
		if (obj instanceof EgressRoom)
			EgressRoom.cleanup(this, Collections.singletonList((EgressRoom) obj));
		else if (obj instanceof IEgressObj && !(obj instanceof IEgressOccupiable))
			((IEgressObj) obj).updateTopo();
		if (obj instanceof Composite)
			for (ICompElement e : ((Composite<?>) obj).getMembers())
				addedDeep(e);
	}

	void removedDeep(ICompElement obj) {
		d_events.removed(obj);
		if (obj instanceof Composite)
			for (ICompElement e : ((Composite<?>) obj).getMembers())
				removedDeep(e);
	}

	public void beginRead() {
		d_lock.readLock().lock();
	}

	public void endRead() {
		d_lock.readLock().unlock();
	}

	public void beginWrite() {
		d_lock.writeLock().lock();
	}

	public void endWrite() {
		d_lock.writeLock().unlock();
	}

	/** Finds the displayed objects of the model by their bounds. */
	public class GeomLocation {
		public GeomLocation getLocator() {
			return this;
		}

		private List<IDisplayableGeomSrc> objects() {
			List<IDisplayableGeomSrc> out = new ArrayList<>();
			for (Composite<?> root : getRoots())
				out.addAll(root.getDeepMembers(IDisplayableGeomSrc.class));
			return out;
		}

		private AABox bounds(IDisplayableGeomSrc obj) {
			if (obj instanceof IMerlinGeomSrc)
				return ((IMerlinGeomSrc) obj).getBounds();
			return obj.getDisplayGeom(null).node.getBoundingBox(new AABox());
		}

		/** The box around all the displayed objects. */
		public AABox getBounds() {
			AABox box = new AABox();
			for (IDisplayableGeomSrc obj : objects())
				box.add(bounds(obj));
			return box;
		}

		/** Marks each object whose bounds the test accepts; every object is tested (options unused). */
		public void find(ITest<AABox> test, IResult<IDisplayableGeomSrc> result, int options) {
			for (IDisplayableGeomSrc obj : objects()) {
				Containment c = test.test(bounds(obj));
				if (c.positive)
					result.mark(obj, c);
			}
		}

		/** The objects of the type that the filter accepts and whose bounds the test accepts. */
		public <T> Collection<T> find(ITest<AABox> test, Class<T> type, Predicate<? super T> filter, int options) {
			List<T> out = new ArrayList<>();
			find(test, (obj, c) -> {
				if (type.isInstance(obj) && filter.test(type.cast(obj)))
					out.add(type.cast(obj));
			}, options);
			return out;
		}
	}

	/**
	 * The model's events: recorded in batches, a batch is sent to the observers when updates are no longer paused.
	 * Recording a change marks the model modified.
	 */
	public class ModelEvents {
		private final List<IEventObserver> d_observers = new ArrayList<>();
		private Events d_batch = new Events();
		private int pause;

		public void addObserver(IEventObserver obs) {
			d_observers.add(obs);
		}

		public void removeObserver(IEventObserver obs) {
			d_observers.remove(obs);
		}

		/** Records an addition; any but of an entry of the recent files list marks the model modified. */
		public void added(Object obj) {
			modified |= !(obj instanceof RecentFilesEntry);
			d_batch.added(obj);
			if (pause == 0)
				flush();
		}

		public void removed(Object obj) {
			modified = true;
			d_batch.removed(obj);
			if (pause == 0)
				flush();
		}

		/** Records a change; any change but of the selection marks the model modified. */
		public void changed(Object obj, Object... types) {
			if (types.length != 1 || types[0] != SELECTION_CHANGED)
				modified = true;
			d_batch.changed(obj, types);
			if (pause == 0)
				flush();
		}

		private void flush() {
			if (d_batch.isEmpty())
				return;
			Events batch = d_batch;
			d_batch = new Events();
			for (IEventObserver obs : new ArrayList<>(d_observers))
				obs.update(batch);
		}
	}
}
