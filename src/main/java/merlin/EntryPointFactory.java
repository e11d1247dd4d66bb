/*
 * Registers one EntryPoint per kind of model object in a static block, each built by reg from a
 * getter for its root group, a name prefix and two flags. get then returns the first registered
 * type the object is an instance of, so the order of the reg calls decides which entry point a
 * subtype receives. Each entry point's callbacks share the helpers below: checkDelete can veto a
 * deletion, otherDeleteObjs adds the objects that go with it, conflict finds a content-equal
 * object under the same root, and delete unhooks the object and removes it from its parent. Name
 * generators are cached per model and per type in a weak map.
 */
package merlin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.INamed;
import merlin.data.ImportedGeom;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.SequentialNameGen;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.material.Material;

import thunderheadeng.util.ISurrogate;

/**
 * The entry point of each kind of model object: its root group, names for new objects, what deleting one takes with
 * it and what forbids deleting it, and how it sits in the model tree (tvEntryPoint: the default tree behaviour of
 * merlin.treeview.TVEntryPoint).
 */
public class EntryPointFactory {
	/**
	 * Insertion order is what get searches in, so a type registered after one of its supertypes
	 * would never be returned.
	 */
	private static final Map<Class<?>, EntryPoint<?>> s_eps = new LinkedHashMap<>();
	/** The name generators of each model, per type. */
	private static final Map<MerlinData, Map<Class<?>, INameGenerator>> s_nameGens = new java.util.WeakHashMap<>();

	/**
	 * All state is static; the class is never instantiated.
	 */
	private EntryPointFactory() {
	}

	/** The entry point of the most specific registered type the object belongs to; null for other objects. */
	@SuppressWarnings("unchecked")
	public static <T> EntryPoint<T> get(T obj) {
		// A linear scan that returns on the first match, so a more specific type must come earlier
		// in the map.
		for (Map.Entry<Class<?>, EntryPoint<?>> e : s_eps.entrySet())
			if (e.getKey().isInstance(obj))
				return (EntryPoint<T>) e.getValue();
		// Also reached for a null object, since Class.isInstance(null) is false.
		return null;
	}

	static {
		// most specific first
		reg(QueuePathNode.class, md -> md.queues, Intl.intl("Node"), true, false);
		// The last two arguments are the indexed and movable flags, e.g. a path is both, a node
		// only indexed and a service only movable.
		reg(QueuePath.class, md -> md.queues, Intl.intl("Path"), true, true);
		reg(QueueService.class, md -> md.queues, Intl.intl("Service"), false, true);
		reg(QueueObject.class, md -> md.queues, Intl.intl("Queue"), false, true);
		reg(IBehaviorAction.class, md -> md.behaviors, Intl.intl("Action"), true, false);
		reg(Behavior.class, md -> md.behaviors, Intl.intl("Behavior"), false, true);
		// Elevator levels and doors are neither indexed nor movable.
		reg(ElevatorRoom.class, md -> md.elevators, Intl.intl("Elevator Level"), false, false);
		reg(ElevatorDoor.class, md -> md.elevators, Intl.intl("Elevator Door"), false, false);
		reg(Elevator.class, md -> md.elevators, Intl.intl("Elevator"), false, true);
		reg(ElevatorGroup.class, md -> md.elevators, Intl.intl("Elevator Group"), false, true);
		reg(Floor.class, md -> md.floors, Intl.intl("Floor"), true, false);
		reg(EgressStair.class, md -> md.floors, Intl.intl("Stair"), false, true);
		reg(EgressCorridor.class, md -> md.floors, Intl.intl("Ramp"), false, true);
		reg(EgressDoor.class, md -> md.floors, Intl.intl("Door"), false, true);
		reg(EgressRoom.class, md -> md.floors, Intl.intl("Room"), false, true);
		reg(EgressBlockage.class, md -> md.blockages, Intl.intl("Obstruction"), false, true);
		reg(OccProfile.class, md -> md.profiles, Intl.intl("Profile"), false, true);
		reg(EgressAgent.class, md -> md.agents, Intl.intl("Occupant"), false, true);
		reg(OccTarget.class, md -> md.occTargets, Intl.intl("Occupant Target"), false, true);
		reg(Attractor.class, md -> md.attractors, Intl.intl("Attractor"), false, true);
		reg(VehicleShape.class, md -> md.vehicleShapes, Intl.intl("Vehicle Shape"), false, true);
		reg(AssistedEvacTeam.class, md -> md.assistedEvacTeams, Intl.intl("Team"), false, true);
		reg(OccGroupTypeObj.class, md -> md.occGroupTypes, Intl.intl("Group Template"), false, true);
		reg(OccGroupObj.class, md -> md.occGroups, Intl.intl("Group"), false, true);
		// Members share the occupant groups' root, so their names and conflicts are looked up
		// among the groups' tree.
		reg(Proxy.class, md -> md.occGroups, Intl.intl("Member"), false, false);
		reg(OccSourceObj.class, md -> md.occSources, Intl.intl("Occupant Source"), false, true);
		reg(MeasurementRegionObj.class, md -> md.regions, Intl.intl("Region"), false, true);
		reg(JsonObj.class, md -> md.json, Intl.intl("JSON"), false, true);
		reg(Material.class, md -> md.materials, Intl.intl("Material"), false, true);
		reg(ImportedGeom.class, md -> md.sceneGeom, Intl.intl("Geometry"), false, true);
	}

