/*
 * Finds which model objects refer to which others, for example the behaviours an agent uses or the
 * materials a room or imported geometry uses. Each ReferencingType constant pairs a kind of source
 * object with where to fetch those sources from MerlinData and an extractor that reports every
 * referenced object to an IGetDepsCallback. The getObjReferences overloads turn a caller's filter
 * into a class predicate plus an object predicate. They run only the extractors whose declared
 * target types could pass the class predicate, and the callback forwards each passing
 * source–target pair to the caller's consumer.
 */
package merlin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.material.Material;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Dependencies {
	// Class filter that passes when the tested class is a subtype or a supertype of any listed
	// type. With Elevator.class listed, it passes Elevator, any subclass of it, and IMerlinObj
	// itself. The supertype case lets an interface listed in ReferencingType.targetTypes, such as
	// IEgressOccupiable, still match a request for a related class.
	private static class ClassTest<T> implements Predicate<Class<? extends T>> {
		private final Class<? extends T>[] types;
		public ClassTest(Class<? extends T>... types) {
			this.types=types;
		}
		@Override public boolean test(Class<? extends T> t) {
			for(Class<? extends T> type : types) {
				if(type.isAssignableFrom(t) || t.isAssignableFrom(type)) return true;
			}
			return false;
		}
	}
	
	// Convenience form that accepts every target class, so only referencedTest narrows which
	// targets are reported.
	public static void getObjReferences(MerlinData md, Predicate<? super IMerlinObj> referencedTest, BiConsumer<? super IMerlinObj,? super IMerlinObj> references) {
		getObjReferences(md, Predicates.alwaysTrue(), referencedTest, references);
	}
	// True only when every bit of type is also set in types; with types=5, test(5,4) is 5&4=4, so
	// true, and test(5,2) is 0, so false.
	private static boolean test(int types, int type) { return (types&type)==type; }
	
	// types is a bit mask of Type flags OR-ed together, so TYPE_ELEVATOR|TYPE_PROFILE (1|4=5)
	// reports only references to elevators and profiles.
	public static void getObjReferences(MerlinData md, int types, Predicate<? super IMerlinObj> referencedTest, BiConsumer<? super IMerlinObj,? super IMerlinObj> references) {
		Pair<Predicate<Class<? extends IMerlinObj>>,Predicate<? super IMerlinObj>> predicates = finalizePredicates(types, referencedTest);
		getObjReferences(md, predicates.v1, predicates.v2, references);
	}
	
	// Maps each set bit to its Type's class and wraps the classes in a ClassTest. A mask of 0
	// yields an empty ClassTest that rejects every class, so no reference is reported.
	private static Pair<Predicate<Class<? extends IMerlinObj>>,Predicate<? super IMerlinObj>> finalizePredicates(int types, Predicate<? super IMerlinObj> referencedTest) {
		List<Class<? extends IMerlinObj>> clazzes=new ArrayList<>();
		for(Type type : Type.values()) {
			if(test(types, type.flag)) clazzes.add(type.mtype);
		}
		return new Pair<>(new ClassTest<>(theUtil.toArray(clazzes, Class.class)), referencedTest);
	}
	
	// Keeps only the targets and drops the sources. The unchecked (T) casts hold because the class
	// predicate runs before referencedTest and short-circuits, so referencedTest only sees objects
	// whose class is assignable to type.
	public static <T extends IMerlinObj> LinkedIdentityHashSet<T> getObjReferences(MerlinData md, Class<T> type, Predicate<? super T> referencedTest) {
		final LinkedIdentityHashSet<T> result=new LinkedIdentityHashSet<>();
		getObjReferences(md, t->type.isAssignableFrom(t), o->referencedTest.test((T)o), (src, target)->result.add((T)target));
		return result;
	}
	public static <T> void getObjReferences(MerlinData md, Class<T> type, Predicate<? super T> referencedTest, BiConsumer<? super IMerlinObj,? super T> references) {
		getObjReferences(md, t->type.isAssignableFrom(t), o->referencedTest.test((T)o), (src, target)->references.accept(src, (T)target));
	}
	// For each ReferencingType that could produce a wanted target class, fetches that kind's
	// source collection from md. It hands the collection to the collection-based overload, which
	// applies the same class and object filters to each reported target.
	public static void getObjReferences(MerlinData md, Predicate<Class<? extends IMerlinObj>> types, Predicate<? super IMerlinObj> referencedTest, BiConsumer<? super IMerlinObj,? super IMerlinObj> references) {
		for(ReferencingType depType : ReferencingType.values()) {
			if(testAny(types, depType.targetTypes)) {
				getObjReferences(depType.getSources.apply(md), types, referencedTest, references);
			}
		}
	}
	// True as soon as one listed class passes the predicate; false for an empty list.
	private static boolean testAny(Predicate<Class<? extends IMerlinObj>> test, Class<? extends IMerlinObj>... types) {
		for(Class<? extends IMerlinObj> type : types) {
			if(test.test(type)) return true;
		}
		return false;
	}
	public static <T extends IMerlinObj> void getObjReferences(Collection<? extends IMerlinObj> sourceObjs, Class<T> type, Predicate<? super T> referencedTest, BiConsumer<? super IMerlinObj,? super T> references) {
		getObjReferences(sourceObjs, t->type.isAssignableFrom(t), o->referencedTest.test((T)o), (src, target)->references.accept(src, (T)target));
	}
	// Runs every ReferencingType whose target types pass the class predicate over the source
	// objects of its srcType found in sourceObjs. Each reported pair goes through the callback
	// below, which filters by the target's runtime class and then by referencedTest.
	public static void getObjReferences(Collection<? extends IMerlinObj> sourceObjs, Predicate<Class<? extends IMerlinObj>> types, Predicate<? super IMerlinObj> referencedTest, BiConsumer<? super IMerlinObj,? super IMerlinObj> references) {
		IGetDepsCallback callback=new IGetDepsCallback() {
			// Null sources or targets are ignored and checking continues. When a target matches
			// but the consumer is null, false is returned, which ends the current addRefs loop or
			// the IMPORTED_GEOM primitive loop without recording anything.
			@Override public boolean addRef(IMerlinObj src, IMerlinObj target) {
				if(src==null || target==null) return true;
				
				if(types.test(target.getClass()) && referencedTest.test(target)) {
					if(references==null) return false;
					references.accept(src, target);
				}
				
				return true;
			}
			// Rejects a whole collection by its declared element class without visiting its
			// elements; if the class passes, each element is still checked one by one.
			@Override public <TargetT extends IMerlinObj> boolean addRefs(IMerlinObj src, Class<TargetT> targetType, Collection<? extends TargetT> targets) {
				if(types.test(targetType)) {
					return addRefs(src, targets);
				} else {
					return true;
				}
			}
		};
		
		for(ReferencingType dep : ReferencingType.values()) {
			if(dep.testTypes(types)) {
				for(IMerlinObj obj : MerlinUtil.flatten(sourceObjs, dep.srcType)) {
					dep.getDeps.get(obj, callback);
				}
			}
		}
	}
	
	// Extractor that reports each object referenced by one source to the callback.
	private static interface GetDeps<SrcType extends IMerlinObj> {
		void get(SrcType source, IGetDepsCallback callback);
	}
	private interface IGetDepsCallback {
		/**
			@return true to continue; returning false stops checking any more elements in the current <i>Collection</i>.
		*/
		boolean addRef(IMerlinObj src, IMerlinObj target);
		/**
		 * Stops at the first target for which addRef returns false and passes that false on.
		 */
		default boolean addRefs(IMerlinObj src, Collection<? extends IMerlinObj> targets) {
			for(IMerlinObj target : targets) if(!addRef(src, target)) return false;
			return true;
		}
		/**
			Adds the references from <i>src</i> to <i>targets</i>, all of type <i>targetType</i>.
		*/
		<TargetT extends IMerlinObj> boolean addRefs(IMerlinObj src, Class<TargetT> targetType, Collection<? extends TargetT> targets);
	}
	
	// Selectable target kinds for the bit-mask overload. Each flag is 1 shifted by the constant's
	// position, so TYPE_ELEVATOR is 1, TYPE_ROOM is 2 and TYPE_OCC_LOC is 4096. Inserting or
	// reordering constants changes the flags that callers' masks depend on, while appending keeps
	// existing ones. An int mask holds at most 32 constants.
	public static enum Type {
		TYPE_ELEVATOR(Elevator.class),
		TYPE_ROOM(IEgressOccupiable.class),
		TYPE_PROFILE(OccProfile.class),
		TYPE_BEHAVIOR(Behavior.class),
		TYPE_MATERIAL(Material.class),
		TYPE_VEHICLE_SHAPE(VehicleShape.class),
		TYPE_AE_TEAM(AssistedEvacTeam.class),
		TYPE_DOOR(IEgressConnector.class),
		TYPE_AGENTS(EgressAgent.class),
		TYPE_QUEUE(QueueObject.class),
		TYPE_QUEUE_GROUP(QueueObjectComp.class),
		TYPE_ATTRACTOR(Attractor.class), TYPE_OCC_LOC(OccTarget.class);
		public final int flag=1<<ordinal();
		public final Class<? extends IMerlinObj> mtype;
		private Type(Class<? extends IMerlinObj> mtype) {
			this.mtype=mtype;
		}
	}
	// Reports the profile's restricted components only when isDefinedLocally is true for that
	// property; otherwise nothing is added.
	private static <T extends IMerlinObj> void addCompRestrRefs(T obj, OccProfile profile, IGetDepsCallback callback) {
		if(profile.isDefinedLocally(OccProfile.PROP_RESTRICTED_COMPONENTS)) {
			OccProfile.CompRestrictions cr = profile.<OccProfile.CompRestrictions>getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
			callback.addRefs(obj, cr.comps);
		}
	}
	// Builds a target-type list for extractors that call addCompRestrRefs, adding the room,
	// connector and elevator classes to the given extras. Without them, testTypes would skip those
	// extractors for a caller asking only about rooms, doors or elevators.
	private static Class<? extends IMerlinObj>[] getCompRestrTypes(Class<? extends IMerlinObj>... additionalTypes) {
		List<Class<? extends IMerlinObj>> types=new ArrayList<>(Arrays.asList(additionalTypes));
		types.addAll(Arrays.asList(IEgressOccupiable.class, IEgressConnector.class, Elevator.class));
		return theUtil.toArray(types);
	}
	// Each constant lists its source class, how to fetch its sources from MerlinData, its
	// extractor, and the target classes the extractor can report. The target classes are used only
	// to decide whether to run the extractor. An extractor that reports a class not covered by its
	// list, in the ClassTest sense, is silently skipped for callers who filter on that class.
	private static enum ReferencingType {
		AGENTS(EgressAgent.class,
				md->md.agents.getMembers(), (agent, callback)->{
			// Reports the parent of the agent's profile rather than the profile itself. The
			// shape's vehicle, the attractors and the component restrictions are reported only
			// when defined locally on the agent's profile.
			callback.addRef(agent, agent.getBehavior());
			callback.addRef(agent, agent.getProfile().getProfParent());
			if(agent.getProfile().isDefinedLocally(OccProfile.PROP_SHAPE)) callback.addRef(agent, ((OccProfile.OccShape)agent.getProfile().getProperty(OccProfile.PROP_SHAPE)).vehicleShape);
			if(agent.getProfile().isDefinedLocally(OccProfile.PROP_ATTRACTOR_RESTRICTIONS)) {
				((OccProfile.AttractorRestrictions)agent.getProfile().getProperty(OccProfile.PROP_ATTRACTOR_RESTRICTIONS)).attractors.forEach(attr->callback.addRef(agent, attr));
			}
			
			Dependencies.addCompRestrRefs(agent, agent.getProfile(), callback);
		}, Dependencies.getCompRestrTypes(Behavior.class, OccProfile.class, VehicleShape.class, Attractor.class)),
		ATTRACTORS(Attractor.class,
				md->md.attractors.getMembers(),
				(attractor, callback)->{
			Behavior behavior = attractor.get(Attractor.BEHAVIOR);
			// The predefined WAIT_AT_ATTRACTOR_BEHAVIOR is compared by identity and never reported
			// as a reference.
			if(behavior!=Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR) callback.addRef(attractor, behavior);
			attractor.get(Attractor.ROOMS).stream().forEach(r->callback.addRef(attractor, r));
		}, Behavior.class, IEgressOccupiable.class),
		OCC_SOURCES(OccSourceObj.class,
				md->md.occSources.getMembers(),
				(occSource, callback)->{
			// Profiles from the distribution are merged with those named by group templates whose
			// PROP_SPECIFY_PROFILES is true. Because the result is a Set, a profile appearing in
			// both places is reported once.
			Set<OccProfile> profs=occSource.get(OccSourceObj.PROP_PROFILE_DIST).getUnique(LinkedIdentityHashSet.class);
			List<OccGroupTypeObj> groupTemplates=occSource.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getUnique(ArrayList.class);
			for(OccGroupTypeObj groupType : groupTemplates) {
				if(groupType.<Boolean>getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES).booleanValue()) {
					Map<OccProfile,OccGroupTypeObj.GroupCreationDataObj> profData=groupType.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
					profs.addAll(profData.keySet());
				}
			}
			List<Behavior> behaviors=occSource.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);
			
			callback.addRefs(occSource, profs);
			callback.addRefs(occSource, behaviors);
			callback.addRef(occSource, occSource.getComponent());
		}, Behavior.class, OccProfile.class, IEgressConnector.class, IEgressOccupiable.class),
		OCC_PROFILES(OccProfile.class,
				md->md.profiles.getMembers(),
				(prof, callback)->{
			// The shape and attractor restrictions are read whether or not they are defined
			// locally, unlike the AGENTS extractor; component restrictions still need a local
			// definition.
			callback.addRef(prof, ((OccProfile.OccShape)prof.getProperty(OccProfile.PROP_SHAPE)).vehicleShape);
			addCompRestrRefs(prof, prof, callback);
			
			OccProfile.AttractorRestrictions ar = prof.<OccProfile.AttractorRestrictions>getProperty(OccProfile.PROP_ATTRACTOR_RESTRICTIONS);
			ar.attractors.forEach(attr->callback.addRef(prof, attr));
			
		}, getCompRestrTypes(VehicleShape.class, Attractor.class)),
		CHANGE_PROFILE(ChangeProfile.class,
				md->md.behaviors.flatten(ChangeProfile.class),
				(cb, callback)->{
			IUrn<OccProfile> profiles=cb.get(ChangeProfile.PROP_PROFILE_DIST);
			// A missing profile distribution yields no references instead of failing.
			if(profiles!=null) callback.addRefs(cb, profiles.getUnique());
		}, OccProfile.class),
		CHANGE_BEHAVIOR(ChangeBehavior.class,
				md->md.behaviors.flatten(ChangeBehavior.class),
				(cb, callback)->{
			IUrn<Behavior> behaviors=cb.get(ChangeBehavior.PROP_BEHAVIOR_DIST);
			if(behaviors!=null) callback.addRefs(cb, behaviors.getUnique(LinkedIdentityHashSet.class));
		}, Behavior.class),
		GOTO_EXITS(GotoExits.class,
				md->md.behaviors.flatten(GotoExits.class),
				(ge, callback)->{
			callback.addRefs(ge, ge.get(GotoExits.PROP_EXITS));
		}, EgressDoor.class),
		GOTO_ELEVATORS(GotoElevators.class,
				md->md.behaviors.flatten(GotoElevators.class),
				(ge, callback)->{
			callback.addRefs(ge, ge.getElevators());
		}, Elevator.class),
		GOTO_ROOMS(GotoRooms.class,
				md->md.behaviors.flatten(GotoRooms.class),
				(gr, callback)->{
			callback.addRefs(gr, gr.getRooms());
		}, IEgressOccupiable.class),
		GOTO_OCC_TARGETS(GotoOccTarget.class,
				md->md.behaviors.flatten(GotoOccTarget.class),
				(gol, callback)->{
			callback.addRefs(gol, gol.get(GotoOccTarget.PROP_TARGETS));
		}, OccTarget.class),
		GOTO_QUEUE(GotoQueue.class,
				md->md.behaviors.flatten(GotoQueue.class),
				(gotoQ, callback)->{
			callback.addRefs(gotoQ, gotoQ.getDestinations());
		}, QueueObject.class, QueueObjectComp.class),
		WAIT_FOR_ASSISTANCE(WaitForAssistance.class,
				md->md.behaviors.flatten(WaitForAssistance.class),
				(wfa, callback)->{
			callback.addRefs(wfa, wfa.get(WaitForAssistance.TEAMS));
		}, AssistedEvacTeam.class),
		ASSIST_OCCUPANTS(AssistOccupants.class,
				md->md.behaviors.flatten(AssistOccupants.class),
				(ao, callback)->{
			callback.addRef(ao, ao.get(AssistOccupants.TEAM));
		}, AssistedEvacTeam.class),
		JOIN_OCCUPANT_GROUP(JoinOccGroup.class,
				md->md.behaviors.flatten(JoinOccGroup.class),
				(jog, callback)->{
			callback.addRef(jog, jog.getGroup());
		}, OccGroupObj.class),
		IMPORTED_GEOM(ImportedGeom.class,
				md->md.sceneGeom.getMembers(),
				(ig, callback)->{
			int numPrims = ig.getGeom().getNumPrims(7);
			IPropsSrc props = ig.getDisplayProps();
			// Steps through the primitives in runs that share display properties, reading one
			// material per run. With 10 primitives and a first run of 4, offsets 0 and 4 are
			// visited before any later run. getUniformCount must return at least 1 or the loop
			// never advances.
			for(int offset=0;offset<numPrims; offset+=props.getUniformCount(offset, numPrims-offset)) {
				IPrimProps pprops = props.get(offset);
				// A false from the callback ends the scan of this geometry. The cast throws if a
				// primitive's material is not a Material.
				if(!callback.addRef(ig, (Material)pprops.getMaterial())) break;
			}
		}, Material.class),
		AE_TEAMS(AssistedEvacTeam.class,
				md->md.assistedEvacTeams.getMembers(),
				(team, callback)->{
			// Reports the agents in the team's assist order, which is why EgressAgent is this
			// constant's only target class.
			callback.addRefs(team, team.getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER));
		}, EgressAgent.class),
		OCC_GROUP_TYPES(OccGroupTypeObj.class,
				md->md.occGroupTypes.getMembers(),
				(group, callback)->{
			if(group.<Boolean>getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
				for(OccProfile prof : group.<Map<OccProfile,OccGroupTypeObj.GroupCreationDataObj>>getProperty(OccGroupTypeObj.PROP_PROFILE_DATA).keySet()) {
					callback.addRef(group, prof);
				}
			}
		}, OccProfile.class),
		PROXIES(Proxy.class,
				md->md.proxies.getAllProxies(),
				(proxy, callback)->{
			// Declares ICompElement as the target class, so any requested class related to it by
			// ClassTest runs this extractor.
			callback.addRef(proxy, proxy.getObj());
		}, ICompElement.class),
		ROOMS(EgressRoom.class,
				md->md.floors.getMembers(),
				(room, callback)->{
			IMaterial mat = room.getMaterial();
			callback.addRef(room, (Material)mat);
		}, Material.class),
		BLOCKAGE(EgressBlockage.class,
				md->md.blockages.getMembers(),
				(blkg, callback)->{
			// A blockage without a material property falls back to an empty array and reports
			// nothing; each present material is cast to Material.
			IMaterial[] mats = blkg.<IMaterial[]>getProp(MerlinData.MATERIAL).orElse(new IMaterial[0]);
			callback.addRefs(blkg, theUtil.map(Arrays.asList(mats), mat->(Material)mat));
		}, Material.class),
		ELEVATOR_ROOMS(ElevatorRoom.class,
				md->md.elevators.getMembers(),
				(room, callback)->{
			// The cast throws ClassCastException if the room's material is some other IMaterial
			// implementation.
			IMaterial mat = room.getMaterial();
			callback.addRef(room, (Material)mat);
		}, Material.class),
		CORRIDORS(EgressCorridor.class,
				md->md.floors.getMembers(),
				(corr, callback)->{
			IMaterial mat = corr.getMaterial();
			callback.addRef(corr, (Material)mat);
		}, Material.class);
		
		public final Class<? extends IMerlinObj> srcType;
		public final GetDeps<IMerlinObj> getDeps;
		public final Function<MerlinData,Collection<? extends ICompElement>> getSources;
		public final Class<? extends IMerlinObj>[] targetTypes;
		/**
		 * Wraps the typed extractor in an untyped one with an unchecked cast. This holds because
		 * sources are first flattened to srcType before the extractor runs. getSources is likewise
		 * cast to the common element-collection type.
		 */
		private<SrcType extends IMerlinObj> ReferencingType(Class<SrcType> srcType, Function<MerlinData,Collection<? extends ICompElement>> getSources, GetDeps<SrcType> getDeps, Class<? extends IMerlinObj>... targetTypes) {
			this.srcType=srcType;
			this.getDeps=(source, callback)->getDeps.get((SrcType)source, callback);
			this.getSources=(Function<MerlinData,Collection<? extends ICompElement>>) getSources;
			this.targetTypes=targetTypes;
		}
		/**
		 * True when any declared target class passes the caller's class predicate, so the
		 * extractor is worth running.
		 */
		public boolean testTypes(Predicate<Class<? extends IMerlinObj>> test) {
			return testAny(test, targetTypes);
		}
	}
}
