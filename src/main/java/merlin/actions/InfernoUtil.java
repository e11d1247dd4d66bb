/*
 * Converts a Merlin project model (MerlinData) into the simulation engine's run parameters and
 * knowledge base (KB). mkInfernoParam copies project settings into a Param. mkInfernoKB then fills
 * a KB in a fixed order: navigation mesh and nodes, elevators, attractors, queues, teams, targets,
 * behaviors, profiles, occupants, groups, sources and JSON objects. Identity maps from editor
 * objects to simulation objects are passed from each step to the later ones that look them up.
 * Change-behavior goals, change-profile goals and assisted-evacuation teams are created incomplete
 * and finished once the objects they refer to exist. InfernoGetter builds a mesh-only KB for
 * path-length queries and parallel clustering work.
 */
package merlin.actions;

import common.data.SpeedInSmoke;
import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.ElevatorLevel;
import inferno.data2.EvacElevator;
import inferno.data2.IElevator;
import inferno.data2.ITimeEstimate;
import inferno.data2.Material;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AbandonOccTargetsGoal;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.ElevatorGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IWaitUntilSrc;
import inferno.data2.ai.OccTargetGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.QueueGoal;
import inferno.data2.ai.RemoveSelfGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.IFunction1d;
import inferno.geom.Inter;
import inferno.parse2.SimpleParser;
import inferno.sim.BehaviorSim;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.path.PathGen;