	/**
	 * Building an entry for a class already in the map replaces its entry but keeps its old place
	 * in the search order. The indexed and movable answers are constants for every object of the
	 * type.
	 */
	private static <T> void reg(Class<T> type, java.util.function.Function<MerlinData, Composite<?>> root, String prefix, boolean indexed, boolean movable) {
		// The object is ignored, so every object of a type resolves to the same root of the given
		// model.
		BiFunction<MerlinData, Object, Composite<?>> rootOf = (md, obj) -> root.apply(md);
		// The expandability-style predicate is shared by all types and holds only for queue paths,
		// queues, elevators and occupant groups.
		s_eps.put(type, new EntryPoint<T>(type, new merlin.treeview.TVEntryPoint<T>(),
				(md, obj, delObjs) -> checkDelete(md, obj, delObjs),
				(md, obj) -> otherDeleteObjs(md, obj),
				(md, obj) -> conflict(md, obj, rootOf.apply(md, obj)),
				(md, obj, arg) -> delete(md, obj),
				(md, obj) -> obj instanceof QueuePath || obj instanceof QueueObject || obj instanceof Elevator || obj instanceof OccGroupObj,
				(md, obj) -> !(obj instanceof ICompElement) || ((ICompElement) obj).isVisible(),
				(md, obj, val) -> {
					// Objects that are not composite elements always report visible, and setting
					// their visibility does nothing.
					if (obj instanceof ICompElement)
						((ICompElement) obj).setVisible(val);
				},
				(md, obj) -> cast(rootOf.apply(md, obj)),
				(md, obj) -> {
					// The supplier is stored as a value of the weak map under this model, so it
					// holds the model only weakly; a strong reference would keep the map's own key
					// reachable and the entry would never clear.
					java.lang.ref.WeakReference<MerlinData> ref = new java.lang.ref.WeakReference<>(md);
					// One generator per model and type, created on the first request; later
					// requests for the same pair return it unchanged.
					return s_nameGens.computeIfAbsent(md, m -> new java.util.HashMap<>()).computeIfAbsent(type, t -> new SequentialNameGen(prefix, 2, () -> {
						// The model is read from the reference each time names are asked for, not
						// captured when the generator is made.
						MerlinData cur = ref.get();
						// The names are gathered afresh on each call, so objects added or renamed
						// since are taken into account.
						return names(cur, root.apply(cur));
					}));
				},
				(md, obj) -> indexed,
				(md, obj) -> movable));
	}

	@SuppressWarnings("unchecked")
	private static Composite<? extends ICompElement> cast(Composite<?> c) {
		return (Composite<? extends ICompElement>) c;
	}

	private static List<INamed> names(MerlinData md, Composite<?> root) {
		// Deep members, so a name used in a nested group counts as taken.
		return root.getDeepMembers(INamed.class);
	}