import java.awt.Color;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Color4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.IGetJson;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.SimParams;
import merlin.data.camera.Camera;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.WaitUntilEnd;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.scripting.ScriptObj;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.PiecewiseFunction1d;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.mv.MerlinColors;
import merlin.mv.displays.MerlinDispProps;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.mtproc.MTListProcessor;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class InfernoUtil {
	
	/**
	 * Units used to read UnitDouble values into the plain doubles the engine takes: meters and
	 * seconds, velocity derived as meters per second, and occupant density as one over square
	 * meters.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit TIME_UNIT = SI.SECOND;
	public static final Unit VEL_UNIT = LENGTH_UNIT.divide(TIME_UNIT);
	public static final Unit OCC_DENSITY_UNIT = Unit.ONE.divide(SI.METER.pow(2));
	
	
	/**
	 * Keeps the text from the last backslash onward, then strips ".pth" or ".txt" endings
	 * case-insensitively. The loop repeats so stacked endings all go, e.g. "run.txt.PTH" loses
	 * four characters twice and becomes "run".
	 */
	public static String rootFn(String pthFn) {
		int ixSlash = pthFn.lastIndexOf('\\');
		if (ixSlash > -1) {
			pthFn = pthFn.substring(ixSlash);			
		}
		
		while (pthFn.toLowerCase().endsWith(".pth") || pthFn.toLowerCase().endsWith(".txt")) {
			pthFn = pthFn.substring(0, pthFn.length() - 4);	
		}
		return pthFn;		
	}

	
	/**
	 * Builds the engine Param from the project's SimParams, converting each UnitDouble to a double
	 * in SI units. rootFn and dir name the run and also derive the imported visual geometry and
	 * views file paths through FileUtil.
	 */
	public static Param mkInfernoParam(MerlinApp app, MerlinData md, File dir, String rootFn, boolean debug) {		
		SimParams sp = md.simParams;		
		Param p = new Param(rootFn, dir.getAbsolutePath());
		Unit invOccDensityu = SIUS.unit(3);
		
		// simulation params
		p.max_time = sp.runTimeMaxFlag ? sp.runTimeMax.getValue(SI.SECOND) : 0;
		
		p.show_vis = sp.showVis;
		p.reactive_steering = sp.reactiveSteering;
		// Inertia follows the reactive steering flag, so it is on exactly when steering is on.
		p.inertia = sp.reactiveSteering;
		p.vel_from_density = !sp.reactiveSteering;	// without reactive steering, velocity is derived from density
		// The specific flow rate cap depends on the steering mode: without reactive steering it is
		// fixed at 1.32; with steering and door queues it is the user value; with steering but no
		// door queues it is positive infinity, so no cap applies.
		if (!sp.reactiveSteering) {
			p.specific_flowrate_max = 1.32;
		} else if (sp.useDoorQueues) {
			p.specific_flowrate_max = sp.specificFlowSteering.getValue(SIUS.unit(12));
		} else {
			p.specific_flowrate_max = Double.POSITIVE_INFINITY;
		}
		p.door_flow_from_density = sp.doorFlowDensityFlag;
		p.density_max = sp.densityMax.getValue(invOccDensityu);
		p.handle_collisions = sp.handleCollisions;
		p.force_separation = sp.forceSeparation;
		p.boundary_layer = sp.doorBoundaryLayer.getValue(SI.METER);		
		
		p.dt_csv_data = sp.dtCSV.getValue(SI.SECOND);
		p.dt_init = sp.dtSim.getValue(SI.SECOND);
		p.dt_vis = sp.dtVis.getValue(SI.SECOND);
		p.dt_wall_meta = sp.dtStatus.getValue(SI.SECOND);
		p.dt_snapshot = sp.dtSnapshot.getValue(SI.SECOND);
		p.social_distance_csv_output = sp.socialDistanceEnable;
		p.social_distance_value = sp.socialDistance.get(SI.METER);
		
		p.min_flowrate_factor = sp.minFlowrateFactor;
		
		// Both paths are built from the same directory and root name as the Param itself, so the
		// files sit beside the run outputs.
		p.imported_geom = FileUtil.getVisFn(dir, rootFn).getPath();
		p.views = FileUtil.getViewsFn(dir, rootFn).getPath();
		
		p.max_trim_error = sp.maxTrimError.getValue(SI.METER);
		
		// The debug argument decides the final show_vis value, replacing the one copied from
		// sp.showVis above.
		p.show_vis = debug;
		
		p.low_speed_threshold = sp.lowSpeedThreshold.getValue(SI.METER.divide(SI.SECOND));		
		
		p.occ_csv_file_as_one = sp.occCSVFileAsOne;
		p.write_occ_params_file = sp.writeOccParamsFile;
		p.measurement_region_seekspeed = sp.measurementRegionSeekSpeed;
		
		p.smvDataEnable = sp.smvDataEnable;
		// The SMV fields are reset first so a disabled SMV link leaves a null path and zero
		// timestamp. When enabled, File.lastModified records the data file's modification time,
		// which Java reports as zero for a file that does not exist.
		p.smvDataFilePath = null;
		p.smvDataLastModified = 0;
		if (sp.smvDataEnable) {
			p.smvDataFilePath = sp.smvDataFileName;
			File f = new File(sp.smvDataFileName);
			p.smvDataLastModified = f.lastModified();
			p.smvHypoxiaLimit = sp.hypoxiaLimit.get(Unit.ONE);
		}

		p.attr_default_idle_time = sp.attractorDefaultIdleTime.get(SI.SECOND);
		p.occtarget_conflict_resolve_time = sp.occTargetConflictResolveTime.get(SI.SECOND);		
		
		return p;
	}
	
	
	/**
	 * Result bundle of mkInfernoKB: the filled KB, the identity map from editor components to
	 * simulation nodes, the extracted geometry, and every queue object in the project.
	 */
	public static class KBInfo {
		public final KB kb;
		public final Map<IEgressComp, ANode>  nodeMap;
		public final InfernoGeomInfo igeoms;
		public final Collection<QueueObject> queueList;
		
		public KBInfo(KB kb, Map<IEgressComp, ANode> nodeMap, InfernoGeomInfo igeoms, Collection<QueueObject> queueList) {
			this.kb = kb;
			this.nodeMap = nodeMap;
			this.igeoms = igeoms;
			this.queueList = queueList;
		}
	}

	/**
	 * Builds the whole simulation KB. The call order matters: the mesh must exist before anything
	 * placed on it, behaviors before profiles (ChangeProfile actions add profiles in use),
	 * profiles before occupants, and occupants before teams and groups can resolve occupant IDs.
	 * Errors that the user can act on are appended to errors rather than thrown.
	 */
	public static KBInfo mkInfernoKB(MerlinData md, Param p, final List<SimError> errors) {
		KB kb = new KB(p);
		

		TagGenerator tags = new TagGenerator(kb);
		// Both tags are recreated on every call and stored in static fields; generateGoals reads
		// their names, so they must be set before addBehaviors runs.
		TAG_LAST_GOAL_STARTED = new Tag("last_goal_started", "Last goal started", false);	
		TAG_WAIT_UNTIL_END = new Tag("+", "Waiting until end", false);
		tags.add(TAG_LAST_GOAL_STARTED);
		tags.add(TAG_WAIT_UNTIL_END);
		
		Map<IEgressComp, ANode> nodeMap = new LinkedIdentityHashMap<>();
		Map<Elevator, IElevator>  elevatorMap = new HashMap<>();
		// buildMesh runs first because attractors, targets, queues and waypoints are located by
		// looking up mesh triangles; it also fills nodeMap and elevatorMap, which most later steps
		// read.
		InfernoGeomInfo igeoms = buildMesh(md, kb, tags, errors, nodeMap, elevatorMap);
		// Attractor behaviors are gathered before addBehaviors so that behaviors used only by
		// attractors are still converted.
		Map<Attractor, Behavior> attractors = finalizeAttractors(md);		
		Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictionsMap = addCompRestrictions(md, nodeMap, igeoms, elevatorMap);
		// Queues are converted before behaviors because GotoQueue actions look their simulation
		// queues up in qMap.
		Map<QueueObject, QBaseQueue> qMap = addQueueSubUnits(md, kb, errors);
		Collection<QueueObject> qList = md.queues.flatten(QueueObject.class); 
		Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam>  aeTeams = addAssistedEvacTeams(md, kb);
		Map<OccTarget, inferno.data2.OccTarget> occTargets = addOccTargets(md, kb, errors);
		Map<OccProfile, OccProfileSim> profMap;
		
		
		Map<OccGroupObj,OccGroup> occGroups = new LinkedIdentityHashMap<>();
		Map<OccGroupObj,OccGroupType> occGroupTypes = new LinkedIdentityHashMap<>();
		
		// links each profile-changing goal to its action; resolved once the profiles are converted
		Map<ChangeProfileGoal, ChangeProfile> changeProfileMap = new LinkedIdentityHashMap<>();
		// GoalObjMaps owns the behaviorMap that addBehaviors fills and returns, along with the
		// lookups goal generation needs.
		Map<Behavior, BehaviorSim> behaviorMap = addBehaviors(md, kb, errors, tags, new GoalObjMaps(nodeMap, elevatorMap, aeTeams, changeProfileMap, qMap, occTargets), attractors);
		Map<Attractor, AttractorSim> attrMap = addAttractors(md, kb, attractors, behaviorMap, nodeMap, errors);
		Map<Pair<OccProfile.AttractorRestrictions, IDistributedVal<UnitDouble>>, Function<AttractorSim,IDistributedVal<UnitDouble>>> attrSuscp = addAttrSuscp(md, attrMap);		
		// Profiles in use depend on behaviorMap because ChangeProfile actions inside used
		// behaviors can name profiles no agent references directly.
		Set<OccProfile> profilesInUse = getProfilesInUse(md, behaviorMap);		
		Map<VehicleShape, VehicleBody> vehicleMap = addVehicleBodies(md, kb, profilesInUse);
		// Profiles are converted only after vehicles, component restrictions and attractor
		// susceptibilities exist, since convertProfile looks each of them up.
		profMap = addProfiles(profilesInUse, md, kb, vehicleMap, nodeMap, compRestrictionsMap, attrSuscp, elevatorMap, behaviorMap);
		
		Map<EgressAgent, Occupant> occMap = addOccs(md, kb, nodeMap, md.agents.flatten(EgressAgent.class), errors, vehicleMap, elevatorMap, profMap, behaviorMap, compRestrictionsMap, attrSuscp);				
		// ChangeProfileGoals were built without their profile weights; they can be completed only
		// now that profMap exists. Teams likewise need occMap to turn agents into occupant IDs.
		finishBehaviors(behaviorMap, profMap, changeProfileMap);
		finishAETeams(aeTeams, occMap);		
		
		// Groups come before sources because addOccSources looks up the group types that
		// addOccGroups creates.
		addOccGroups(md, kb, occGroups, occGroupTypes, profMap, occMap);
		addOccSources(md, kb, profMap, behaviorMap, nodeMap, occGroupTypes);
		addJson(md, kb);
		// Runs last so every tag created on demand while adding nodes and goals is registered with
		// the KB.
		tags.finish(kb);
		return new KBInfo(kb, nodeMap, igeoms, qList); 
	}


	/**
	 * Maps each enabled attractor to the behavior its visitors follow. When the attractor uses the
	 * WAIT_AT_ATTRACTOR_BEHAVIOR sentinel, a new behavior is built instead: go to the attractor's
	 * location within its wait radius, then wait for its wait time. The identity map keeps
	 * attractor order, which later fixes attractor IDs.
	 */
	private static Map<Attractor, Behavior> finalizeAttractors(MerlinData md) {
		Map<Attractor, Behavior> result = new LinkedIdentityHashMap<>();
		for (Attractor attr : md.attractors.flatten(Attractor.class, attr -> attr.isEnabled())) {
			Behavior behavior = attr.get(Attractor.BEHAVIOR);
			if (behavior == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR) {
				behavior = new Behavior(String.format(Intl.intl("Goto %s"), attr.getName()));
				behavior.add(new GotoWaypoint(null, attr.get(Attractor.LOCATION), attr.getRoom(), attr.get(Attractor.ROOM_NORMAL), attr.get(Attractor.WAIT_RADIUS)));
				behavior.add(new Wait(attr.get(Attractor.WAIT_TIME)));
			}
			result.put(attr, behavior);
		}
		return result;
	}


	/**
	 * Creates simulation attractors and registers them with the KB. An attractor needing a
	 * location that is off the mesh gets a MODERATE error and is skipped; a room-aware attractor
	 * whose rooms have no enabled node is skipped without an error. IDs count only kept
	 * attractors: with A off the mesh, then B and C, B gets 0 and C gets 1.
	 */
	private static Map<Attractor, AttractorSim> addAttractors(MerlinData md, KB kb, Map<Attractor, Behavior> attractors, 
				Map<Behavior, BehaviorSim> behaviors, final Map<IEgressComp, ANode> nodeMap, final List<SimError> errors)
	{		
		int attrId = 0;
		Map<Attractor, AttractorSim> result = new LinkedIdentityHashMap<>();
		
		for (Map.Entry<Attractor, Behavior> attrEntry : attractors.entrySet()) {
			Attractor attr = attrEntry.getKey();
			Point3d location;
			TriPoint			tloc = null;
			Set<ANode>			rooms = Collections.emptySet();
			
			if (attr.requiresLocation()) {
				location = attr.get(Attractor.LOCATION);
				Tri	tri = kb.getMesh().getTri(location);
				if (tri == null) {
					errors.add(new SimError(SimError.Level.MODERATE, 
											String.format(Intl.intl("The attractor, \"%s\", could not be found on the navigation mesh."), attr.getName()), 
											Intl.intl("Adjust the location of the attractor or ignore to exclude the attractor from the simulation."),
											attr));
					continue;
				}
				tloc = new TriPoint(tri, location);
			}
			
			// Only enabled rooms that produced a node are kept as the attractor's area of
			// awareness.
			if (attr.get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS) {
				rooms = new LinkedIdentityHashSet<>();
				for (IEgressOccupiable room : attr.get(Attractor.ROOMS)) {
					if (!room.isEnabled())
						continue;
					ANode	node = nodeMap.get(room);
					if (node == null) 
						continue;
					rooms.add(node);
				}
				if (rooms.isEmpty()) {
					continue;
				}
			}
			
			BehaviorSim behavior = behaviors.get(attrEntry.getValue());
			assert behavior != null;
			
			// The awareness is mapped by ordinal, so the two Awareness enums must list their
			// constants in the same order.
			AttractorSim.Awareness awareness = AttractorSim.Awareness.values()[attr.get(Attractor.AWARENESS).ordinal()];			
			AttractorSim attrSim = new AttractorSim(attrId++, attr.getName(), behavior, awareness, tloc, 
						attr.get(Attractor.INFLUENCE_RADIUS).get(Geometry.LENGTH_UNIT),
						attr.get(Attractor.INFLUENCE).get(Unit.ONE),
						rooms);
			kb.addAttractor(attrSim);
			result.put(attr, attrSim);
		}
		return result;
	}


	/**
	 * Creates simulation occupant targets on the mesh, skipping and reporting any whose location
	 * has no triangle, so IDs stay consecutive among placed targets. The orientation is the +X
	 * axis rotated about +Z by the target's angle, or null when no angle is set. initTargets runs
	 * once after every target has been added.
	 */
	private static Map<OccTarget, inferno.data2.OccTarget> addOccTargets(MerlinData md, KB kb, final List<SimError> errors) {
		int locid = 0;
		Map<OccTarget, inferno.data2.OccTarget>  result = new LinkedIdentityHashMap<OccTarget, inferno.data2.OccTarget>();
		for (OccTarget target : md.occTargets.flatten(OccTarget.class, t -> t.isEnabled())) {
			Point3d	location = target.get(OccTarget.LOCATION);
			Tri	tri = kb.getMesh().getTri(location);
			if (tri == null) {
				errors.add(new SimError(SimError.Level.MODERATE, 
										String.format(Intl.intl("The occupant target, \"%s\", could not be found on the navigation mesh."), target.getName()), 
										Intl.intl("Adjust the location of the object or ignore to exclude the object from the simulation."),
										target));
				continue;
			}
			UnitDouble angle = target.get(OccTarget.ORIENT);
			Vector3d orient = angle != null ? Util3D.rotate(GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, angle.get(Geometry.ANGLE_UNIT)) : null;
			inferno.data2.OccTarget targetSim = new inferno.data2.OccTarget(locid++, target.getName(), new TriPoint(tri, location), orient, target.get(OccTarget.PRIORITY).doubleValue());
			kb.getOccTargets().add(targetSim);
			result.put(target, targetSim);
		}
		kb.getOccTargets().initTargets();
		return result;
	}

	
	/**
	 * Collects profiles referenced by any object except disabled agents and disabled occupant
	 * sources, then adds every profile a ChangeProfile action in a used behavior can switch to.
	 * Insertion order follows discovery, which fixes the order of conversion in addProfiles.
	 */
	private static Set<OccProfile> getProfilesInUse(MerlinData md, Map<Behavior, BehaviorSim> behaviorMap) {		
		Set<OccProfile> inUseProfs = new LinkedHashSet<>();
		Dependencies.getObjReferences(md, OccProfile.class, Filters.acceptAll(), (source, target) -> {
			if (source instanceof EgressAgent && !((EgressAgent)source).isEnabled())
				return;
			if (source instanceof OccSourceObj && !((OccSourceObj)source).isEnabled())
				return;
			inUseProfs.add(target);
		});
		for (Behavior behavior : behaviorMap.keySet()) {
			Collection<ChangeProfile> changeProfileActions = behavior.flatten(ChangeProfile.class);
			changeProfileActions.forEach(a -> inUseProfs.addAll(a.getAllTargetProfiles()));
		}		
		return inUseProfs;
	}	

	
	/**
	 * Second pass over the generated goals: each ChangeProfileGoal is found in changeProfileMap
	 * and initialized with an urn whose weights are copied from the editor distribution, with each
	 * editor profile replaced by its converted simulation profile.
	 */
	private static void finishBehaviors(Map<Behavior, BehaviorSim> behaviorMap, Map<OccProfile, OccProfileSim> profMap, Map<ChangeProfileGoal, ChangeProfile> changeProfileMap) {
		for (Behavior behavior : behaviorMap.keySet()) {
			BehaviorSim b = behaviorMap.get(behavior);			
			for (IGoal goal : b.goals) {
				if (goal instanceof ChangeProfileGoal) {
					ChangeProfile changeProfile = changeProfileMap.get(goal);
					Map<OccProfile, Double> weights = changeProfile.get(ChangeProfile.PROP_PROFILE_DIST).getWeights();
					Map<OccProfileSim, Double> simProfileWeights = new LinkedIdentityHashMap<OccProfileSim, Double>();
					weights.forEach((k,v) -> {
						simProfileWeights.put(profMap.get(k), v);
					});					
					((ChangeProfileGoal)goal).init(UrnUtil.newUrn(simProfileWeights));
				}
			}
		}
	}
	
	
	/**
	 * Display settings used only while extracting simulation geometry: rooms take their set colors
	 * and targets the default coloring, with fixed door and stair draw options.
	 */
	private static MerlinDispProps  getDisplayProps(MerlinData md) {
		MerlinDispProps props = new MerlinDispProps(md, new MerlinColors());
		props.setColorRoomsBy(MerlinDispProps.ColorRoomsBy.SET_COLOR);
		props.setColorOccTargetsBy(MerlinDispProps.ColorOccTargetsBy.DEFAULT);
		props.setDoorDrawOptions(-1, false);
		props.setStairDrawOptions(-1, false);
		return props;
	}

	
	/**
	 * Builds the navigation mesh and the nodes tied to it. Geometry is gathered from enabled
	 * components; nodes, materials and node data are created before the mesh so that triangles can
	 * be tagged with nodes. Only the first mesh returned by constructMeshes is used. Elevators are
	 * added after the KB holds the mesh, and their triangle search connections are set from the
	 * finished mesh's triangles.
	 */
	private static InfernoGeomInfo buildMesh(MerlinData md, KB kb, TagGenerator tags, final List<SimError> errors, final Map<IEgressComp, ANode> nodeMap, final Map<Elevator, IElevator>  elevatorMap) {
		IMerlinDispProps dispProps = getDisplayProps(md);
		InfernoGeomInfo infernoGeom = collectInfernoGeom(dispProps, collectEnabledComps(md));
		List<InfernoGeom> igeoms = infernoGeom.igeoms;
		
		nodeMap.putAll(mkNodeMap(md, igeoms));
		Map<IMaterial, Material> matMap = mkMatMap(md, kb, igeoms);
		addNodes(md, kb, infernoGeom, nodeMap, matMap, tags);
		Map<Camera, Integer> camIdMap = new HashMap<>();
		addSecurityCameras(md, kb, camIdMap);
		InfernoGeomBuilder[] meshes = constructMeshes(md, igeoms, errors);
		Mesh mesh = createInfernoMesh(kb, igeoms, dispProps, nodeMap, matMap, meshes[0], errors);
		
		kb.setMesh(mesh);
		addElevators(md, kb, nodeMap, elevatorMap);
		kb.getElevatorModel().initTriSearchConnections(mesh.getTris());
		return infernoGeom;
	}
	
	
	/**
	 * Converts each distinct component restriction set once, keyed by identity, covering every
	 * profile and every agent that overrides the restriction locally. Only components that
	 * produced geometry, or enabled elevators, count. Whichever of the rejected or accepted list
	 * is shorter is stored, with a flag saying which: 3 rejected against 10 accepted stores 3
	 * nodes with reject true; 12 rejected against 2 accepted stores 2 nodes with reject false;
	 * ties store the rejected list.
	 */
	private static Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> addCompRestrictions(MerlinData md, Map<IEgressComp, ANode> nodeMap, InfernoGeomInfo igeoms, Map<Elevator, IElevator>  elevatorMap) {
		Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> map = new LinkedIdentityHashMap<>();		
		Function<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> mapRestrictions =
			merlinComps -> {
				Set<ANode> restrictedNodes = new LinkedHashSet<>();				
				Predicate<IMerlinObj> filter = comp -> { return igeoms.finalComps.containsKey(comp) || comp instanceof Elevator && ((Elevator)comp).isEnabled(); };
				Set<IMerlinObj> rejectedComps = theUtil.filter(merlinComps.getAllRejected(md), filter);
				// Accepted components are expanded to the source objects of their geometries, so a
				// component maps to the objects that actually produced mesh pieces.
				Set<?> acceptedComps = new LinkedIdentityHashSet<>(theUtil.flatMap(theUtil.filter(merlinComps.getAllAccepted(md), filter), obj -> {
					List<InfernoGeom>  objIGeoms = igeoms.finalComps.get(obj);
					if (objIGeoms == null)
						return Collections.singletonList(obj);
					return theUtil.map(objIGeoms, igeom -> igeom.source); 
				}));
				
				boolean reject = rejectedComps.size() <= acceptedComps.size();
				Collection<?> comps = reject ? rejectedComps : acceptedComps;
				for (Object comp : comps) {
					// An elevator in the list is restricted through the pickup node of each of its
					// levels.
					if (comp instanceof Elevator) {
						IElevator	elevator = elevatorMap.get((Elevator)comp);
						for (ElevatorLevel level : elevator.getLevels()) {
							restrictedNodes.add(level.pickupNode);
						}
					} else {
						ANode node = nodeMap.get(comp);
						if (node != null)	// Component may not be enabled.
							restrictedNodes.add(node);
					}
				}			
				// The final flag is true when the elevator restriction mode is FROM_BEHAVIOR.
				return new OccProfileSim.CompRestrictions(restrictedNodes, reject, OccProfile.CompRestrictions.Mode.FROM_BEHAVIOR.equals(merlinComps.elevatorInfo.mode));
			};
		
		
		for (OccProfile prof : md.profiles.flatten(OccProfile.class)) {
			OccProfile.CompRestrictions restrictedComps = prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
			map.computeIfAbsent(restrictedComps, mapRestrictions);
		}
		for (EgressAgent a : md.agents.flatten(EgressAgent.class)) {
			if (a.getProfile().isDefinedLocally(OccProfile.PROP_RESTRICTED_COMPONENTS)) {
				OccProfile.CompRestrictions restrictedComps = a.getProfileProp(OccProfile.PROP_RESTRICTED_COMPONENTS);
				map.computeIfAbsent(restrictedComps, mapRestrictions);
			}
		}		
		return map;
	}
	
	
	/**
	 * Builds, for each distinct pair of attractor restrictions and susceptibility distribution, a
	 * function from a simulation attractor to that susceptibility. Both the idle and the seek
	 * distribution of each profile form keys, as do agents overriding any of the three properties
	 * locally. convertProfile later looks up the same pairs.
	 */
	private static Map<Pair<OccProfile.AttractorRestrictions, IDistributedVal<UnitDouble>>, Function<AttractorSim, IDistributedVal<UnitDouble>>> addAttrSuscp(MerlinData md, Map<Attractor, AttractorSim> attrMap) {
		Map<Pair<OccProfile.AttractorRestrictions, IDistributedVal<UnitDouble>>, Function<AttractorSim, IDistributedVal<UnitDouble>> > map = new LinkedHashMap<>(); 
		Map<Function<AttractorSim, IDistributedVal<UnitDouble>>, Function<AttractorSim, IDistributedVal<UnitDouble>>> finalSimAttrs = new HashMap<>();
		
		Function<Pair<OccProfile.AttractorRestrictions, IDistributedVal<UnitDouble>>, Function<AttractorSim, IDistributedVal<UnitDouble>>> mapRestrictions = 
			key -> {
				OccProfile.AttractorRestrictions restr = key.v1;
				IDistributedVal<UnitDouble> dist = key.v2;				
				Predicate<Attractor> attrFilter = restr.getFilter();				
				Set<IDistributedVal<UnitDouble>> uniqueVals = new HashSet<>();				
				Map<AttractorSim, IDistributedVal<UnitDouble>> mappedVals = new LinkedIdentityHashMap<>();
				
				// Attractors rejected by the filter add ZERO_PERCENT to the distinct values and
				// get no map entry; accepted ones map to the distribution.
				for (Map.Entry<Attractor, AttractorSim> entry : attrMap.entrySet()) {
					if (!attrFilter.test(entry.getKey())) {
						uniqueVals.add(OccProfileSim.ZERO_PERCENT);
						continue;
					}
					mappedVals.put(entry.getValue(), dist);
					uniqueVals.add(dist);					
				}
				
				// The cheapest function that gives the same answers is chosen: no attractors gives
				// NO_SUSCEPTIBILITY; one distinct value gives a constant, e.g. all three
				// attractors accepted; otherwise a map with zero as the default, e.g. one of three
				// accepted.
				Function<AttractorSim, IDistributedVal<UnitDouble>> suscp;				
				if (uniqueVals.isEmpty()) {
					suscp = OccProfileSim.NO_SUSCEPTIBILITY;
				} else if (uniqueVals.size() == 1) {
					suscp = new OccProfileSim.ConstFunction<>(uniqueVals.iterator().next());
				} else {
					suscp = new OccProfileSim.MappedFunction<>(mappedVals, OccProfileSim.ZERO_PERCENT);
				}
				
				// Returns a previously built function equal to this one if present, so keys with
				// equal results share one instance.
				return finalSimAttrs.computeIfAbsent(suscp, k -> suscp);				
			};
		
		
		Consumer<OccProfile> mapProfile = prof -> {
				OccProfile.AttractorRestrictions restrictedComps = prof.getProperty(OccProfile.PROP_ATTRACTOR_RESTRICTIONS);
				map.computeIfAbsent(new Pair<>(restrictedComps, prof.getProperty(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE)), mapRestrictions);
				map.computeIfAbsent(new Pair<>(restrictedComps, prof.getProperty(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK)), mapRestrictions);				
			};
		
		
		for (OccProfile prof : md.profiles.flatten(OccProfile.class)) {
			mapProfile.accept(prof);
		}
		for (EgressAgent a : md.agents.flatten(EgressAgent.class)) {
			OccProfile prof = a.getProfile();			
			if (prof.isDefinedLocally(OccProfile.PROP_ATTRACTOR_RESTRICTIONS) ||
				prof.isDefinedLocally(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE) || 
				prof.isDefinedLocally(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK))
				mapProfile.accept(prof);
		}
		return map;
	}	

	
	/**
	 * Converts every behavior that can run: those referenced by enabled agents, enabled sources or
	 * other objects, those of attractors, and any reachable from these through behavior
	 * references. All BehaviorSims are created before the second pass, because a
	 * ChangeBehaviorGoal's urn must point at the BehaviorSims of its target behaviors.
	 */
	private static Map<Behavior, BehaviorSim> addBehaviors(MerlinData md, KB kb, List<SimError> errors, TagGenerator tags, GoalObjMaps maps, Map<Attractor, Behavior> attractors) {		
		GoalBuilder goals = new GoalBuilder();
		Set<Behavior> usedBehaviors = new LinkedHashSet<>();
		Dependencies.getObjReferences(md, Behavior.class, Predicates.alwaysTrue(), (source, target) -> {
			if (source instanceof EgressAgent && !((EgressAgent)source).isEnabled())
				return;
			if (source instanceof OccSourceObj && !((OccSourceObj)source).isEnabled())	
				return;
			usedBehaviors.add(target);
		});
		usedBehaviors.addAll(attractors.values());
		
		Set<Behavior> allUsedBehaviors = new LinkedHashSet<>(usedBehaviors);
		// Referenced behaviors are added to the separate set, so usedBehaviors is not modified
		// while being iterated.
		usedBehaviors.forEach(b -> b.getReferencedBehaviors(allUsedBehaviors));
		
		Consumer<Behavior> createBehavior = behavior -> {
			List<IGoal> goalList = generateGoals(md, kb, errors, tags, behavior, goals, maps);			
			// The goal list is wrapped unmodifiable, so the GoalBuilder list it comes from must
			// not change later; newList replaces the list rather than clearing it.
			goalList = Collections.unmodifiableList(goalList);
			maps.behaviorMap.put(behavior, new BehaviorSim(behavior.getName(), behavior.getColor(), goalList));
		};
		
		allUsedBehaviors.forEach(createBehavior::accept);	
		
		// now we can connect up all of the behavior reference calls:
		for (Behavior behavior : maps.behaviorMap.keySet()) {
			BehaviorSim b = maps.behaviorMap.get(behavior);			
			for (IGoal goal : b.goals) {
				if (goal instanceof ChangeBehaviorGoal) {
					ChangeBehavior changeBehavior = maps.behaviorReferencesMap.get(goal);
					assert changeBehavior != null;
					IUrn<Behavior> behaviorUrn = changeBehavior.get(ChangeBehavior.PROP_BEHAVIOR_DIST);
					Map<Behavior, Double> behaviorWeights = behaviorUrn.getWeights();
					Map<BehaviorSim, Double> simBehaviorWeights = new LinkedIdentityHashMap<BehaviorSim, Double>();
					behaviorWeights.forEach((k,v) -> {
						simBehaviorWeights.put(maps.behaviorMap.get(k), v);
					});					
					((ChangeBehaviorGoal)goal).init(UrnUtil.newUrn(simBehaviorWeights));					
				}
			}
		}
		
		return maps.behaviorMap;
	}
	
	
	/**
	 * Converts each in-use profile through the one shared override profile, whose parent is
	 * switched to the profile before each conversion. The override carries the project-wide
	 * fundamental and speed defaults, so setProfParent must come right before each convertProfile
	 * call.
	 */
	private static Map<OccProfile, OccProfileSim> addProfiles(Set<OccProfile> inUseProfs, MerlinData md, KB kb, Map<VehicleShape, VehicleBody> vehicleMap, 
				Map<IEgressComp, ANode> nodeMap, Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictionsMap, Map<Pair<OccProfile.AttractorRestrictions, IDistributedVal<UnitDouble>>, Function<AttractorSim, IDistributedVal<UnitDouble>>> attrRestrMap,
				Map<Elevator, IElevator>  elevatorMap, Map<Behavior, BehaviorSim>  behaviorMap) 
	{
		Map<OccProfile, OccProfileSim> profMap = new LinkedIdentityHashMap<>();
		OccProfile advancedOverride = getAdvancedOverrideProfile(md);

		for (OccProfile prof : theUtil.filter(inUseProfs, OccProfile.class)) {
			advancedOverride.setProfParent(prof);
			OccProfileSim simProf = convertProfile(md, advancedOverride, vehicleMap, compRestrictionsMap, attrRestrMap);
			profMap.put(prof, simProf);
		}
		
		return profMap;
	}


	/**
	 * Builds the profile layer that project-wide settings force onto every profile. Without
	 * reactive steering, the SFPE fundamental curve replaces the profile's unless profile
	 * fundamentals are enabled, and ramp and stair speeds and fundamentals are reset to their
	 * defaults unless advanced profile speeds are enabled. With reactive steering nothing is set
	 * on it.
	 */
	private static OccProfile getAdvancedOverrideProfile(MerlinData md) {
		OccProfile advancedOverride = new OccProfile();

		if (!md.simParams.reactiveSteering && !md.simParams.useProfileFundamental)
			advancedOverride.setProperty(OccProfile.PROP_FUNDAMENTAL, OccProfile.getSFPEFundamentalCurve(md.simParams.minSFPEVelFrac));

		if (!md.simParams.reactiveSteering && !md.simParams.useAdvancedProfileSpeeds) {
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_SPEED_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_SPEED_UP);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_FUNDAMENTAL_UP);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_SPEED_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_SPEED_UP);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_FUNDAMENTAL_UP);
		}
		return advancedOverride;
	}


	/**
	 * Creates a simulation team for each team referenced anywhere, with consecutive indexes in
	 * discovery order and an empty occupant list; finishAETeams fills the assist order once
	 * occupants exist.
	 */
	private static Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> addAssistedEvacTeams(MerlinData md, KB kb) {
		Set<AssistedEvacTeam> usedTeams = Dependencies.getObjReferences(md, AssistedEvacTeam.class, Filters.acceptAll());
		Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> result = new LinkedIdentityHashMap<>();
		
		int ix = 0;
		for (AssistedEvacTeam team : usedTeams) {
			List<Integer> occIDs = Collections.emptyList();			
			String teamName = team.getName();
			inferno.data2.ai.AssistedEvacTeam iteam = new inferno.data2.ai.AssistedEvacTeam(teamName, occIDs, ix++);			
			result.put(team, iteam);
		}
		kb.setAssistedEvacTeams(result.values());
		return result;
	}


	/**
	 * Turns each team's assist order of agents into occupant IDs, keeping the order and skipping
	 * disabled agents.
	 */
	private static void finishAETeams(Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> teams, final Map<EgressAgent, Occupant> occMap) {
		for (Map.Entry<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> entry : teams.entrySet()) {
			List<EgressAgent>  assistOrder = entry.getKey().getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER); 
			ArrayList<Integer>  occIDs = new ArrayList<Integer>();
			assistOrder.forEach(a -> {
				if (a.isEnabled()) {
					Occupant occ = occMap.get(a);
					if (occ != null)	// occupants that could not be placed are not in the simulation
						occIDs.add(occ.id);
				}
			});
			entry.getValue().setAssistOrder(occIDs);
		}
	}
	
	/**
	 * Converts explicit occupant groups and group templates with one routine. groupIDs is an array
	 * so the lambda can advance two counters: index 0 numbers groups and index 1 numbers group
	 * types, each from zero. Members are enabled proxies pointing at enabled agents.
	 */
	private static void addOccGroups(MerlinData md, KB kb, Map<OccGroupObj, OccGroup> occGroups, Map<OccGroupObj, OccGroupType> occGroupTypes,
			Map<OccProfile, OccProfileSim> profMap, Map<EgressAgent, Occupant> occMap) {
		int[] groupIDs = new int[] { 0, 0 };
		Consumer<OccGroupObj> processGroup = group -> {
			double maxDistance = group.getProperty(OccGroupObj.PROP_MAX_DISTANCE).get(LENGTH_UNIT);
			double slowdownTime = group.getProperty(OccGroupObj.PROP_SLOWDOWN_TIME).get(SI.SECOND);
			boolean requiresLeader = group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER).booleanValue();
			boolean respectSocialDist = group.getProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP).booleanValue();
			Collection<Proxy> proxies = group.flatten(Proxy.class);
			List<Occupant> members = new ArrayList<>();
			
			for (Proxy<?> proxy : proxies) {				
				Object enabled = proxy.getProperty(MerlinData.ENABLED);
				if (!(enabled instanceof Boolean) || !((Boolean)enabled))
					continue;
				ICompElement  obj = proxy.getObj();
				if (!(obj instanceof EgressAgent))
					continue;
				if (!((EgressAgent)obj).isEnabled())
					continue;
				members.add(occMap.get(obj));
			}
			if (group instanceof OccGroupTypeObj) {
				ICurve minNumMembers = group.getProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS);
				ICurve prefNumMembers = group.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS);
				boolean allowSmallerGroups = group.getProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS).booleanValue();
				boolean useExactCalc = group.getProperty(OccGroupTypeObj.PROP_USE_EXACT_DIST_CALCULATION).booleanValue();
				double heightMultiplier = group.getProperty(OccGroupTypeObj.PROP_HEIGHT_MULTIPLIER).getValue(Unit.ONE);				
				
				// When profiles are specified, only profile entries whose preferred or minimum
				// member count can exceed zero are kept; an entry with a preferred maximum of 0
				// and no minimum is dropped.
				Map<OccProfileSim, OccGroupType.GroupCreationData> infernoProfMap = null;
				OccProfileSim leaderProfile = null;
				if (group.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES).booleanValue()) {
					Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> merlinProfMap = group.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
					infernoProfMap = new LinkedHashMap<OccProfileSim, OccGroupType.GroupCreationData>();
					for (Map.Entry<OccProfile, OccGroupTypeObj.GroupCreationDataObj>  entry : merlinProfMap.entrySet()) {
						OccProfile prof = entry.getKey();
						OccGroupTypeObj.GroupCreationDataObj merlinGroupData = entry.getValue();
						if (merlinGroupData.prefNumberOfMembers != null && merlinGroupData.prefNumberOfMembers.getMax().get(Unit.ONE) > 0 || 
								merlinGroupData.minNumberOfMembers != null && merlinGroupData.minNumberOfMembers.getMax().get(Unit.ONE) > 0)
							infernoProfMap.put(profMap.get(prof), new OccGroupType.GroupCreationData(merlinGroupData.prefNumberOfMembers, merlinGroupData.allowSmallerGroups, merlinGroupData.minNumberOfMembers));
					}
					
					OccProfile leaderProf = group.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE);
					if (leaderProf != null)
						leaderProfile = profMap.get(leaderProf);					
				}
				
				Color c = group.getProperty(OccGroupObj.PROP_COLOR);
				OccGroupType groupType = new OccGroupType(groupIDs[1]++, group.getName(), 
						maxDistance, slowdownTime, requiresLeader, minNumMembers, prefNumMembers, allowSmallerGroups, useExactCalc, heightMultiplier,
						group.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES).booleanValue(), infernoProfMap, leaderProfile, false, c, 
						group == md.occGroupTypes.NO_GROUP_TYPE, respectSocialDist);				
				// Group types are recorded here but not registered with the KB; addOccSources
				// registers the ones its sources reference.
				occGroupTypes.put(group, groupType);				
			} else {
				// Explicit groups with no enabled members are skipped before taking an ID, so
				// group IDs stay consecutive among created groups.
				if (members.isEmpty())
					return;
				Color c = group.getProperty(OccGroupObj.PROP_COLOR);
				Color tc = group.getProperty(OccGroupObj.PROP_TEMPLATE_COLOR);
				OccGroup igroup = new OccGroup(groupIDs[0]++, group.getName(), maxDistance, slowdownTime, requiresLeader, respectSocialDist, c, tc);
				for (Occupant occ : members) {
					igroup.addOccOnInit(occ);
				}
				// The leader is looked up in occMap from the group's leader property only when the
				// group requires one.
				if (requiresLeader) {	// do leader assignment here:
					EgressAgent leader = group.getProperty(OccGroupObj.PROP_GROUP_LEADER); 					
					igroup.addLeaderOnInit(occMap.get(leader));					
				}
				occGroups.put(group, igroup);
			}
		};
		
		
		// Groups first, then templates, then the built-in no-group type, which is passed
		// explicitly and flagged as such in its OccGroupType.
		for (OccGroupObj group : md.occGroups.flatten(OccGroupObj.class)) {
			processGroup.accept(group);
		}
		for (OccGroupObj groupType : md.occGroupTypes.flatten(OccGroupTypeObj.class)) {
			processGroup.accept(groupType);
		}		
		processGroup.accept(md.occGroupTypes.NO_GROUP_TYPE);
		
		kb.addOccupantGroups(occGroups.values());	
	}

	
	/**
	 * Converts each enabled occupant source. The flow rate function becomes persons per second
	 * over time in seconds; enforceFlowrate is sampled once with a new Random; profile, behavior
	 * and group template urns get their editor objects replaced by simulation objects. Group types
	 * used by any source are then sorted by ID and set on the KB.
	 */
	private static void addOccSources(MerlinData md, KB kb, Map<OccProfile, OccProfileSim> profMap, Map<Behavior, BehaviorSim> behaviorMap, Map<IEgressComp, ANode>  nodeMap, Map<OccGroupObj, OccGroupType> occGroupTypesMap) {		
		Set<OccGroupType> usedGroupTypes = new LinkedIdentityHashSet<>();
		
		for (OccSourceObj merlinOccSource : md.occSources.flatten(OccSourceObj.class)) {
			if (!merlinOccSource.isEnabled())
				continue;
			IFunction1d flowRate = convert(merlinOccSource.get(OccSourceObj.PROP_FLOW_RATE), SI.SECOND, 
					Unit.ONE.alternate("pers").divide(SI.SECOND));						
			boolean enforceFlowrate = merlinOccSource.get(OccSourceObj.PROP_ENFORCE_FLOWRATE).getValue(new Random());
						
			IUrn<OccProfile> profUrn = merlinOccSource.get(OccSourceObj.PROP_PROFILE_DIST);
			Map<OccProfile, Double> profWeights = profUrn.getWeights();
			Map<OccProfileSim, Double> simProfWeights = new LinkedIdentityHashMap<OccProfileSim, Double>();
			for (OccProfile prof : profWeights.keySet()) {
				simProfWeights.put(profMap.get(prof), profWeights.get(prof));
			}
			
			IUrn<Behavior> behaviorUrn = merlinOccSource.get(OccSourceObj.PROP_BEHAVIOR_DIST);
			Map<Behavior, Double> behaviorWeights = behaviorUrn.getWeights();
			Map<BehaviorSim, Double> simBehaviorWeights = new LinkedIdentityHashMap<BehaviorSim, Double>();
			for (Behavior behavior : behaviorWeights.keySet()) {
				simBehaviorWeights.put(behaviorMap.get(behavior), behaviorWeights.get(behavior));
			}
			
			Map<OccGroupType, Double> simGroupTemplateWeights = null;
			IUrn<OccGroupTypeObj> groupTemplateUrn = merlinOccSource.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST);
			Map<OccGroupTypeObj, Double> groupTemplateWeights = groupTemplateUrn.getWeights();
			simGroupTemplateWeights = new LinkedIdentityHashMap<>();
			for (OccGroupTypeObj groupTemplate : groupTemplateWeights.keySet()) {
				simGroupTemplateWeights.put(occGroupTypesMap.get(groupTemplate), groupTemplateWeights.get(groupTemplate));
				usedGroupTypes.add(occGroupTypesMap.get(groupTemplate));
			}
			
			IEgressComp component = merlinOccSource.get(OccSourceObj.PROP_COMPONENT);
			ANode comp = null;
			if (component != null)
				comp = nodeMap.get(component);
			OccSource occSource = new OccSource(merlinOccSource.getName(),
					merlinOccSource.getBounds(), flowRate, UrnUtil.newUrn(simProfWeights),
					UrnUtil.newUrn(simBehaviorWeights), enforceFlowrate, comp, 
					simGroupTemplateWeights != null ? UrnUtil.newUrn(simGroupTemplateWeights) : null, kb);
						
			kb.addOccSource(occSource);
		}
		List<OccGroupType>  usedGroupTypesList = new ArrayList<>(usedGroupTypes);
		// Subtracting IDs is safe from overflow here because IDs count up from zero in
		// addOccGroups.
		Collections.sort(usedGroupTypesList, (g1, g2) -> g1.getID() - g2.getID());
		kb.setOccupantGroupTypes(usedGroupTypesList);
	}


	/**
	 * Serializes JSON objects, enabled measurement regions and custom scripts and parses each into
	 * the KB. Any throwable from one object is logged at SEVERE with its class name and the rest
	 * still load.
	 */
	private static void addJson(MerlinData md, KB kb) {
		Collection<IGetJson> stuffToWriteAsJson = new ArrayList<>();
		stuffToWriteAsJson.addAll(md.json.flatten(JsonObj.class));
		stuffToWriteAsJson.addAll(md.regions.flatten(MeasurementRegionObj.class, r -> r.isEnabled()));
		stuffToWriteAsJson.addAll(md.customScripts.flatten(ScriptObj.class));
		for (IGetJson obj : stuffToWriteAsJson) {
			String str = obj.getJson();
			try {
				SimpleParser.parseJSON(kb, str);
			} catch (Throwable e) {
				String name = obj.getClass().getName();				
				LOGGER.log(Level.SEVERE, "Error adding JSON object type=" + name);
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
	}


	/**
	 * Converts each queue object into a base queue with its service points and paths, registers it
	 * with the KB, and returns the map GotoQueue actions use. A path none of whose points lie on
	 * the mesh is dropped; a queue without a color takes the default queue color.
	 */
	private static Map<QueueObject, QBaseQueue> addQueueSubUnits(MerlinData md, KB kb, final List<SimError> errors) {
		Map<QueueObject, QBaseQueue> qMap = new LinkedHashMap<>();		
		for (QueueObject qo : md.queues.flatten(QueueObject.class)) {
			List<QServicePoint>  infernoServs = new ArrayList<>();
			for (QueueService serv :  qo.flatten(QueueService.class)) {
				infernoServs.add(convertQueueService(serv, kb));
			}
			List<QPath>  infernoPaths = new ArrayList<QPath>();
			for (QueuePath path : qo.flatten(QueuePath.class)) {
				QPath simPath = convertQueuePath(path, kb, errors);
				if (simPath != null)
					infernoPaths.add(simPath);
			}			
			QBaseQueue sub = new QBaseQueue(qo.getName(), qo.getColor() != null ? qo.getColor() : MerlinDispProps.QUEUE_COLOR, qo.getRestrictedProfiles_Strings(), infernoServs, infernoPaths, null, QMetaQueue.QBalancingType.TIME, null);
			sub.setResultsID(qo.getResultsId());
			qMap.put(qo, sub);
			kb.addBaseQueue(sub);
		}
		return qMap;
	}
	
	
	private static QServicePoint convertQueueService(QueueService service, KB kb) {
		Point3d  serviceP3d = service.getLocation();
		TriPoint  serviceTri = new TriPoint(kb.getMesh().getTri(serviceP3d), serviceP3d);		
		return new QServicePoint(service.getName(), serviceTri, service.getServiceTime());
	}
	
	
	/**
	 * Places each path point on the mesh, reporting and skipping points off it; with no points
	 * placed a CRITICAL error is added and null returned. The placed points are reversed, so QPath
	 * receives them last to first, before the path's follow, spacing and profile restriction
	 * settings are copied.
	 */
	private static QPath convertQueuePath(QueuePath path, KB kb, final List<SimError> errors) {
		List<TriPoint> nodes = new ArrayList<>();
		List<String> pointNames = new ArrayList<String>();
		for (QueuePathNode node : path.getMembers(QueuePathNode.class)) {
			Point3d	loc = node.getLocation();			
			Tri tri = kb.getMesh().getTri(loc);
			if (tri == null) {				
				errors.add(new SimError(SimError.Level.MODERATE, String.format(Intl.intl("Path point %d is not on the navigation mesh."), nodes.size() + 1), 
						Intl.intl("Adjust the point so it is on the mesh."), Collections.singleton(path)));
				continue;
			}
			nodes.add(new TriPoint(tri, loc));
			pointNames.add(node.getName());
		}
		if (nodes.isEmpty()) {
			errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("None of the path's points could be found on the navigation mesh."), 
					Intl.intl("Adjust the path so it lies on the navigation mesh."), Collections.singleton(path)));
			return null;
		}
		Collections.reverse(nodes);
		
		QPath simPath = new QPath(path.getName(), kb, nodes, pointNames);
		simPath.setFollowPath(path.isForceFollowPath());
		simPath.setCustomSpacing(path.getCustomSpacing());
		simPath.setRestrictedProfiles(path.getRestrictedProfiles_Strings());
		return simPath;
	}
	
	
	/**
	 * Gathers the components that go into the simulation. Elevator rooms and enabled doors come
	 * first and only for elevators with at least one enabled door; then every enabled component
	 * under the floors. The identity set keeps this order, which carries through to geometry and
	 * node order.
	 */
	public static Set<IEgressComp> collectEnabledComps(MerlinData md) {
		Set<IEgressComp>  enabledComps = new LinkedIdentityHashSet<>();
		Collection<Elevator> elevators = md.elevators.getDeepMembers(Elevator.class);
		
		Collection<IEgressComp>  elevatorComps = new LinkedHashSet<IEgressComp>();
		for (Elevator el : elevators) {
			Collection<ElevatorDoor> elDoors = el.getDeepMembers(ElevatorDoor.class); 
			Collection<ElevatorDoor> enabledDoors = theUtil.filter(elDoors, c -> c.isEnabled());
			if (!enabledDoors.isEmpty()) {	// Only export the elevator if it has an enabled door.
				elevatorComps.addAll(el.getDeepMembers(ElevatorRoom.class));
				elevatorComps.addAll(enabledDoors);
			}
		}
		
		enabledComps.addAll(elevatorComps);
		collectAllComponents(md, md.floors.getDeepMembers(IEgressComp.class), enabledComps);
		return enabledComps;
	}
	
	
	/**
	 * igeoms holds every extracted geometry in order; finalComps maps each component that produced
	 * at least one geometry to its own geometry list.
	 */
	public static class InfernoGeomInfo {
		public final List<InfernoGeom> igeoms = new ArrayList<>();
		public final Map<IEgressComp, List<InfernoGeom>> finalComps = new LinkedIdentityHashMap<>();
	}
	
	
	/**
	 * A component whose getInfernoGeom adds nothing is left out of finalComps, which
	 * addCompRestrictions later uses as its filter.
	 */
	private static InfernoGeomInfo collectInfernoGeom(IMerlinDispProps dprops, Set<IEgressComp> comps) {
		InfernoGeomInfo  result = new InfernoGeomInfo();
		for (IEgressComp comp : comps) {
			List<InfernoGeom> compGeoms = new ArrayList<>(3);
			comp.getInfernoGeom(compGeoms, dprops);
			if (!compGeoms.isEmpty()) {
				result.igeoms.addAll(compGeoms);
				result.finalComps.put(comp, compGeoms);
			}
		}
		return result;		
	}
	
	
	public static InfernoGeomInfo collectInfernoGeom(MerlinData md) {
		return collectInfernoGeom(getDisplayProps(md), collectEnabledComps(md));	
	}
	
	
	private static void collectAllComponents(MerlinData md, Collection<? extends IEgressComp> objs, Set<IEgressComp> result) {
		objs = MerlinUtil.getEnabledMembers(md, objs, IEgressComp.class);
		for (IEgressComp obj : objs) {
			result.add(obj);
		}
	}
	

	/**
	 * Samples the agent's diameter; when its profile has a vehicle shape, twice the vehicle body's
	 * radius around its pivot is used instead.
	 */
	private static UnitDouble getOccWidth(EgressAgent occ, Random rnd) {
		UnitDouble width = occ.calcDistributedProfileVal(OccProfile.PROP_DIAMETER, rnd);
		VehicleShape vehicleShape = occ.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
		if (vehicleShape != null) {
			// the width of the body shape is the diameter of the agent
			Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);						
			Point3d[] points = vehicleShape.getBodyPoints();
			double widthD = 2d * VehicleBody.computeRadius(pivot, points);
			width = new UnitDouble(widthD, Geometry.LENGTH_UNIT);
		}
		return width;
	}
	
	
	/**
	 * Adds each enabled elevator with its levels and links elevator groups. Floor IDs are
	 * positions among the direct floor members, e.g. the third floor is 2. Maximum density is
	 * nominal load over discharge room area, so 10 persons over an area value of 5 gives 2.
	 */
	private static void addElevators(MerlinData md, KB kb, Map<IEgressComp, ANode> nodeMap, Map<Elevator, IElevator> elevatorMap) {
		Map<Floor, Integer> floorIdMap = new IdentityHashMap<>();
		for (Floor floor : md.floors.getMembers(Floor.class)) {			
			floorIdMap.put(floor, floorIdMap.size());
		}
		
		for (Elevator elevator : MerlinUtil.getEnabledMembers(md, md.elevators, Elevator.class, true)) {
			ANode discharge = nodeMap.get(elevator.getDischargeRoom());
			UnitDouble area = elevator.getDischargeRoom().getArea();
			double pers = elevator.getNominalLoad().getValue(SIUS.unit(9));
			double szFactor = Elevator.getSizeFactorFromLoad(area, pers);
			double maxDensity = pers / area.getValue(SIUS.unit(4));			
			ANode initRoom = nodeMap.get(elevator.getInitRoom());
			boolean isDoubleDeck = elevator.isDoubleDeck();
			double callDistance = elevator.getCallDistance().getValue(InfernoUtil.LENGTH_UNIT);
			
			EvacElevator ielevator = new EvacElevator(elevator.getName(), discharge, elevator.getOpenDelay().getValue(SI.SECOND), elevator.getCloseDelay().getValue(SI.SECOND), szFactor, maxDensity, initRoom, callDistance, isDoubleDeck);
			kb.getElevatorModel().addElevator(ielevator);
			
			for (ElevatorRoom ev : elevator.getDeepMembers(ElevatorRoom.class)) {
				Floor floor = ElevatorUtil.getFloor(md, ev, false);
				// A level on a disabled floor is still added, with its enabled flag false, so the
				// elevator keeps a stop there; a room with no floor at all is skipped.
				boolean enabled = floor != null;	// floor is enabled if it is directly part of the floor hierarchy
				if (!enabled) {
					floor = ElevatorUtil.getFloor(md, ev, true);	// otherwise we grab a disabled floor to get the floorid
				}
				if (floor == null)	// but elevator room must be part of a floor so, if we can't find the floor, we can't get the floor id
					continue;		// so we skip this elevator level.
				int floorid = floorIdMap.get(floor);
				ANode node = nodeMap.get(ev);
				Elevator.LevelData ld = elevator.getLevelData(ev);
				ElevatorLevel ilevel = new ElevatorLevel(floorid, node, ld.openTime.getValue(SI.SECOND), ld.closeTime.getValue(SI.SECOND), ld.pickupTime.getValue(SI.SECOND), ld.dischargeTime.getValue(SI.SECOND), ld.delay.getValue(SI.SECOND), enabled);
				ielevator.addLevel(ilevel);
			}
			
			
			List<Floor> floorPriority = elevator.getFloorPriority();
			if (!floorPriority.isEmpty()) {
				List<Integer>ifloorPriority = new ArrayList<>(floorPriority.size());
				for (Floor floor : floorPriority) {
					ifloorPriority.add(floorIdMap.get(floor));
				}
				ielevator.setTopPriorityFloors(ifloorPriority);
			}
			
			// endInit is called after all levels and priority floors are set, then the elevator is
			// recorded for later lookups.
			ielevator.endInit();			
			elevatorMap.put(elevator, ielevator);
		}
		
		for (ElevatorGroup eg : MerlinUtil.getEnabledMembers(md, md.elevators, ElevatorGroup.class, false)) {
			List<IElevator>  linkedElevators = new ArrayList<IElevator>();
			for (Elevator elevator : MerlinUtil.getEnabledMembers(md, eg, Elevator.class, true)) {
				linkedElevators.add(getNonNull(elevatorMap, elevator));  
			}
			// A group with a single enabled elevator is not linked.
			if (linkedElevators.size() > 1)	// not really a group with only one elevator
				kb.getElevatorModel().linkElevators(linkedElevators);
		}
	}
	
	
	/**
	 * Looks up a required value; the check is an assert, so with assertions disabled a missing key
	 * returns null.
	 */
	private static<K,V> V getNonNull(Map<K,V> map, K key) {
		V result = map.get(key);
		assert result != null;
		return result;
	}
	
	
	/**
	 * Creates one ANode per distinct source object, even if it produced several geometries. The
	 * plain name is the component's own name; the annotated name is its path from its floors or
	 * elevators root, joined with "->". The node takes the component's results ID.
	 */
	private static Map<IEgressComp, ANode> mkNodeMap(MerlinData md, List<InfernoGeom> igeoms) {
		Set<IEgressObj>  closed = new IdentityHashSet<IEgressObj>();
		Map<IEgressComp,ANode> nodeMap =  new LinkedIdentityHashMap<>();
		for (InfernoGeom ig : igeoms) {		
			if (closed.add(ig.source)) {
				if (ig.source instanceof IEgressComp) {			
					IEgressComp node = (IEgressComp)ig.source;
					String name = getPathName(md, getStopParent(md, node), node, false); 
					String annotatedName = getPathName(md, getStopParent(md, node), node, true);				
					ANode anode = new ANode(name, annotatedName);
					anode.setResultsID(node.getResultsId());
					nodeMap.put(node, anode);
				}
			}
		}
		return nodeMap;
	}
	
	
	/**
	 * Returns the root used to shorten component path names: the floors root or the elevators root
	 * if the component lies under one, otherwise the whole project.
	 */
	private static Object getStopParent(MerlinData md, IEgressComp obj) {
		if (md.hierarchy.isDescendent(md.floors, obj)) {
			return md.floors;
		}
		if (md.hierarchy.isDescendent(md.elevators, obj)) {
			return md.elevators;
		}
		return md;
	}
	
	
	/**
	 * Returns a fixed door flow rate for a limited flow setting, UNLIMITED when that limit is
	 * infinite, and null when no limited flow rate is set.
	 */
	private static IDoorFlowrate getFlowrate(MerlinData md, IEgressConnector door) {
		IEgressFlowrate flowrate = door.getFlowrate();
		if (flowrate != null && flowrate instanceof IEgressFlowrate.Limited) {
			IEgressFlowrate.Limited  lflow = (IEgressFlowrate.Limited)flowrate;
			double flowVal = lflow.maxVal.getValue(SIUS.unit(13));
			if (Double.isInfinite(flowVal))
				return IDoorFlowrate.UNLIMITED;
			return new IDoorFlowrate.Fixed(flowVal);
		}
		return null;
	}
	

	/**
	 * Registers every node with the KB and attaches data by component type: door queue data for
	 * connectors, tread rise and run for stairs, animation IDs, tags and capacity for rooms, then
	 * display color and material. Animation IDs are shared across discharge rooms and animated
	 * doors and counted in nodeMap order.
	 */
	private static void addNodes(MerlinData md, KB kb, InfernoGeomInfo igeoms, Map<IEgressComp, ANode>  nodeMap, Map<IMaterial, Material>  materials, TagGenerator tags) {
		SimParams  merP = md.simParams;
		Param  params = kb.getParams();
		int animId = 0;

		for (Map.Entry<IEgressComp,ANode> entry : nodeMap.entrySet()) {
			IEgressComp comp = entry.getKey();
			ANode node = entry.getValue();
			kb.addNode(node);
			Set<Tag> nodeTags = new LinkedIdentityHashSet<>();
			
			if (comp instanceof IEgressConnector) {
				IEgressConnector connector = (IEgressConnector) comp;
				IEgressComp[] conns = connector.getConnectedComps();
				UnitDouble  wid = connector.getUDWidth();
				// With door queues on, the boundary layer is removed from each side and clamped at
				// zero: 0.9 wide with a 0.1 layer gives 0.7, and 0.15 wide gives 0.
				double	dWid = wid.getValue(LENGTH_UNIT);
				double boundaryLayer = 0;
				if (merP.useDoorQueues)
					boundaryLayer = merP.doorBoundaryLayer.getValue(LENGTH_UNIT);
				dWid -= 2 * boundaryLayer;
				if (dWid < 0)
					dWid = 0;
				IDoorFlowrate flowrate = getFlowrate(md, connector);
				IDistributedVal<UnitDouble> waitTime = connector.getWaitTime();
				// A constant wait time within 1e-6 of zero is passed as null, i.e. no wait data.
				if (waitTime instanceof ConstantCurve && theUtil.eq0(((ConstantCurve<?>)waitTime).getAvg().getValueNoUnit(), 1e-6))
					waitTime = null;
				ANode connNode1 = nodeMap.get(conns[0]);
				ANode connNode2 = nodeMap.get(conns[1]);
				node.createDoorQueueData(kb, params, connNode1, connNode2, flowrate, dWid, waitTime);
			}
			if (comp instanceof EgressStair) {
				EgressStair  stair = (EgressStair)comp;
				node.createStairData(kb,stair.getTreadRise().getValue(LENGTH_UNIT), stair.getTreadRun().getValue(LENGTH_UNIT));
			}
			if (comp instanceof ElevatorRoom) {
				// every discharge room gets an animation id
				Elevator  parent = (Elevator)md.hierarchy.getParent(comp);
				if (parent != null && parent.getDischargeRoom() == comp) {
					node.setAnimationId(animId++);
				} else if (parent != null && parent.isDoubleDeck() && findDoubleDeckTopDischargeRoom(parent) == comp) {
					node.setAnimationId(animId++);
				}
			}
			if (comp instanceof EgressDoor) {
				EgressDoor  door = (EgressDoor)comp;
				// doors that can close or that border an elevator room get an animation id
				IVariant<EgressDoorDir> state = door.getState();
				// A door is treated as able to close if any of its timed states is NONE.
				List<DiscreteVariant.Entry<EgressDoorDir>> vals = VariantUtil.getDiscreteValues(state, true);
				boolean willClose = false;
				for (DiscreteVariant.Entry<EgressDoorDir> entry2 : vals) {
					if (entry2.val == EgressDoorDir.NONE) {
						willClose = true;
						break;
					}
				}
				if (willClose || door.getRoom1() instanceof ElevatorRoom || door.getRoom2() instanceof ElevatorRoom) {
					node.setAnimationId(animId++);
				}
			}
			if (comp instanceof IEgressOccupiable) {
				IEgressOccupiable room = (IEgressOccupiable) comp;
				for (String tag : room.getTags()) {
					nodeTags.add(tags.getTag(tag));
				}				
				if (room.getCapacityEnabled()) {
					IOccCount occCount = room.getCapacity();
					ANode.Capacity capacity = null;
					if (occCount instanceof ConstOccCount) {
						// An area-based capacity becomes a density of one over the area per
						// occupant, so an area value of 2 gives 0.5.
						capacity = new ANode.Count(((ConstOccCount) occCount).count);
					} else if (occCount instanceof IOccArea) {
						capacity = new ANode.Density(1d / ((IOccArea) occCount).getArea().getValue(SIUS.unit(2)), node);
					} else {
						assert false;
					}
					node.setCapacity(capacity);
				}				
			}			
			
			if (!nodeTags.isEmpty()) {
				node.setTags(new ArrayList<>(nodeTags));
			}
			node.calcElevatorRestrictions(kb.getElevatorModel());
			
			List<InfernoGeom> geoms = igeoms.finalComps.getOrDefault(comp, Collections.emptyList());
			
			// Door nodes take color and material from their first door geometry, all others from
			// their first face geometry.
			Predicate<InfernoGeom> igtest;
			if (node.isDoor()) {
				igtest = ig -> ig.type.door;
			} else {
				igtest = ig -> ig.type.face;
			} 
			
			Optional<InfernoGeom> nodeGeom = geoms.stream().filter(igtest).findFirst();
			if (nodeGeom.isPresent()) {
				IPrimProps dprops = nodeGeom.get().displayProps;
				node.setColor(dprops.getColor());
				node.setMaterial(materials.get(dprops.getMaterial()));
			}
		}
		
	}
	
	
	/**
	 * Returns the room listed right after the discharge room; the discharge room must not be the
	 * last room.
	 */
	private static IEgressComp findDoubleDeckTopDischargeRoom(Elevator elevator) {
		List<ElevatorRoom>  elevatorRooms = new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));
		int dischargeIndex = elevatorRooms.indexOf(elevator.getDischargeRoom());
		assert dischargeIndex < elevatorRooms.size() - 1;	// discharge can't be top room but we have at least 2 rooms
		return elevatorRooms.get(dischargeIndex + 1);		
	}
	
	
	/**
	 * Converts each distinct display material, keyed by identity, from simple blockage displays
	 * and from every geometry. Texture images are saved into the directory containing the results
	 * output. World width and height default to 1 and come from the material only for project
	 * materials.
	 */
	private static Map<IMaterial, Material> mkMatMap(MerlinData md, KB kb, List<InfernoGeom> components) {
		File outDir = new File(kb.getParams().out_results).getParentFile();
		Map<IMaterial, Material> mats = new LinkedIdentityHashMap<>();
		Consumer<IMaterial> createMat = mat -> {
			if (mat == null) return;
			mats.computeIfAbsent(mat, m -> {
				double width = 1;
				double height = 1;
				if (m instanceof merlin.data.material.Material) {
					merlin.data.material.Material pmat = (merlin.data.material.Material)m;
					width = pmat.getWidth().get(LENGTH_UNIT);
					height = pmat.getHeight().get(LENGTH_UNIT);				
				}
				IMatAttrs newAttrs = m.getAttributes().saveImagesTo(outDir);
				return new Material(newAttrs, width, height);
			});
		};				
		
		for (EgressBlockage blkg : MerlinUtil.flatten(md.floors.getMembers(), EgressBlockage.class)) {
			createMat.accept(blkg.getSimpleDisplayMaterial());
		}
		for (InfernoGeom obj : components) {
			createMat.accept(obj.displayProps.getMaterial());
		}
		return mats; 
	}
	

	/**
	 * Builds the navigation mesh from the first triangulated mesh: adds triangles tagged with
	 * their node and terrain, collects triangles of removable blockages, adds door, exit and
	 * boundary edges, and finishes the mesh. It then schedules component events and blockages,
	 * turns mesh builder errors into user errors on source objects, and checks that each door
	 * connects the rooms it should.
	 */
	private static Mesh createInfernoMesh(KB kb, List<InfernoGeom> igeoms, IMerlinDispProps dispProps, final Map<IEgressComp, ANode>  nodeMap, 
			final Map<IMaterial, Material>  matMap, InfernoGeomBuilder triMesh, final List<SimError> errors) 
	{
		List<Point3d> allPoints = triMesh.getPoints();
		MeshBuilder  mb = new MeshBuilder(allPoints);
		Map<MeshBuilder.MTri, InfernoGeomBuilder.NavTriangle>  triMap = new LinkedIdentityHashMap<>();
		Map<MeshBuilder.MEdge, InfernoGeomBuilder.MarkedEdge>  edgeMap = new LinkedIdentityHashMap<>();		
		Map<EgressBlockage, List<MeshBuilder.MTri>>  blockageMap = new LinkedIdentityHashMap<>();
		// Texture coordinates are scaled by the material's world width and height, so a texture
		// repeats once per that distance.
		PlanarCoordMapper texMapper = new PlanarCoordMapper(mat -> { Material imat = (Material)mat; return new Point2d(imat.worldWidth, imat.worldHeight); }, 
				GeomConstants.PNT3D_ORIGIN);
		// Caches whether each material has a texture, so hasTexture is asked once per material.
		Map<Material,Boolean> matHasTex = new IdentityHashMap<>();
		Function<Material,Boolean> getMatHasTex = mat -> mat.attrs.hasTexture(); 				
		
		for (InfernoGeomBuilder.NavTriangle tri : triMesh.getTriangles()) {			
			InfernoGeom ig = tri.getBestSource();
			if (ig == null || !(ig.source instanceof IEgressComp))
				continue;				
			ANode triNode = getNode(nodeMap, (IEgressComp)ig.source);
			Point2f[] uv;
			
			if (triNode.getMaterial() != null && matHasTex.computeIfAbsent(triNode.getMaterial(), getMatHasTex)) {
				// we have some texture for the material - generate the texels.
				// the material width and height give the scale of the texture in the world.
				Triangle gtri = new Triangle(allPoints.get(tri.i1), allPoints.get(tri.i2), allPoints.get(tri.i3));
				uv = new Point2f[3];
				MutableInt uvix = new MutableInt();
				// The callback fills the three texture coordinates in vertex order; MutableInt
				// supplies the running index the lambda cannot keep in a local.
				texMapper.generate(Point2d.class, gtri, Elements.Orient.CCW, new IPrimProps.Face(triNode.getColor(), triNode.getMaterial(), 0), vuv -> uv[uvix.postInc()] = new Point2f((float)vuv.x, (float)vuv.y)); 
			} else {
				uv = null;
			}
			
			MeshBuilder.MTri t = mb.addTri(triNode, mkTerrain((IEgressComp)ig.source), tri.i1, tri.i2, tri.i3, uv);
			if (t == null)	// tri was not added to the mesh
				continue;
			triMap.put(t, tri);
			for (InfernoGeom igeom : tri.igeoms) {
				// A triangle may carry removable blockage geometry besides its best source; those
				// triangles are grouped per blockage for addBlockages.
				if (igeom.type == InfernoType.REMOVABLE) {
					assert igeom.source instanceof EgressBlockage;
					EgressBlockage  eb = (EgressBlockage)igeom.source;
					List<MeshBuilder.MTri> tris = blockageMap.get(eb);
					if (tris == null) {
						tris = new ArrayList<>();
						blockageMap.put(eb, tris);
					}
					tris.add(t);					
				}
			}
		}		
		
		for (InfernoGeomBuilder.MarkedEdge bedge : triMesh.getMarkedEdges()) {
			ANode node = getNode(nodeMap, bedge.igeom.source);			
			MeshBuilder.MEdge medge = null;			
			// Only exit doors, internal doors and boundaries become mesh edges; other marked edge
			// types are ignored.
			switch (bedge.igeom.type) {
			case EXIT_DOOR:
				medge = mb.addExitDoorEdge(node, bedge.i1, bedge.i2);		
				break;
			case INTERNAL_DOOR:
				medge = mb.addDoorEdge(node, bedge.i1, bedge.i2);
				break;
			case BOUNDARY:
				medge = mb.addBoundaryEdge(bedge.i1, bedge.i2);
				break;
			default:
				medge = null;
				break;
			}			
			if (medge != null)
				edgeMap.put(medge, bedge);			
		}
		
		List<MeshBuilder.Error> mbErrors = new ArrayList<>();
		Mesh mesh = mb.finish(kb.getParams(), mbErrors, UnitSystem.getType(0, false));

		// Door state and speed modifier events and blockages are scheduled only after finish;
		// addBlockages needs each triangle's final index from the builder.
		for (Map.Entry<IEgressComp, ANode> entry : nodeMap.entrySet()) {
			IEgressComp comp = entry.getKey();
			addEvents(kb, comp, entry.getValue());
		}
		for (Map.Entry<EgressBlockage, List<MeshBuilder.MTri>> entry : blockageMap.entrySet()) {
			addBlockages(kb, mb, matMap, dispProps, entry.getKey(), entry.getValue());
		}
		
		// LIGHT errors are only logged. Others are traced back to editor objects: an edge made
		// from a marked edge gives its source, any other edge pushes its adjacent triangles to the
		// front, and a triangle gives its best source. CRITICAL stays CRITICAL and everything else
		// becomes MODERATE; errors that reach no editor object are dropped.
		for (MeshBuilder.Error error : mbErrors) {
			if (error.level == MeshBuilder.ErrorLevel.LIGHT) {
				LOGGER.log(Level.WARNING, "Error: " + error.msg);
				LOGGER.log(Level.WARNING, "Fix:   " + error.fix);
				continue;
			}
			// convert error mobjs into Merlin objs to be reported to the user
			Set<IMerlinObj>  offendingObjs = new LinkedIdentityHashSet<>();			
			Deque<MeshBuilder.MObj>  mbObjs = new ArrayDeque<>(error.offendingObjs);
			
			while (!mbObjs.isEmpty()) {
				MeshBuilder.MObj mobj = mbObjs.removeFirst();
				if (mobj instanceof MeshBuilder.MEdge) {
					MeshBuilder.MEdge iedge = (MeshBuilder.MEdge)mobj;					
					InfernoGeomBuilder.MarkedEdge se = edgeMap.get(iedge);
					if (se != null) {	// this is the actual edge						
						if (se.igeom.source instanceof IMerlinObj) {
							offendingObjs.add((IMerlinObj)se.igeom.source);
						} 
						continue;
					}
					for (MeshBuilder.MTri mtri : mb.getAdjTris(iedge)) {
						mbObjs.addFirst(mtri);
					}
				} else if (mobj instanceof MeshBuilder.MTri) {			
					MeshBuilder.MTri mtri = (MeshBuilder.MTri)mobj;
					InfernoGeomBuilder.NavTriangle nt = triMap.get(mtri);
					InfernoGeom igeom = nt.getBestSource();
					if (igeom.source instanceof IMerlinObj) {
						offendingObjs.add((IMerlinObj)igeom.source);
					} 
				}				
			}
			if (!offendingObjs.isEmpty()) {
				SimError.Level level;				
				switch (error.level) {
				case CRITICAL:
					level = SimError.Level.CRITICAL;
					break;
				default:
					level = SimError.Level.MODERATE;
					break;
				}
				
				errors.add(new SimError(level, error.msg, error.fix, offendingObjs));
			}
		}
		// Reverse lookup from node to component, used to name the other side in connection errors.
		Map<ANode, IEgressComp>  compMap = new IdentityHashMap<>();
		for (Map.Entry<IEgressComp, ANode> entry : nodeMap.entrySet()) {
			compMap.put(entry.getValue(), entry.getKey());			
		}
		
		for (InfernoGeom ig : igeoms) {
			if (!(ig.source instanceof IEgressComp))
				continue;
			ANode node = nodeMap.get(ig.source);
			if (node == null) {
				String name = (ig.source instanceof INamed) ? ((INamed)ig.source).getName() : ig.source.getClass().getSimpleName();
				String err = String.format(Intl.intl("Component, \"%s\", could not be represented in the simulation."), name);
				String fix = Intl.intl("Check the geometry of the component.");
				errors.add(new SimError(SimError.Level.MODERATE, err, fix, ig.source));
			}
		}
		
		
		// Compares each door's logical neighbors with the nodes on its mesh door edges. A door
		// between rooms A and B whose edges touch A and C reports that it did not connect to B and
		// unexpectedly connected to C.
		for (InfernoGeom ig : igeoms) {
			if (!(ig.source instanceof IEgressComp))
				continue;			
			IEgressComp comp = (IEgressComp)ig.source;
			ANode node = nodeMap.get(ig.source);
			if (node == null || !node.isDoor()) 
				continue;			
			Set<ANode>  logicallyAdjNodes = new LinkedIdentityHashSet<>(node.getAdjacentNodes());			
			Set<ANode>  physicallyAdjNodes = new LinkedIdentityHashSet<>();
			for (WingedEdge we : node.getDoorEdges()) {
				ANode node1 = we.getNode1();
				ANode node2 = we.getNode2();
				if (node2 != null) physicallyAdjNodes.add(node2);
				if (node1 != null) physicallyAdjNodes.add(node1);				
			}
			Set<ANode> missingLogical = new LinkedIdentityHashSet<>(logicallyAdjNodes);
			Set<ANode> unexpectedPhysical = new LinkedIdentityHashSet<>(physicallyAdjNodes);			
			
			missingLogical.removeAll(physicallyAdjNodes);
			unexpectedPhysical.removeAll(logicallyAdjNodes);

			for (ANode lanode : missingLogical) {
				IEgressComp adjComp = compMap.get(lanode);
				assert adjComp != null;
				if (adjComp == null)
					continue;
				String err = String.format(Intl.intl("Component, \"%1$s\", did not connect to \"%2$s\"."), comp.getName(), adjComp.getName());
				String fix = Intl.intl("Check the geometry of the two components where they connect and adjust if necessary.");
				errors.add(new SimError(SimError.Level.MODERATE, err, fix, Arrays.asList(comp, adjComp)));				
			}
			for (ANode panode : unexpectedPhysical) {
				IEgressComp adjComp = compMap.get(panode);
				assert adjComp != null;
				if (adjComp == null)
					continue;
				String err = String.format(Intl.intl("Component, \"%1$s\", unexpectedly connected to \"%2$s\"."), comp.getName(), adjComp.getName());
				String fix = Intl.intl("Check the geometry of the two components where they connect and adjust if necessary.");
				errors.add(new SimError(SimError.Level.MODERATE, err, fix, Arrays.asList(comp, adjComp)));				
			}			
		}
		return mesh;		
	}
	

	/**
	 * Adds each enabled agent as an occupant. The shared override is parented to the agent's
	 * profile, the start point is shifted for vehicle pivots, and the occupant is created with its
	 * parent profile's simulation conversion. Agents the adder cannot place are reported and
	 * skipped. The agent's own profile is then converted and applied, all properties with the
	 * profile seed and initial orientation with the orient seed. adder.finish runs once after the
	 * loop.
	 */
	private static Map<EgressAgent, Occupant> addOccs(MerlinData md, KB kb, Map<IEgressComp, ANode>  nodeMap, Collection<EgressAgent> agents, 
				final List<SimError> errors, Map<VehicleShape, VehicleBody> vehicleMap, final Map<Elevator, IElevator>  elevatorMap,
				Map<OccProfile, OccProfileSim>  profMap, Map<Behavior, BehaviorSim>  behaviorMap,
				Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictionsMap, 
				Map<Pair<OccProfile.AttractorRestrictions, IDistributedVal<UnitDouble>>, Function<AttractorSim, IDistributedVal<UnitDouble>>> attrSuscpMap) 
	{
		Map<EgressAgent, Occupant>  occMap = new LinkedIdentityHashMap<>();
		OccAdder adder = new OccAdder(kb.getMesh());
		Random rnd = new Random();
		theTimer timer = new theTimer();
		
		// advancedOverride is used to set some calculated params such as the SFPE fundamental, and we fill it in per occupant and convert it so it can be
		// applied to a particular occ
		OccProfile advancedOverride = getAdvancedOverrideProfile(md);
		
		for (EgressAgent a : agents) {
			if (!a.isEnabled())
				continue;
			BehaviorSim behavior = behaviorMap.get(a.getBehavior());			
			advancedOverride.setProfParent(a.getProfile()); 
			PropGetter props = new PropGetter(a, rnd);			
			Point3d shiftedLoc = getShiftedLoc(advancedOverride, props, a);
			// The converted parent profile comes from profMap, keyed by the parent of the agent's
			// profile.
			OccProfileSim parentProfile = profMap.get(a.getProfile().getProfParent());
			assert parentProfile != null;			
			Occupant occ = adder.add(a.getName(), a.getProfileSeed(), a.getOrientSeed(), parentProfile, behavior, shiftedLoc, kb);
			
			if (occ == null) {
				String error = String.format(Intl.intl("Invalid occupant, \"%1$s\", being added to simulation at%nlocation %2$s."), a.getName(), format(a.getLocation()));
				String fix = Intl.intl("The navigation mesh may not have triangulated correctly or\nthe occupant may need to be moved.");
				errors.add(new SimError(SimError.Level.MODERATE, error, fix, a));
				continue;				
			}
						
			// the profile is applied as soon as the occupant is added
			OccProfileSim profile = convertProfile(md, advancedOverride, vehicleMap, compRestrictionsMap, attrSuscpMap);
			profile.applyToOcc(occ, rnd, occ.rseed, Filters.acceptAll(), kb);
			profile.applyToOcc(occ, rnd, occ.orientSeed, OccProfileSim.PROP_INIT_ORIENT, kb);			
			
			occ.name = a.getName();
			occMap.put(a, occ);
		}
		
		adder.finish(kb);
		
		LOGGER.log(Level.FINE, String.format("Convert occs: %g%n", timer.curr()));
		
		return occMap;
	}
	
	
	/**
	 * Creates a vehicle body for each polygon shape used by an enabled agent or an in-use profile.
	 * Points are shifted so the pivot sits at the origin: with pivot (1,2,0), body point (1,2,0)
	 * becomes (0,0,0). Lateral movement is allowed only when both the project and the shape allow
	 * it; animation types other than wheelchair and bed become NORMAL.
	 */
	private static Map<VehicleShape, VehicleBody> addVehicleBodies(MerlinData md, KB kb, Set<OccProfile> profilesInUse) {
		Map<VehicleShape, VehicleBody>  vehicleMap = new LinkedIdentityHashMap<>();
		BiConsumer<OccProfile.OccShape, Set<VehicleShape>> addVehicle = (shape, set) -> { 
				if (shape.type.equals(VehicleShape.ShapeType.POLYGON))
					set.add(shape.vehicleShape); 
		};
		
		// find every vehicle that is used by enabled agents or by the profiles in use
		Set<VehicleShape>  usedVehicles = new IdentityHashSet<>();
		for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			if (!agent.isEnabled()) continue;  
			
			OccProfile.OccShape shape = agent.getProfileProp(OccProfile.PROP_SHAPE);				
			addVehicle.accept(shape, usedVehicles);
		}		
		for (OccProfile profile : profilesInUse) {
			addVehicle.accept(profile.getProperty(OccProfile.PROP_SHAPE), usedVehicles);
		}
		
		for (VehicleShape vehicleShape : usedVehicles) {
			Point3d[] bodyShapePoints = PolyUtil.getLoop(vehicleShape.getProperty(VehicleShape.PROP_POINTS), 0, false);
			UnitDouble  height = vehicleShape.getProperty(VehicleShape.PROP_HEIGHT);
			Point3d[] attachedAgentsPositions = vehicleShape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS);
			Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);
			VehicleShape.AnimType  atype = vehicleShape.getProperty(VehicleShape.PROP_ANIM_TYPE);
			VehicleBody.AnimType  iAnimType;
			switch (atype) {
			case WHEELCHAIR:
				iAnimType = VehicleBody.AnimType.WHEELCHAIR;
				break;
			case BED:
				iAnimType = VehicleBody.AnimType.BED;
				break;
			default:
				iAnimType = VehicleBody.AnimType.NORMAL;
				break;
			}
			IAvatar model = vehicleShape.getProperty(VehicleShape.PROP_MODEL);
			String modelFile = getAvatarId(model);
			Point3d avatarOffset = vehicleShape.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET).getPoint3dValue(Geometry.LENGTH_UNIT);
			Point3d origin = new Point3d(-pivot.x, -pivot.y, -pivot.z);			
			VehicleBody vehicleBody = new VehicleBody(vehicleShape.getName(),
													  origin,
													  translatePoints(bodyShapePoints, origin),
													  height.get(LENGTH_UNIT),
													  md.simParams.enableVehicleLateralMovementVis && vehicleShape.getProperty(VehicleShape.PROP_ALLOW_LATERAL).booleanValue(),
													  attachedAgentsPositions != null ? Arrays.asList(translatePoints(attachedAgentsPositions, origin)) : Collections.emptyList(),
													  iAnimType,
													  Util3D.add(avatarOffset, origin),
													  modelFile);
			vehicleMap.put(vehicleShape, vehicleBody);
		}
		
		return vehicleMap;
	}
	
	
	/**
	 * Returns a new array of offset copies; the input array is left as it was.
	 */
	private static Point3d[] translatePoints(Point3d[] points, Point3d offset) {
		Point3d[] translated = new Point3d[points.length];
		for (int i = 0; i < points.length; i++) {
			translated[i] = Util3D.add(points[i], offset);
		}		
		return translated;
	}


	/**
	 * Sets the property explicitly to its declared default, which hides any value from the
	 * profile's parent.
	 */
	private static<T> void setToDefault(OccProfile profile, IPropertySet.Prop<T> prop) {
		profile.setProperty(prop, prop.defVal);
	}
	

	/**
	 * Identifies an avatar as the engine expects: a resource avatar by its path, a shape avatar by
	 * the empty string, anything else by null.
	 */
	public static String getAvatarId(IAvatar avatar) {
		if (avatar instanceof ResourceAvatar) {
			return ((ResourceAvatar) avatar).path;
		}
		if (avatar instanceof ShapeAvatar) {
			return "";
		}
		return null;
	}

	/**
	 * Returns the agent's location unchanged when its profile has no vehicle; otherwise adds the
	 * vehicle pivot rotated in the plane by a sampled initial orientation in radians. At angle
	 * zero, location (5,5,0) with pivot (0.5,0,0) gives (5.5,5,0).
	 */
	private static Point3d getShiftedLoc(OccProfile prof, PropGetter props, EgressAgent a) {
		VehicleShape vehicleShape = prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
		if (vehicleShape == VehicleShape.NONE)
			return a.getLocation();

		Point3d	pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);
		double angleRad = props.getCurved(OccProfile.PROP_INIT_ORIENT, SI.RADIAN);		
		Vector3d  rotatedPivot = new Vector3d(pivot);
		Inter.rotateTuple2D(rotatedPivot, angleRad, new Point3d(0, 0, 0));				
		
		Point3d loc = new Point3d(a.getLocation());
		loc.add(rotatedPivot);
		return loc;
	}
	
	
	private static IFunction1d convert(merlin.data.value.IFunction1d func) {
		return convert(func, null, null);
	}
	
	
	/**
	 * Converts an editor function to an engine function, reading each x and y in the given unit or
	 * as a unitless value when the unit is null. Piecewise functions keep their points in order;
	 * constant functions use only the y unit. Any other function type fails the assertion and
	 * returns null.
	 */
	public static IFunction1d convert(merlin.data.value.IFunction1d func, Unit xUnit, Unit yUnit) {
		if (func instanceof PiecewiseFunction1d) {
			PiecewiseFunction1d  mfunc = (PiecewiseFunction1d)func;
			double[] x = new double[mfunc.entries.length]; 
			double[] y = new double[mfunc.entries.length];
			for (int m = 0; m < mfunc.entries.length; m++) {				
				x[m] = xUnit == null ? mfunc.entries[m].x.getValueNoUnit() : mfunc.entries[m].x.get(xUnit);
				y[m] = yUnit == null ? mfunc.entries[m].y.getValueNoUnit() : mfunc.entries[m].y.get(yUnit);
			}
			return new inferno.data2.value.PiecewiseFunction1d(x, y, false);
		}
		if (func instanceof ConstFunction1d) {
			ConstFunction1d cfunc = (ConstFunction1d)func;
			double val = yUnit == null ? cfunc.val.getValueNoUnit() : cfunc.val.get(yUnit);			
			return new inferno.data2.value.ConstFunction1d(val);
		}		
		assert false;
		return null;
	}	
	
	
	/**
	 * Converts an editor profile into a simulation profile by visiting every editor property and
	 * mapping it to the simulation property with the same key, skipping keys with no counterpart.
	 * Values that need translation are replaced by their simulation form; the reaction time is
	 * then set from the project's steering update interval after the loop, so it replaces any
	 * earlier value.
	 */
	private static OccProfileSim convertProfile(MerlinData md, OccProfile profile, Map<VehicleShape, VehicleBody> vehicleMap, 
			Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictionsMap, Map<Pair<OccProfile.AttractorRestrictions, IDistributedVal<UnitDouble>>, Function<AttractorSim, IDistributedVal<UnitDouble>>> attrSuscpMap) 
	{
		OccProfileSim newProf = new OccProfileSim();
		Predicate<IPropertySet.Prop<?>> propFilter = Filters.acceptAll();
		Map<Object, IPropertySet.Prop<?>> newPropsMap = OccProfileSim.PROP_TYPES_MAP;		
		
		for (IPropertySet.Prop<?> op : theUtil.filter(OccProfile.ALL_PROPS, propFilter)) {			
			Object prop = profile.getProperty(op);
			IPropertySet.Prop<?> p = newPropsMap.get(op.key);
			if (p == null)
				continue;					
			
			// Susceptibility values are the functions built by addAttrSuscp, looked up by the
			// profile's restrictions and distribution; a missing entry is tolerated only for a
			// profile whose PROP_NO_CHANGE is true, and the property is then skipped.
			if (p == OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE || p == OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK) {
				OccProfile.AttractorRestrictions restr = profile.getProperty(OccProfile.PROP_ATTRACTOR_RESTRICTIONS);
				@SuppressWarnings("unchecked")
				IDistributedVal<UnitDouble> dist = (IDistributedVal<UnitDouble>)profile.getProperty(op);
				prop = attrSuscpMap.get(new Pair<OccProfile.AttractorRestrictions, IDistributedVal<UnitDouble>>(restr, dist));
				assert !(prop == null && !(Boolean)profile.getProperty(OccProfile.PROP_NO_CHANGE));
				if (prop == null)
					continue;
			}
			
			else if (prop instanceof merlin.data.value.IFunction1d) {				
				prop = convert((merlin.data.value.IFunction1d)prop);
			} else if (prop instanceof OccProfile.FromLevelFundamental) {
				prop = OccProfileSim.FromLevelFundamental.INSTANCE;
			} else if (prop instanceof OccProfile.ConstProfileFunction) {
				prop = new OccProfileSim.ConstProfileFunction(convert(((OccProfile.ConstProfileFunction)prop).function));
			} else if (prop instanceof OccProfile.Spacing) {
				OccProfile.SpacingType type = ((OccProfile.Spacing)prop).type;
				OccProfileSim.SpacingType newType = null;
				// A spacing type with no matching case leaves the type null.
				switch (type) {
				case AREA:
					newType = OccProfileSim.SpacingType.AREA;
					break;
				case COMFORT_DIST:
					newType = OccProfileSim.SpacingType.COMFORT_DIST;
					break;
				case DENSITY:
					newType = OccProfileSim.SpacingType.DENSITY;
					break;
				}
				prop = new OccProfileSim.Spacing(newType, ((OccProfile.Spacing)prop).val);
			} else if (prop instanceof OccProfile.SpeedInSmokeConfig) {
				OccProfile.SpeedInSmokeConfig uiData = (OccProfile.SpeedInSmokeConfig)prop;
				Unit customFuncX = LENGTH_UNIT;
				// The custom visibility function maps length to velocity when given as such, and
				// to a unitless factor otherwise.
				Unit customFuncY = uiData.customFuncVisType == SpeedInSmoke.FuncType.AS_GIVEN ? VEL_UNIT : Unit.ONE;
				prop = new SpeedInSmokeSim(uiData.mode, uiData.customFuncVisThreshold, uiData.customFuncVisType, 
										uiData.customFuncVis != null ? convert(uiData.customFuncVis, customFuncX, customFuncY) : null);
			} else if (p == OccProfileSim.PROP_OCCMODEL) {
				// Avatar weights are rekeyed by avatar ID, so two shape avatars, both "", collapse
				// into one entry holding the later weight.
				Map<IAvatar, Double> map = ((IUrn<IAvatar>)prop).getWeights();
				Map<String, Double> stringMap = new LinkedHashMap<>();
				for (Map.Entry<IAvatar, Double> entry : map.entrySet()) {
					stringMap.put(getAvatarId(entry.getKey()), entry.getValue());
				}				
				prop = UrnUtil.newUrn(stringMap);
			} else if (p == OccProfileSim.PROP_RESTRICTED_COMPONENTS) {
				// Every restriction set reaching here was converted by addCompRestrictions, which
				// covers all profiles and local agent overrides.
				prop = compRestrictionsMap.get(prop);				
				assert prop != null;
			} else if (p == OccProfileSim.PROP_SHAPE) {
				OccProfile.OccShape shape = (OccProfile.OccShape)prop;
				switch (shape.type) {
				case CYLINDER:
					prop = new OccProfileSim.CylShapeGen(shape.shoulderWidth, shape.geomShoulderWidth, shape.height);					
					break;
				case POLYGON:
					prop = new OccProfileSim.PolyShapeGen(vehicleMap.get(shape.vehicleShape));										
					break;
				default:										
					assert false;
				}
			}
			
			newProf.setProperty((IPropertySet.Prop)p , prop);
		}
				
		newProf.setProperty(OccProfileSim.PROP_REAC_TIME, (float)md.simParams.dtSteerUpdate.getValue(TIME_UNIT));
		return newProf;
	}	

	
	/**
	 * Samples a distributed profile value for one agent with a shared random source and converts
	 * it to the requested unit.
	 */
	private static class PropGetter {
		public final EgressAgent agent;
		public final Random rnd;
		
		public PropGetter(EgressAgent agent, Random rnd) {
			this.agent = agent;
			this.rnd = rnd;
		}
		public double getCurved(OccProfile.Prop<ICurve> prop, Unit unit) {
			return agent.<UnitDouble>calcDistributedProfileVal(prop, rnd).getValue(unit);			
		}
	}
	
	
	/**
	 * Builds a component name from its hierarchy path below stopParent, which defaults to the
	 * whole project. The annotated form joins every path element, e.g. "Floor 1->Room A"; the
	 * plain form is only the last element, "Room A".
	 */
	public static String getPathName(MerlinData md, Object stopParent, Object obj, boolean annotate) {
		if (stopParent == null) 
			stopParent = md;
		Object[] path = md.hierarchy.getPath(obj, stopParent, false);
		String pathName = "";
		
		if (annotate) {		
			for (int m = 0; m < path.length; m++) {
				if (m != 0)
					pathName += "->";				
				assert path[m] instanceof INamed;
				INamed node = (INamed)path[m];
				pathName += node.getName();			
			}			
		} else {
			int size = path.length;
			assert path[size-1] instanceof INamed;
			INamed node = (INamed)path[size-1];
			pathName += node.getName();
		}
		return pathName;
	}
	
	
	private static String format(Point3d p) {
		return String.format("(%s, %s, %s)", Global.format(p.x), Global.format(p.y), Global.format(p.z));
	}

	
	/**
	 * Collects one behavior's goals while reusing equal goals across all behaviors: add stores the
	 * first goal equal to a new one and appends that instance. The cache lives across newList
	 * calls, and newList replaces the list rather than clearing it, so lists already returned by
	 * finishList stay intact.
	 */
	private static class GoalBuilder {
		private ArrayList<IGoal> goals = new ArrayList<>();
		private final Map<IGoal, IGoal> goalCache = new HashMap<>();
		
		public void add(IGoal goal) {
			IGoal existing = goalCache.putIfAbsent(goal, goal);
			if (existing == null) {
				existing = goal;
			} 
			goals.add(existing);
		}

		public void newList() {
			goals = new ArrayList<>();			
		}
		
		public List<IGoal> finishList() {
			goals.trimToSize();
			return goals;
		}
	}
	
	
	/**
	 * Maps tag names to tags, seeded with the KB's predefined tags. getTag creates a
	 * non-predefined tag on first use of a name, and finish registers only those created tags,
	 * since predefined ones are already in the KB.
	 */
	private static class TagGenerator {
		public final Map<String, Tag> tags = new LinkedHashMap<>();		
		
		public TagGenerator(KB kb) {
			for (PredefTag ptag : PredefTag.values()) {
				Tag tag = kb.getPredefTag(ptag);
				add(tag);
			}
		}
		
		public void add(Tag tag) {
			tags.put(tag.name, tag);
		}
		/**
		 * New tags use the name as both their name and their label.
		 */
		private final static Function<String, Tag> s_newTag = name -> new Tag(name, name, false);
		
		public Tag getTag(String name) {
			return tags.computeIfAbsent(name, s_newTag);
		}

		public void finish(KB kb) {
			kb.addTags(theUtil.filter(tags.values(), t -> !t.predefined));
		}		
	}
	
	
	/**
	 * Lookups shared by goal generation. The first six maps come from earlier steps; behaviorMap,
	 * behaviorReferencesMap and metaQMap start empty and are filled while goals are generated.
	 */
	private static class GoalObjMaps {
		public final Map<IEgressComp, ANode> 											nodeMap;
		public final Map<Elevator, IElevator> 											elevatorMap;
		public final Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> 			aeTeamMap;
		public final Map<Behavior, BehaviorSim> 										behaviorMap;
		public final Map<ChangeBehaviorGoal, ChangeBehavior> 							behaviorReferencesMap;
		public final Map<ChangeProfileGoal, ChangeProfile> 								changeProfileMap;
		public final Map<QueueObject, QBaseQueue> 										qMap;
		public final Map<MetaQueueHasher, QMetaQueue> 									metaQMap;
		public final Map<OccTarget, inferno.data2.OccTarget> 							occTargets;
		
		public GoalObjMaps(Map<IEgressComp, ANode> nodeMap, Map<Elevator, IElevator> elevatorMap, 
				Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> aeTeamMap, 
				Map<ChangeProfileGoal, ChangeProfile> changeProfileMap, 
				Map<QueueObject, QBaseQueue> qMap, Map<OccTarget, inferno.data2.OccTarget> occTargets) 
		{
			this.nodeMap = nodeMap;
			this.elevatorMap = elevatorMap;
			this.aeTeamMap = aeTeamMap;
			this.changeProfileMap = changeProfileMap;
			this.qMap = qMap;
			this.occTargets = occTargets;
			this.behaviorMap = new LinkedIdentityHashMap<>();
			this.behaviorReferencesMap = new LinkedIdentityHashMap<>();
			this.metaQMap = new HashMap<>();
		}		
	}
	
	
	/**
	 * Mutable holder so goal-building lambdas can track attached assistance teams: null means not
	 * known, an empty collection means none.
	 */
	private static class AssistInfo {
		public Collection<inferno.data2.ai.AssistedEvacTeam>  currAssistTeams = null;	// when null, not known what the current assist teams are
		
	}
	
	
	/**
	 * Turns one behavior into its goal list. The initial delay comes first, then the goals for
	 * each action in member order. Tracking of attached assistance teams ensures teams are
	 * detached before actions that need it. ChangeBehavior and ChangeProfile goals are recorded
	 * for later initialization, and queue actions naming several queues share one meta queue per
	 * distinct queue set.
	 */
	private static List<IGoal> generateGoals(MerlinData md, KB kb, List<SimError> errors, TagGenerator tags, Behavior behavior, GoalBuilder goalBuilder, GoalObjMaps maps) {
		goalBuilder.newList();
		Collection<Elevator> allElevators = MerlinUtil.getEnabledMembers(md, md.elevators, Elevator.class, true);
		
		// Constant waits of zero seconds or less add no goal; any distributed wait is always
		// added.
		Consumer<IDistributedVal<UnitDouble>> addWait = wait -> {
			if (!(wait instanceof ConstantCurve && ((ConstantCurve<UnitDouble>)wait).getValue().get(SI.SECOND) <= 0)) {
				goalBuilder.add(new WaitGoal(wait));
			}
		};

		AssistInfo assistInfo = new AssistInfo();
		// When teams may be attached (unknown or non-empty), adds a fill-room goal, then detaches
		// all teams if unknown or the known teams otherwise, and records that none remain. A
		// second call in a row adds nothing; before any WaitForAssistance the teams are unknown,
		// so the first call detaches all.
		Runnable addDetachTeams = () -> {
			if (assistInfo.currAssistTeams == null || !assistInfo.currAssistTeams.isEmpty()) {
				goalBuilder.add(FillRoomGoal.ONLY_IF_NECESSARY);
				if (assistInfo.currAssistTeams == null)
					goalBuilder.add(DetachGoal.DETACH_ALL);
				else
					goalBuilder.add(new DetachGoal(assistInfo.currAssistTeams));
				assistInfo.currAssistTeams = Collections.emptyList();
			}
		};
		
		// Ends the behavior by reporting the given tag and waiting until the end: teams are
		// detached, the occupant is tagged with the report tag and the wait-until-end tag, waits
		// on those tags and the finished tag, clears remove-when-finished, then removes itself.
		Consumer<PredefTag> addWaitUntilEndGoals = reportTag -> {
			addDetachTeams.run();
			goalBuilder.add(ChangeTagGoal.tag(kb.getPredefTag(reportTag)));
			goalBuilder.add(ChangeTagGoal.tag(tags.getTag(TAG_WAIT_UNTIL_END.name)));
			goalBuilder.add(new WaitUntilTaggedGoal(Predicates.alwaysTrue(), Predicates.alwaysTrue(), Filters.accept(tags.getTag(TAG_WAIT_UNTIL_END.name), kb.getPredefTag(PredefTag.FINISHED))));
			goalBuilder.add(new SetOccPropGoal<>(OccProfileSim.PROP_REMOVE_WHEN_FINISHED, new Urn<>(false)));
			goalBuilder.add(RemoveSelfGoal.INSTANCE);
		};
		
		addWait.accept(behavior.getInitialDelay());		
		
		
		List<IBehaviorAction> actions = new ArrayList<>(behavior.getMembers(IBehaviorAction.class));		
		for (int m = 0; m < actions.size(); m++) {
			// the last action is tagged as the last goal started, unless it is a ChangeBehavior.
			
			List<Tag> tagsToAdd = new ArrayList<>();
			
			IBehaviorAction action = actions.get(m);
			if (m == actions.size() - 1 && !(action instanceof ChangeBehavior)) 
				tagsToAdd.add(tags.getTag(TAG_LAST_GOAL_STARTED.name));
			if (!tagsToAdd.isEmpty())
				goalBuilder.add(new ChangeTagGoal(ChangeTagGoal.Op.TAG, tagsToAdd));
			
			if (action instanceof Wait) {
				Wait wait = (Wait)action;
				addWait.accept(wait.getWaitTime());				
			} 
			
			else if (action instanceof WaitUntil) {
				WaitUntil  wu = (WaitUntil)action;
				goalBuilder.add(new WaitUntilGoal(convertWaitSrc(wu.getSource())));
			} 
			
			else if (action instanceof GotoWaypoint) {
				GotoWaypoint  wp = (GotoWaypoint)action;				
				Tri	tri = kb.getMesh().getTri(wp.getLocation());
				if (tri == null) {
					String error = String.format(Intl.intl("Invalid waypoint, \"%1$s\", being added to simulation at%nlocation %2$s."), wp.getName(), format(wp.getLocation()));
					String fix = Intl.intl("The navigation mesh may not have triangulated correctly or\nthe waypoint may need to be moved.");
					errors.add(new SimError(SimError.Level.CRITICAL, error, fix, wp));
				}
				TriPoint tp = new TriPoint(tri, wp.getLocation());
				goalBuilder.add(new PointGoal(tp, wp.getArriveRadius().getValue(Geometry.LENGTH_UNIT)));			
			} 
			
			else if (action instanceof GotoElevators) {
				GotoElevators ge = (GotoElevators)action; 				
				// An empty elevator list means every enabled elevator; elevators without a
				// simulation counterpart are dropped, and the goal is told whether the choice was
				// unrestricted.
				Collection<Elevator> occElevators = ge.getElevators().isEmpty() ? allElevators : ge.getElevators();				
				List<IElevator>  ielevs = new ArrayList<>();
				for (Elevator e : occElevators) {
					if (maps.elevatorMap.containsKey(e))
						ielevs.add(maps.elevatorMap.get(e));
				}
				ElevatorGoal  eg = new ElevatorGoal(kb, ge.getElevators().isEmpty(), Collections.unmodifiableList(ielevs)); 
				goalBuilder.add(eg);				
			}
			
			else if (action instanceof GotoOccTarget) {
				GotoOccTarget  go = (GotoOccTarget)action;
				Set<OccTarget> targets = go.get(GotoOccTarget.PROP_TARGETS);
				List<inferno.data2.OccTarget> targetsSim = new ArrayList<inferno.data2.OccTarget>(targets.size());
				for (OccTarget target : targets) {
					inferno.data2.OccTarget targetSim = maps.occTargets.get(target);
					if (targetSim == null)
						continue;
					targetsSim.add(targetSim);
				}
				// Targets that were not placed on the mesh are dropped; an empty result uses the
				// shared empty list.
				if (targetsSim.isEmpty()) {
					targetsSim = Collections.emptyList();
				}
				OccTargetGoal.DistancePref choice = OccTargetGoal.DistancePref.values()[go.get(GotoOccTarget.PROP_DIST_PREF).ordinal()];
				OccTargetGoal.PriorityPref priority = OccTargetGoal.PriorityPref.values()[go.get(GotoOccTarget.PROP_PRIORITY_PREF).ordinal()];
				OccTargetGoal  og = new OccTargetGoal(targetsSim, choice, priority);
				goalBuilder.add(og);
			}
			
			else if (action instanceof GotoRooms) {
				GotoRooms  gr = (GotoRooms)action;				
				Collection<IEgressOccupiable> rooms = gr.getRooms();
				// An empty room list with any room allowed means every floor room passing the
				// action's filter; a refuge filter also adds the wait-until-end goals reporting
				// that a refuge was reached.
				if (rooms.isEmpty() && gr.getAnyAllowed()) 
					rooms = md.floors.flatten(IEgressOccupiable.class, gr.getFilter());
				List<ANode> nodes = new ArrayList<>(rooms.size());
				for (IEgressOccupiable room : rooms) {
					if (!room.isEnabled())
						continue;
					assert maps.nodeMap.get(room) != null : "Null lookup for room=" + room;
					nodes.add(maps.nodeMap.get(room));
				}
				goalBuilder.add(new RoomGoal(nodes));
				if (gr.getFilter() instanceof RefugeFilter) {
					addWaitUntilEndGoals.accept(PredefTag.REPORT_REFUGE_REACHED);
				}
			}
			
			else if (action instanceof WaitUntilEnd) {
				addWaitUntilEndGoals.accept(PredefTag.REPORT_WAITING_UNTIL_END);
			}
			
			else if (action instanceof GotoExits) {
				GotoExits  ge = (GotoExits)action;
				Set<EgressDoor> exits = ge.get(GotoExits.PROP_EXITS);				
				Collection<ANode> exitNodes;
				// No exits selected passes null to ExitGoal; otherwise the exit nodes are
				// deduplicated in selection order.
				if (exits.isEmpty())
					exitNodes = null;
				else {
					Collection<ANode> allowedExitNodes = new LinkedIdentityHashSet<ANode>(exits.size());
					for (EgressDoor exit : exits) {
						allowedExitNodes.add(maps.nodeMap.get(exit));
					}
					exitNodes = new ArrayList<ANode>(allowedExitNodes);					 
				}
				goalBuilder.add(new ExitGoal(exitNodes));				
			}
			
			else if (action instanceof WaitForAssistance) {
				addDetachTeams.run();
				WaitForAssistance wfa = (WaitForAssistance)action;
				Set<AssistedEvacTeam> teams = wfa.get(WaitForAssistance.TEAMS);
				Set<inferno.data2.ai.AssistedEvacTeam> iteams;
				// No teams selected means waiting for any team; the chosen teams are remembered so
				// later detaching releases exactly them.
				if (teams.isEmpty()) {
					iteams = new LinkedIdentityHashSet<>(maps.aeTeamMap.values());
				} else {
					iteams = new LinkedIdentityHashSet<>(teams.size());				
					for (AssistedEvacTeam team : teams) {
						inferno.data2.ai.AssistedEvacTeam iteam = maps.aeTeamMap.get(team);
						assert iteam != null;
						iteams.add(iteam);
					}
				}
				goalBuilder.add(new WaitForAssistanceGoal(iteams));
				assistInfo.currAssistTeams = iteams;
			}
			
			else if (action instanceof DetachAssistants) {
				addDetachTeams.run();
			}
			
			else if (action instanceof AbandonOccTargets) {
				AbandonOccTargets  aol = (AbandonOccTargets)action;
				AbandonOccTargetsGoal.Which which = AbandonOccTargetsGoal.Which.values()[aol.get(AbandonOccTargets.WHICH).ordinal()];
				goalBuilder.add(new AbandonOccTargetsGoal(which));
			}
			
			else if (action instanceof AssistOccupants) {
				addDetachTeams.run();
				AssistOccupants ao = (AssistOccupants)action;
				inferno.data2.ai.AssistedEvacTeam iteam = maps.aeTeamMap.get(ao.get(AssistOccupants.TEAM));
				assert iteam != null;
				goalBuilder.add(new AssistOccupantsGoal(iteam));
			}
			
			else if (action instanceof ChangeBehavior) {
				// The goal is created without its target urn; addBehaviors initializes it through
				// behaviorReferencesMap once all behaviors are converted.
				ChangeBehaviorGoal changeBehaviorGoal = new ChangeBehaviorGoal();
				goalBuilder.add(changeBehaviorGoal);
				maps.behaviorReferencesMap.put(changeBehaviorGoal, (ChangeBehavior)action);
			}
			
			else if (action instanceof ChangeProfile) {
				ChangeProfileGoal  changeProfileGoal = new ChangeProfileGoal(ChangeProfileGoal.UI_PROP_FILTER);
				goalBuilder.add(changeProfileGoal);
				maps.changeProfileMap.put(changeProfileGoal, (ChangeProfile)action);				
			}			
			
			else if (action instanceof GotoQueue) {
				GotoQueue merlinGotoAction = (GotoQueue)action;				
				// A single queue is used directly. Several queues are combined into one meta queue
				// balanced by time, created and registered with the KB the first time that set of
				// queues appears and reused by later actions naming the same set.
				if (merlinGotoAction.getQueues().size() == 1) {
					QueueObject merlinTargetQueue = merlinGotoAction.getQueues().iterator().next();
					QMetaQueue  infernoTargetQueue = maps.qMap.get(merlinTargetQueue);
					goalBuilder.add(new QueueGoal(infernoTargetQueue));					
				} else {
					Set<QBaseQueue> targetQs = new LinkedIdentityHashSet<>();
					for (QueueObject qo : merlinGotoAction.getQueues()) {
						targetQs.add(maps.qMap.get(qo));
					}
					MetaQueueHasher key = new MetaQueueHasher(targetQs);
					QMetaQueue  meta = maps.metaQMap.computeIfAbsent(key, k -> { 
						QMetaQueue  mq = new QMetaQueue(QMetaQueue.QBalancingType.TIME, null); 
						mq.addChildren(k.queues);
						kb.addMetaQueue(mq);
						return mq;							
					});
					goalBuilder.add(new QueueGoal(meta));
				}				
			}
			
			else if (action instanceof RemoveOcc) {
				goalBuilder.add(RemoveSelfGoal.INSTANCE);
			}
			
			else if (action instanceof ResumePrior) {
				// no goal is added for resume prior.
			}
			
			else 
				assert false;
		}
		
		return goalBuilder.finishList();
	}
	
	
	/**
	 * Key for reusing meta queues: two keys are equal when their queue sets are equal, and equal
	 * sets give equal hash codes.
	 */
	private static class MetaQueueHasher {
		public final Set<QBaseQueue> queues; 
		
		public MetaQueueHasher(Set<QBaseQueue> queues) {
			this.queues = queues;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj == null) return false;
			if (!obj.getClass().equals(getClass())) return false;
			MetaQueueHasher hasher = (MetaQueueHasher)obj;
			return hasher.queues.equals(queues);
		}
		
		@Override
		public int hashCode() {
			return 0xaf73298 ^ queues.hashCode();
		}
	}
	

	/**
	 * Copies the wait timing of each of the three source kinds into its engine form; any other
	 * kind fails the assertion and returns null.
	 */
	private static IWaitUntilSrc convertWaitSrc(merlin.data.egress.scripting.IWaitUntilSrc mWait) {
		if (mWait instanceof merlin.data.egress.scripting.IWaitUntilSrc.SimpleWaitUntilSrc) {
			return new IWaitUntilSrc.SimpleWaitUntilSrc(((merlin.data.egress.scripting.IWaitUntilSrc.SimpleWaitUntilSrc)mWait).d_waitTime);			
		} 
		else if (mWait instanceof merlin.data.egress.scripting.IWaitUntilSrc.CycledWaitUntilSrc) {
			merlin.data.egress.scripting.IWaitUntilSrc.CycledWaitUntilSrc merlinCycleWait = (merlin.data.egress.scripting.IWaitUntilSrc.CycledWaitUntilSrc)mWait;
			return new IWaitUntilSrc.CycledWaitUntilSrc(merlinCycleWait.d_initialTime, merlinCycleWait.d_intervalTime);
		}
		else if (mWait instanceof merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc) {
			merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc merlinListWait = (merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc)mWait;
			return new IWaitUntilSrc.ListedWaitUntilSrc(merlinListWait.d_goTimes);
		} 		
		assert false;
		return null;
	}	
	
	
	private static ANode getNode(Map<IEgressComp, ANode> nodeMap, IEgressObj modComp) {
		ANode node = nodeMap.get(modComp);
		assert node != null;
		return node;
	}
	
	
	/**
	 * Terrain for a triangle's source: stairs are STAIR, corridors are RAMP, everything else OPEN.
	 */
	private static Tri.Terrain  mkTerrain(IEgressComp comp) {
		if (comp instanceof EgressStair)
			return Tri.Terrain.STAIR;
		if (comp instanceof EgressCorridor)
			return Tri.Terrain.RAMP;
		return Tri.Terrain.OPEN;
	}

	
	/**
	 * Adds only cameras flagged as security cameras, with consecutive IDs among them and the
	 * camera path name. Orthographic cameras store their world height in the FOV property;
	 * perspective cameras store their field of view. Pan, tilt and zoom specs are copied into new
	 * engine specs.
	 */
	private static void addSecurityCameras(MerlinData md, KB kb, Map<Camera, Integer> camIdMap) {
		int id = 0;
		for (Camera cam : md.cameras.getDeepMembers(Camera.class)) {
			if (!cam.get(Camera.PROP_SECURITY))
				continue;
			inferno.data2.Camera	icam = new inferno.data2.Camera(id);
			String name = getPathName(md, md.cameras, cam, false);
			icam.set(inferno.data2.Camera.PROP_NAME, name);
			
			CameraRecord cr = cam.getCameraState();			
			inferno.data2.Camera.Type itype = null;
			double fov;
			if (cr.frustum instanceof OrthoCamera.FrustumRecord) {
				itype = inferno.data2.Camera.Type.ORTHO;
				fov = ((OrthoCamera.FrustumRecord)cr.frustum).worldHeight;
			} else {
				itype = inferno.data2.Camera.Type.PERSPECTIVE;
				fov = ((PerspectiveCamera.FrustumRecord)cr.frustum).fov;
			}
			icam.set(inferno.data2.Camera.PROP_TYPE, itype);
			icam.set(inferno.data2.Camera.PROP_LOC, cr.loc); 
			icam.set(inferno.data2.Camera.PROP_REF, cr.ref);
			icam.set(inferno.data2.Camera.PROP_UP, cr.up);
			icam.set(inferno.data2.Camera.PROP_ZOOM, cr.zoom);
			icam.set(inferno.data2.Camera.PROP_ZOOM_LOC, cr.zoomLoc);
			icam.set(inferno.data2.Camera.PROP_FOV, fov);	// world height for ortho cameras
			copyProps(cam, icam, Camera.PROP_SECURITY, inferno.data2.Camera.PROP_SECURITY);
			copyPTZProps(cam, icam, Camera.PROP_PAN_INFO, inferno.data2.Camera.PROP_PAN_INFO);
			copyPTZProps(cam, icam, Camera.PROP_TILT_INFO, inferno.data2.Camera.PROP_TILT_INFO);
			copyPTZProps(cam, icam, Camera.PROP_ZOOM_INFO, inferno.data2.Camera.PROP_ZOOM_INFO);
			copyProps(cam, icam, Camera.PROP_PTZ_ORIENT, inferno.data2.Camera.PROP_PTZ_ORIENT);
			kb.addCamera(icam);
			camIdMap.put(cam, id);
			id++;
		}
	}


	private static<T> void copyProps(IPropertySet set1, IPropertySet set2, IPropertySet.Prop<T> set1Prop, IPropertySet.Prop<T> set2Prop) {
		set2.set(set2Prop, set1.get(set1Prop));
	}
	
	
	private static void copyPTZProps(IPropertySet set1, IPropertySet set2, IPropertySet.Prop<Camera.PTZSpec> set1Prop, IPropertySet.Prop<inferno.data2.Camera.PTZSpec> set2Prop) {
		Camera.PTZSpec	spec = (Camera.PTZSpec)set1.get(set1Prop);
		set2.set(set2Prop, new inferno.data2.Camera.PTZSpec(spec.rangeMin, spec.rangeMax, spec.maxSpeed));		
	}


	/**
	 * Registers a blockage over its mesh triangles, with an ID equal to the number of blockages
	 * already in the KB. CAD geometry displays keep the results ID; simple displays take the face
	 * color and material. Over time the speed modifier is set at each value change; the blockage
	 * is added when it starts impeding and removed when it stops. Impeding at 0 s and not at 60 s
	 * gives set and add at 0, then remove and set at 60.
	 */
	private static void addBlockages(KB kb, MeshBuilder mb, Map<IMaterial, Material>  matMap, IMerlinDispProps dispProps, 
				EgressBlockage eblockage, List<MeshBuilder.MTri> tris) 
	{				
		int[] triids = new int[tris.size()];
		for (int m = 0; m < tris.size(); m++) {
			triids[m] = mb.indexOf(tris.get(m));
		}
		int id = kb.getBlockages().size();
		
		merlin.data.material.Material tex = null;
		Color color = Color.WHITE;
		long cadGeomId = -1;
		
		switch (eblockage.getDisplayType()) {
		case CAD_GEOM:
			cadGeomId = eblockage.getResultsId();
			break;
		case SIMPLE:
			IPrimProps props = eblockage.getRoomFaceProps(dispProps);
			color = props.getColor();
			tex = (merlin.data.material.Material)props.getMaterial();
			break;
		}
				
		// The AWT color is split into red, green, blue and alpha components in the 0 to 1 range.
		float[] cc = new float[4];
		color.getComponents(cc);
		Color4f color4f = new Color4f(cc[0], cc[1], cc[2], cc[3]);
		
		inferno.data2.Material  imat = tex != null ? matMap.get(tex) : null;
		SpeedModifier smod = eblockage.getSpeedModifier();
		Blockage  iblockage = new Blockage(id, eblockage.getName(), triids, Blockage.DisplayType.values()[eblockage.getDisplayType().ordinal()], imat, color4f, cadGeomId);
		kb.addBlockage(iblockage);
		
		boolean prevActive = false;
		for (DiscreteVariant.Entry<UnitDouble>  ventry : VariantUtil.getDiscreteValues(smod.value, true)) {
			double t = ventry.t.getValue(SI.SECOND);			
			inferno.data2.SpeedModifier imod = toSpeedModifier(smod, ventry.val);					
			boolean currActive = imod.isImpeding();
			
			if (prevActive && !currActive)
				kb.addEvent(t, new EngineOp.RemoveBlockage(iblockage));
			kb.addEvent(t, new EngineOp.SetBlockageSpeedModifier(iblockage, imod));
			if (!prevActive && currActive)
				kb.addEvent(t, new EngineOp.AddBlockage(iblockage));
			
			prevActive = currActive;
		}		
	}

	
	private static void addEvents(KB kb, IEgressComp comp, ANode node) {
		if (comp instanceof IEgressOccupiable) {
			addSpeedModifierEvents(kb, (IEgressOccupiable)comp, node);
		}		
		if (comp instanceof EgressDoor) {
			addDoorStateEvents(kb, (EgressDoor)comp, node);		
		}
	}
	
	
	/**
	 * Schedules door state changes, with directional states converted by the door's own
	 * adjustForDoor.
	 */
	private static void addDoorStateEvents(KB kb, EgressDoor door, ANode node) {  
		IVariant<EgressDoorDir> state = door.getProperty(IEgressConnector.STATE);
		addComponentStateEvents(kb, node, state, doorDir -> door.adjustForDoor(doorDir));
	}


	/**
	 * Scans entries from index from and returns the time of the first state that is not NONE, or
	 * FOREVER when the door never reopens. For entries at 0 ALL, 30 NONE and 90 EAST, a close at
	 * 30 gets a reopen estimate of 90.
	 */
	private static ITimeEstimate getComponentReopenTimeEst(List<DiscreteVariant.Entry<EgressDoorDir>> tableEntries, int from) {
		
		for (int i = from; i < tableEntries.size(); i++) {
			DiscreteVariant.Entry<EgressDoorDir>  ventry = tableEntries.get(i);
			if (ventry.val != EgressDoorDir.NONE)
				return new ITimeEstimate.Specific(ventry.t.getValue(SI.SECOND));
		}
		
		return ITimeEstimate.FOREVER;		
	}
	
	
	/**
	 * Schedules an engine event for each timed door state: ALL opens the door unless at time zero,
	 * NONE closes it with a reopen estimate, and a compass direction opens it in the direction
	 * given by adjustForDoor.
	 */
	private static void addComponentStateEvents(KB kb, ANode node, IVariant<EgressDoorDir> state, Function<EgressDoorDir, Vector2d> adjustForDoor) {
		List<DiscreteVariant.Entry<EgressDoorDir>> tableEntries = VariantUtil.getDiscreteValues(state, true);
		
		for (int i = 0; i < tableEntries.size(); i++) {
			DiscreteVariant.Entry<EgressDoorDir> ventry = tableEntries.get(i);
			EngineOp op = null;
			switch (ventry.val) {
			case ALL:
				if (theUtil.gt0(ventry.t.get(SI.SECOND), 0)) {	// no open event is added at time zero.
					op = EngineOp.SetDoorState.openDoor(node);
				}
				break;
			case NONE:
				ITimeEstimate estReopen = getComponentReopenTimeEst(tableEntries, i + 1);
				op = EngineOp.SetDoorState.closeDoor(node, estReopen);
				break;
			case EAST:
			case WEST:
			case NORTH:
			case SOUTH:
				op = EngineOp.SetDoorState.openAndSetDirection(node, adjustForDoor.apply(ventry.val));
				break;
			}
			if (op != null)
				kb.addEvent(ventry.t.getValue(SI.SECOND), op);			
		}
	}
	
	
	/**
	 * Schedules speed modifier changes for rooms with mesh triangles and a speed modifier set. An
	 * identity modifier at the first entry is skipped; every later entry is scheduled.
	 */
	private static void addSpeedModifierEvents(KB kb, IEgressOccupiable comp, ANode node) {
		List<Tri> mesh = node.getMesh();
		if (mesh.isEmpty()) // no mesh => no room; rooms may not be enabled
			return;
		Object modObj = comp.getProperty(IEgressOccupiable.SPEED_MODIFIER);
		if (!(modObj instanceof SpeedModifier)) 
			return;
		SpeedModifier modifier = (SpeedModifier)modObj;				
		List<DiscreteVariant.Entry<UnitDouble>> vals = VariantUtil.getDiscreteValues(modifier.value, true);		
		
		for (int m = 0; m < vals.size(); m++) {
			DiscreteVariant.Entry<UnitDouble>  entry = vals.get(m);
			double t = entry.t.getValue(SI.SECOND);
			inferno.data2.SpeedModifier iModifier = toSpeedModifier(modifier, entry.val);								
			if (m != 0 || !iModifier.equals(inferno.data2.SpeedModifier.IDENTITY))	// if first mod is identity, no need to set it; defaults to identity.				
				kb.addEvent(t, new EngineOp.SetSpeedModifier(node, iModifier));										
		}
		
	}

	
	/**
	 * Converts a modifier value into the unit its modifier type expects.
	 */
	private static inferno.data2.SpeedModifier toSpeedModifier(SpeedModifier smod, UnitDouble val) {
		return new inferno.data2.SpeedModifier(smod.type.itype, val.getValue(SIUS.unit(smod.type.valueUnitType)));
	}
	

	/**
	 * Triangulates the geometry with a clearance of half the widest body among enabled agents and
	 * enabled occupant sources; agent widths are sampled with a new Random. Widths 0.5 m and 0.8 m
	 * give a 0.4 m clearance.
	 */
	public static InfernoGeomBuilder[] constructMeshes(MerlinData md, List<InfernoGeom> igeoms, List<SimError> errors) {
		Random rnd = new Random();
		UnitDouble maxWidth = new UnitDouble(0.0,SI.METER);
		for (EgressAgent occ : MerlinUtil.getEnabledMembers(md, md.agents, EgressAgent.class, true)) {
            final UnitDouble width = getOccWidth(occ, rnd);
            if (width.compareTo(maxWidth) > 0)
                maxWidth = width;
        }
		for (OccSourceObj occSource : MerlinUtil.getEnabledMembers(md, md.occSources, OccSourceObj.class, true)) {
			final UnitDouble occSourceWidth = occSource.getMaxWidth();
			if (occSourceWidth.compareTo(maxWidth) > 0)
				maxWidth = occSourceWidth;
        }

		InfernoGeomBuilder.Param refineParams = md.simParams.getMeshBuilderParams();  
		return InfernoGeomBuilder.constructMeshes(igeoms, errors, maxWidth.getValue(SI.METER)/2, refineParams);
	}

	/**
	 * Holds a KB containing only a navigation mesh for path and clustering queries; initKBForAStar
	 * must run before any other method, as they all use kb.
	 */
	public static class InfernoGetter{
		
		KB kb;
		
		/**
		 * Builds the mesh with throwaway error and lookup collections, then trims it for the given
		 * body radii.
		 */
		public void initKBForAStar(MerlinData md,List<Double> allRadii) {
			Param p = new Param("", "");
			kb = new KB(p);			
			
			TagGenerator tags = new TagGenerator(kb);
			
			InfernoUtil.buildMesh(md, kb, tags, new ArrayList<SimError>(), new LinkedIdentityHashMap<>(), new HashMap<>());
														
			kb.trimMeshes(p.max_trim_error,allRadii);	
			
		}
		
		/**
		 * Returns the mesh path length from start to goal for the given body radius, or empty when
		 * either point is off the mesh or no path is found within abortDist.
		 */
		public Optional<Double> getPathLength(Point3d startPt,
				Point3d goalPt, double bodyRadius, double abortDist, MerlinData md) {
			Tri startTri = kb.getMesh().getTri(startPt);
			Tri goalTri = kb.getMesh().getTri(goalPt);
			if (startTri == null || goalTri == null) {
				return Optional.empty();
			}
			PathGen.PointGoal goal = new PathGen.PointGoal(new TriPoint(goalTri, goalPt));
			PathGen.IPathResult result = PathGen.getPath(kb.getMesh(), startTri, null, null, startPt, goal, bodyRadius, abortDist, Predicates.alwaysTrue(), null);
			if (!result.isSuccessful()) {
				return Optional.empty();
			}
			return Optional.of(result.getLength());
		}
		
		/**
		 * Updates each data point's distances on the KB's thread pool with dynamic scheduling; a
		 * cancelled run ends quietly and other failures are logged at SEVERE.
		 */
		public void updateClusteringDistancesParallel(List<CreateGroupsAction.SizeConstrainedKMeans.DataPoint> dataPoints) {
			final var processor = new MTListProcessor<CreateGroupsAction.SizeConstrainedKMeans.DataPoint>(Engine.getNumProcThreads(),MTProcessor.Schedule.DYNAMIC,kb.getThreadPool());
			processor.setList(dataPoints);
			try {
				processor.process(new MTProcessor.IProc<CreateGroupsAction.SizeConstrainedKMeans.DataPoint>() {
					@Override
					public void process(CreateGroupsAction.SizeConstrainedKMeans.DataPoint dataPoint, int threadNum, int ix) {
						dataPoint.updateDistances();
					}
				});
			} catch (ExecutionException e) {
				if (!(e.getCause() instanceof CancellationException))
					LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
		
		/**
		 * Evaluates each cluster in parallel with {@code verifyCluster}.
		 * @param clusters all the clusters
		 * @param verifyCluster determines if the cluster is still valid. If it isn't, it will be removed.
		 * @param toRemove all the clusters that did not fit the given criteria
		 */
		public void verifyClusters(Collection<CreateGroupsAction.SizeConstrainedKMeans.Cluster> clusters, Function<CreateGroupsAction.SizeConstrainedKMeans.Cluster, Boolean> verifyCluster, Set<CreateGroupsAction.SizeConstrainedKMeans.Cluster> toRemove){
			final var processor = new MTListProcessor<CreateGroupsAction.SizeConstrainedKMeans.Cluster>(Engine.getNumProcThreads(),MTProcessor.Schedule.DYNAMIC,kb.getThreadPool());
			// The clusters are copied into a list because the processor works over a list.
			processor.setList(new ArrayList<>(clusters));
			try {
				processor.process(new MTProcessor.IProc<CreateGroupsAction.SizeConstrainedKMeans.Cluster>() {
					@Override
					public void process(CreateGroupsAction.SizeConstrainedKMeans.Cluster c, int threadNum, int ix) {
						if(!verifyCluster.apply(c)){
							toRemove.add(c);
						}
					}
				});
				
			} catch (ExecutionException e) {
				if (!(e.getCause() instanceof CancellationException))
					LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
	}
	
	/**
	 * Set by each mkInfernoKB call and read by name during goal generation.
	 */
	private static Tag TAG_LAST_GOAL_STARTED;
	private static Tag TAG_WAIT_UNTIL_END;
	private static final Logger LOGGER = Logger.getLogger(InfernoUtil.class.getName());	
}