	/** Roots, the last floor, profile or behavior, the default and "no change" profiles cannot be deleted. */
	private static Exception checkDelete(MerlinData md, Object obj, Set<? extends IMerlinObj> delObjs) {
		// Rules are checked in order and the first failure is returned, not thrown.
		if (md.getRoots().contains(obj))
			return new IllegalArgumentException(Intl.intl("The top level groups cannot be deleted."));
		// Identity comparison with the model's two built-in profiles.
		if (obj == md.profiles.DEFAULT || obj == md.profiles.NO_CHANGE)
			return new IllegalArgumentException(Intl.intl("The default profile cannot be deleted."));
		// Uses the floor root's direct members: with floors A and B, deleting {A} passes and
		// deleting {A, B} is refused.
		if (obj instanceof Floor && delObjs.containsAll(md.floors.getMembers()))
			return new IllegalArgumentException(Intl.intl("The model must keep at least one floor."));
		// Behaviors are counted at any depth of the behavior tree.
		if (obj instanceof Behavior && delObjs.containsAll(md.behaviors.flatten(Behavior.class)))
			return new IllegalArgumentException(Intl.intl("The model must keep at least one behavior."));
		// Null means the deletion may go ahead.
		return null;
	}

	/**
	 * What goes with the object: the doors of a room that lead nowhere else, the doors of an elevator level, and the
	 * proxies standing for an occupant in occupant groups.
	 */
	private static Collection<? extends IMerlinObj> otherDeleteObjs(MerlinData md, Object obj) {
		List<IMerlinObj> others = new ArrayList<>();
		if (obj instanceof IEgressOccupiable) {
			List<IEgressConnector> doors = new ArrayList<>();
			((IEgressOccupiable) obj).getConnectors(doors);
			for (IEgressConnector door : doors) {
				// A door goes only if every component it connects is this object or null: a door
				// between room R and nothing goes with R, a door between R and S stays; a door
				// with no connected components also goes.
				boolean onlyThis = true;
				for (IEgressComp c : door.getConnectedComps())
					onlyThis &= c == null || c == obj;
				if (onlyThis)
					others.add(door);
			}
		}
		// All doors of an elevator level go, whatever else they connect.
		if (obj instanceof ElevatorRoom)
			others.addAll(((ElevatorRoom) obj).getDoors());
		// Every proxy in the model is scanned and matched by identity to the occupant.
		if (obj instanceof EgressAgent)
			for (Proxy<?> p : md.proxies.getAllProxies())
				if (p.getObj() == obj)
					others.add(p);
		// Empty when nothing else has to go.
		return others;
	}

	/**
	 * Returns the first other member of the root with the object's runtime class that is
	 * surrogate-equal to it, or null.
	 */
	@SuppressWarnings("unchecked")
	/** An object of the model that stands for the same thing (same content), e.g. a profile pasted twice. */
	private static <T> T conflict(MerlinData md, T comparable, Composite<?> root) {
		// Objects that are not surrogates, and any egress object, never conflict.
		if (!(comparable instanceof ISurrogate) || comparable instanceof IEgressObj)
			return null;
		// The object itself is skipped by identity, so only a distinct copy counts.
		for (Object o : root.getDeepMembers(comparable.getClass()))
			if (o != comparable && ((ISurrogate) comparable).surrogateEquals(o))
				return (T) o;
		return null;
	}

	/** Takes the object out of its group and its connections. */
	private static boolean delete(MerlinData md, Object obj) {
		// False, with nothing changed, for objects without a composite parent.
		if (!(obj instanceof AMerlinObj) || !(((AMerlinObj) obj).getParent() instanceof Composite))
			return false;
		if (obj instanceof IEgressObj)
			for (IEgressObj conn : new ArrayList<>(((IEgressObj) obj).getConnections()))
				conn.disconnectFrom((IEgressObj) obj);
		// The result is the parent's answer to the removal.
		return ((Composite<?>) ((AMerlinObj) obj).getParent()).remove((ICompElement) obj);
	}
}
