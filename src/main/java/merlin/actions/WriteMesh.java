/*
 * Writes the whole simulator input text file for the current model: `run` checks for errors, asks
 * for a target file and builds the parameters and knowledge base, then `writeInputFile` writes the
 * sections. The file is a series of sections, each a bracketed header followed by lines, usually
 * "index: data", and a blank line. Before anything is written, the `get*` and `build*IxMap`
 * helpers number every referenced object (behaviors, profiles, shapes, queues, functions,
 * distributions, materials, counters, teams) by first encounter. Later sections then refer to
 * those objects only by these numbers, so the building order and the writing order have to stay in
 * step. All state lives in local maps passed between the static helpers, and the model's read lock
 * is held while sections are written.
 */
package merlin.actions;

import common.data.SpeedInSmoke;
import common.geom.Trig;
import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Counter;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.EdgeData;
import inferno.data2.ElevatorLevel;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IElevator;
import inferno.data2.Material;
import inferno.data2.OccTarget;
import inferno.data2.OccTargets;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.StairData;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AbandonOccTargetsGoal;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeCounterGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.ElevatorGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IWaitUntilSrc;
import inferno.data2.ai.JoinOccGroupGoal;
import inferno.data2.ai.OccTargetGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.QueueGoal;
import inferno.data2.ai.RemoveSelfGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitForCounterGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.ElevatorModel;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.util.BigDecimalOp;
import inferno.util.ComparePredicate;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.Composite;
import merlin.data.IGetJson;
import merlin.data.IMerlinObj;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.scripting.ScriptObj;
import merlin.gui.guiUtil;
import merlin.io.inferno.InfernoGeom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.image.IImage;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Writes the simulator input file representing the current mesh.
 */
public class WriteMesh extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new WriteMesh(), Intl.intl("Save Si&mulator Input...,-,Write simulator input"));

	/**
	 * Units used to turn unit-carrying values into plain numbers for the file: lengths go out in
	 * metres, speeds in metres per second and times in seconds.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
	public static final Unit TIME_UNIT = SI.SECOND;

	/**
	 * Marker that `getProfileProp` returns for a property that is undefined or equal to its
	 * default. `convertOccProfileToJson` filters it out by identity. It has to be filtered there
	 * because, as a String, `convertProfilePropToJson` would otherwise pass it through as a value.
	 */
	private static final Object DO_NOT_WRITE = "DO_NOT_WRITE";

	/**
	 * Map key for a mesh edge, given as two vertex indexes from `writeVerts`. `equals` compares
	 * both indexes in order, so (1,2) and (2,1) are different keys. The sum used as the hash only
	 * places them in the same bucket.
	 */
	private static class UEdge
	{
		public final int i1,i2;

		public UEdge(int i1, int i2)
		{
			this.i1 = i1;
			this.i2 = i2;
		}

		@Override
		public int hashCode()
		{
			return i1+i2;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj==this) return true;
			if (obj==null) return false;
			if (obj.getClass()!=getClass()) return false;
			UEdge uedge = (UEdge)obj;
			return uedge.i1==i1 && uedge.i2==i2;
		}
	}

	/**
	 * Asks for the target file and writes it; errors only reach the user through the dialog in
	 * `writeInputFile`.
	 */
	@Override
	public void run(MerlinApp app, final MerlinData md)
	{
		try
		{
			// The quick error check runs under a wait cursor. The `finally` block restores the
			// cursor whether the check passes or is cancelled, and a cancel ends the command
			// before any file dialog opens.
			app.beginWaitCursor();
			RunInferno.quickCheckForErrors(app, md);
		}
		catch (CancelledException ex) { return; }
		finally { app.endWaitCursor(); }

		File f = guiUtil.getSaveFile(app, md, MerlinPrefs.OPEN_DIR_PREF,
			md.getNewFilename(".txt"), "txt", Intl.intl("Inferno Mesh Files"));
		// A null file means the save dialog was dismissed, so nothing is written.
		if (f==null) return;

		String rootFn = InfernoUtil.rootFn(f.getName());
		File dir = f.getParentFile();

		// Parameters and knowledge base are built from the chosen directory and root name, so
		// output file names in the parameters follow the user's choice.
		Param p = InfernoUtil.mkInfernoParam(app, md, dir, rootFn, false);
		List<SimError> errors = new ArrayList<>();
		InfernoUtil.KBInfo kb = InfernoUtil.mkInfernoKB(md, p, errors);

		writeInputFile(app, md, f, kb, p);
	}

	/**
	 * Uses Java's shortest round-trip decimal text, not locale formatting: 0.1 is written as "0.1"
	 * and 1e-7 as "1.0E-7".
	 */
	private static String df(double d) { return Double.toString(d); }
	private static String ff(float f) { return Float.toString(f); }

	/**
	 * Builds the JSON text for one attractor-susceptibility function. A constant function gives
	 * one object holding "value" or "curve". Any other function is evaluated for every attractor
	 * and gives a "values" array. Each entry there carries "item", the attractor's position in
	 * `kb.getAllAttractors()`, which is the same index `writeAttractors` assigns. Example: values
	 * 0.0 and 0.5 for attractors 0 and 1 give {"values":[{"value":0.5,"item":1}]}.
	 */
	private static <T> String toJsonAttrSuscp(KB kb, Function<AttractorSim, T> suscp, Map<IDistributedVal<?>, Integer> curveIxes)
	{
		// Stores one value in `jobj` and reports whether it is worth writing. A non-constant
		// distribution is written as its index in `curveIxes` and always counts. A plain number or
		// a constant curve is written as "value" and counts only when it is not zero.
		BiFunction<JSONObject, T, Boolean> setValue = (jobj, val) ->
		{
			if (val instanceof IDistributedVal && !(val instanceof ConstantCurve))
			{
				Integer cix = curveIxes.get(val);
				assert cix!=null;
				jobj.put("curve", cix);
				return true;
			}
			// A constant curve is read through its average as a dimensionless number. Anything
			// that is neither a distribution nor a constant curve is cast to Double.
			double dval = (val instanceof ConstantCurve) ? ((ConstantCurve)val).getAvg().get(Unit.ONE) :
				((Double)val).doubleValue();
			jobj.put("value", dval);
			return dval!=0.;
		};

		JSONObject jobj = new JSONObject();
		if (suscp instanceof OccProfileSim.ConstFunction)
		{
			OccProfileSim.ConstFunction<T> cfunc = (OccProfileSim.ConstFunction<T>)suscp;
			setValue.apply(jobj, cfunc.val);
		}
		else
		{
			JSONArray jentries = new JSONArray();
			for (int m=0; m<kb.getAllAttractors().size(); m++)
			{
				AttractorSim attr = kb.getAllAttractors().get(m);
				T val = suscp.apply(attr);
				JSONObject jentry = new JSONObject();
				// Attractors whose value is a constant zero are left out of the array, so readers
				// must treat a missing item as zero.
				if (setValue.apply(jentry, val))
				{
					jentry.put("item", m);
					jentries.add(jentry);
				}
			}
			jobj.put("values", jentries);
		}
		return jobj.toJSONString();
	}

	/**
	 * Occupant variant: the values are already plain Doubles, so no curve index map is needed and
	 * the curve branch is never taken.
	 */
	private static String toJsonOccAttrSuscp(KB kb, Function<AttractorSim,Double> attrSuscp)
	{
		return toJsonAttrSuscp(kb, attrSuscp, Collections.emptyMap());
	}

	/**
	 * Profile variant: values may be distributions, so the shared distribution index map supplies
	 * their "curve" numbers.
	 */
	private static String toJsonProfileAttrSuscp(KB kb, Function<AttractorSim,IDistributedVal<UnitDouble>> attrSuscp,
		Map<IDistributedVal<?>, Integer> curveIxes)
	{
		return toJsonAttrSuscp(kb, attrSuscp, curveIxes);
	}

	/**
	 * Write the simulator input file.
	 *
	 * @return `true` if successful, `false` if failed
	 */
	public static boolean writeInputFile(MerlinApp app, MerlinData md, File f, InfernoUtil.KBInfo kb, Param p)
	{
		// Splits the chosen file into directory and root name. An IOException is printed, shown to
		// the user with the absolute path, and turned into a false result. A failure while writing
		// the visual geometry file does not reach here, because `createMetaFiles` only logs it.
		try
		{
			writeInputFile(md, f.getParentFile(), InfernoUtil.rootFn(f.getName()), kb, p);
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			app.error(Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"),f.getAbsolutePath()));
			return false;
		}
	}

	/**
	 * Writes the Inferno input file.
	 */
	public static void writeInputFile(MerlinData md, File dir, String rootFn, InfernoUtil.KBInfo kb, Param p) throws IOException
	{
		// Runs first because `writeParam` writes "imported_geom" and "views" only when those files
		// exist on disk.
		createMetaFiles(md, p);

		File inputFile = FileUtil.getInputFn(dir, rootFn);

		// The writer produces UTF-8 text and is closed by try-with-resources even when a section
		// throws.
		try (PrintWriter fWrite = IOUtil.newPrintWriterUTF8(inputFile.getAbsolutePath());)
		{
			// The model stays read-locked for the whole write, and the `finally` block releases
			// the lock if any section fails.
			md.beginRead();
			try
			{
				// All index maps are built before the first section is written. Their order is
				// fixed by dependencies: profiles need behaviors, functions need both, and
				// distributions need profiles, behaviors, queues and susceptibilities, because
				// urns over those objects are rebuilt as urns over their indexes.
				Map<BehaviorSim,Integer> behaviors = getBehaviors(kb.kb);
				Map<OccProfileSim,Integer> profiles = getProfiles(kb.kb, behaviors);
				Map<OccProfileSim.IShapeGen,Integer> shapes = getShapes(kb.kb);
				Map<QMetaQueue, Integer> queuesMap = getQueues(kb.kb);
				Map<IFunction1d,Integer> functions = getFunctions(kb.kb, profiles.keySet(), behaviors.keySet());
				Map<Function<AttractorSim,IDistributedVal<UnitDouble>>, Integer> attrSuscp =
					buildAttractorSusceptibilityIxMap(kb.kb, profiles, behaviors);
				Map<IDistributedVal<?>,Integer> distributions = buildDistributionIxMap(kb.kb, profiles, behaviors,
					queuesMap, attrSuscp);
				Map<Material,Integer> mats = getMatMap(kb.kb);
				Map<Counter, Integer> counters = getCounters(kb.kb, behaviors.keySet());
				Map<AssistedEvacTeam,Integer> aeteams = getAETeams(kb.kb);
				Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap = getCompRestrictions(kb.kb);

				writeVersion(fWrite);
				writeParam(fWrite, p);

				writeMaterials(inputFile, fWrite, kb.kb, mats);

				// `writeNodes` returns the node index map, which every later section that names a
				// room, door or component depends on, so it must run before them.
				Map<ANode,Integer> nodeMap = writeNodes(fWrite, kb, mats);

				writeFloors(fWrite, md, kb, nodeMap);
				Map<Vertex,Integer> vertMap = writeVerts(fWrite, kb.kb);
				Map<Point2f,Integer> uvMap = writeTexCoords(fWrite, kb.kb);

				writeStairs(fWrite, kb.kb, nodeMap);
				writeDoors(fWrite, kb.kb, nodeMap, distributions);
				writeEdges(fWrite, kb.kb, nodeMap, vertMap);

				writeMesh(fWrite, kb.kb, nodeMap, vertMap, uvMap);
				// Attractor indexes assigned here are the "item" numbers used later by the
				// attractor-susceptibility section.
				Map<AttractorSim,Integer> attractors = writeAttractors(fWrite, kb.kb, behaviors, nodeMap);

				writeCameras(fWrite, kb.kb);
				writeBlockages(fWrite, kb.kb, mats);

				writeElevators(fWrite, kb.kb, nodeMap);

				writeEvents(fWrite, kb.kb, nodeMap);
				writeJson(fWrite, md, kb.kb);
				writeQueues(fWrite, queuesMap, distributions);

				writeShapes(fWrite, kb.kb, shapes, distributions);
				writeAssistedEvacTeams(fWrite, aeteams);
				// Target indexes are produced here and used by the "goto occtargets" actions in
				// `writeBehaviors`, so this call must come before that one.
				Map<OccTarget,Integer> occTargets = writeOccTargets(fWrite, kb.kb);
				writeBehaviors(fWrite, kb.kb, behaviors, profiles, nodeMap, distributions, counters, shapes, aeteams,
					functions, compRestrictionsMap, attrSuscp, queuesMap, occTargets);
				writeTags(fWrite, kb.kb);

				writeProfiles(fWrite, profiles.keySet(), shapes, functions, distributions, compRestrictionsMap, attrSuscp);

				writeFunctions(fWrite, functions.keySet());
				writeDistributions(fWrite, distributions.keySet());
				writeCompRestrictions(fWrite, compRestrictionsMap, nodeMap);
				writeAttractorSusceptibility(fWrite, kb.kb, attrSuscp.keySet(), attractors, distributions);

				writeOccs(fWrite, kb.kb, profiles, behaviors, functions, shapes, compRestrictionsMap);
				writeOccSources(fWrite, kb.kb, profiles, behaviors, functions, nodeMap, distributions);
				writeOccGroups(fWrite, kb.kb, profiles, behaviors, distributions);
				writeCounters(fWrite, counters);
				writeHierarchy(fWrite, kb);
			}
			finally { md.endRead(); }
		}
	}

	/**
	 * The views file is written first, and its IOException propagates to the caller. A failure
	 * writing the visual geometry file is only logged, so the input file is still produced.
	 * `writeParam` leaves out "imported_geom" when no such file exists.
	 */
	public static void createMetaFiles(MerlinData md, Param p) throws IOException {
		File visFile = new File(p.imported_geom);
		File viewsFile = new File(p.views);
		WriteViews.writeInputFile(md, viewsFile.getAbsolutePath());
		try {
			WriteVis.writeVis(md, visFile, false);
		} catch (IOException e) {
			System.err.println("[WriteMesh] Could not create geom file:");
			e.printStackTrace();
		}
	}

	/**
	 * Returns a map of all counters.
	 *
	 * @param kb the inferno KB
	 * @return the map
	 */
	private static Map<Counter, Integer> getCounters(KB kb, Collection<BehaviorSim> behaviors)
	{
		// The identity map is insertion-ordered, and `putIfAbsent` with the current size numbers
		// counters 0, 1, 2… in first-seen order. A counter named by several goals keeps its first
		// number, and only counters named by change or wait goals are listed.
		Map<Counter, Integer> counters = new LinkedIdentityHashMap<Counter, Integer>();
		Consumer<Counter> add = c -> counters.putIfAbsent(c, counters.size());
		for (BehaviorSim behavior : behaviors)
			for (IGoal goal : behavior)
			{
				if (goal instanceof ChangeCounterGoal)
					add.accept(((ChangeCounterGoal)goal).counter);
				else if (goal instanceof WaitForCounterGoal)
					add.accept(((WaitForCounterGoal)goal).counter);
			}
		return counters;
	}

	/**
	 * Returns a map of all occupant profiles.
	 *
	 * @param kb the inferno KB
	 * @return the map
	 */
	private static Map<OccProfileSim,Integer> getProfiles(KB kb, Map<BehaviorSim,Integer> behaviors)
	{
		// Numbers profiles by first appearance: occupants' parent profiles first, then
		// occupant-source profiles, then profiles reachable from behaviors. Example: occupants
		// with P, Q, P and a source with Q, R give P=0, Q=1, R=2. Keys compare with `equals`, not
		// identity.
		LinkedHashMap<OccProfileSim,Integer> profileIxMap = new LinkedHashMap<>();
		for (Occupant occ: kb.getOccs())
			profileIxMap.putIfAbsent(occ.parentProfile, profileIxMap.size());

		for (OccSource occSource: kb.getOccSources())
			for (OccProfileSim prof: occSource.getProfiles(false))
				profileIxMap.putIfAbsent(prof, profileIxMap.size());

		// One visited set is passed to every `getReferencedProfiles` call, so it is shared across
		// all behaviors in this loop.
		Set<BehaviorSim> visitedBehaviors = new IdentityHashSet<>();
		for (BehaviorSim behavior: behaviors.keySet())
			behavior.getReferencedProfiles(visitedBehaviors, (profile -> profileIxMap.putIfAbsent(profile, profileIxMap.size())));

		return profileIxMap;
	}

	/**
	 * Returns a map of all occupant behaviors.
	 *
	 * @param kb the inferno KB
	 * @return the map
	 */
	private static Map<BehaviorSim, Integer> getBehaviors(KB kb)
	{
		// Starts from behaviors used directly by occupants, sources and attractors, then lets each
		// one add the behaviors it references.
		Set<BehaviorSim> usedBehaviors = new LinkedHashSet<>();
		kb.getOccs().forEach(occ -> usedBehaviors.add(occ.behavior));
		kb.getOccSources().forEach(source -> usedBehaviors.addAll(source.getBehaviors()));
		kb.getAllAttractors().forEach(attr -> usedBehaviors.add(attr.behavior));
		// The referenced behaviors are added to a copy because adding to `usedBehaviors` while
		// `forEach` walks it would throw ConcurrentModificationException.
		Set<BehaviorSim> allUsedBehaviors = new LinkedHashSet<>(usedBehaviors);
		usedBehaviors.forEach(b -> b.getReferencedBehaviors(allUsedBehaviors));

		Map<BehaviorSim, Integer> result = new LinkedHashMap<>();
		allUsedBehaviors.forEach(b -> result.putIfAbsent(b, result.size()));
		return result;
	}

	private static Map<QueueObject, Integer> getQueues(MerlinData md)
	{
		Map<QueueObject,Integer> result = new LinkedHashMap<>();
		md.queues.flatten(QueueObject.class).forEach(q -> result.putIfAbsent(q, result.size()));
		return result;
	}

	private static Map<QMetaQueue,Integer> getQueues(KB kb)
	{
		Map<QMetaQueue,Integer> result = new LinkedHashMap<>();
		// Base queues are numbered before meta queues, so every base queue index is lower than
		// every meta queue index; `writeQueues` writes these same numbers.
		kb.getBaseQueues().forEach(q -> result.putIfAbsent(q, result.size()));
		kb.getMetaQueues().forEach(q -> result.putIfAbsent(q, result.size()));
		return result;
	}

	/**
	 * Numbers the occupant shapes the file can refer to. Sources are occupants' own polygon
	 * shapes, their profiles' shapes, shapes that behaviors may set later, and shapes from
	 * occupant sources. An occupant's own cylinder shape is not added, so `writeOccs` has to write
	 * such shapes inline.
	 */
	private static Map<OccProfileSim.IShapeGen,Integer> getShapes(KB kb)
	{
		LinkedHashMap<OccProfileSim.IShapeGen,Integer> shapeIxMap = new LinkedHashMap<>();
		Consumer<OccProfileSim.IShapeGen> addShape = shape -> shapeIxMap.putIfAbsent(shape, shapeIxMap.size());
		Set<BehaviorSim> visitedBehaviors = new IdentityHashSet<>();

		for (Occupant occ: kb.getOccs())
		{
			// Only polygon body shapes are registered here. This lets `writeOccs` find them by
			// `toShapeGen()` when they differ from the profile's shape.
			if (occ.bodyShape instanceof PolygonShape)
				addShape.accept(occ.bodyShape.toShapeGen());
			addShape.accept(occ.parentProfile.getProp(OccProfileSim.PROP_SHAPE));
			occ.behavior.getFutureProfileValues(visitedBehaviors, OccProfileSim.PROP_SHAPE, addShape);
		}

		for (OccSource occSource: kb.getOccSources())
		{
			occSource.getFutureProfileValues(OccProfileSim.PROP_SHAPE, addShape);
		}

		return shapeIxMap;
	}

	/**
	 * Collects every speed-like function the file refers to by index. Sources are occupants' own
	 * functions, source flow rates, profile properties and functions set by goals, in that order.
	 * A custom smoke function is included only in custom-visibility mode.
	 */
	private static Map<IFunction1d, Integer> getFunctions(KB kb, Collection<OccProfileSim> profiles, Collection<BehaviorSim> behaviors)
	{
		Map<IFunction1d, Integer> functions = new LinkedHashMap<>();
		Consumer<IFunction1d> add = f -> functions.putIfAbsent(f, functions.size());

		for (Occupant o: kb.getOccs())
		{
			add.accept(o.fundamental);
			add.accept(o.stairSpeed.upSpeed);
			add.accept(o.stairSpeed.upFundamental);
			add.accept(o.stairSpeed.downSpeed);
			add.accept(o.stairSpeed.downFundamental);
			add.accept(o.rampSpeed.upSpeed);
			add.accept(o.rampSpeed.upFundamental);
			add.accept(o.rampSpeed.downSpeed);
			add.accept(o.rampSpeed.downFundamental);

			if (o.smokeSpeed.mode == SpeedInSmoke.Mode.CUSTOM_VISIBILITY)
				add.accept(o.smokeSpeed.customFuncVis);
		}

		for (OccSource occSource: kb.getOccSources())
		{
			add.accept(occSource.getFlowrate());
		}

		for (OccProfileSim prof: profiles)
		{
			add.accept(prof.getProperty(OccProfileSim.PROP_FUNDAMENTAL));
			add.accept(prof.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP));
			// The fundamental-style stair and ramp properties hold functions of the profile, so
			// they are applied to the profile to get the function to record.
			add.accept(prof.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP).apply(prof));
			add.accept(prof.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN));
			add.accept(prof.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN).apply(prof));
			add.accept(prof.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP));
			add.accept(prof.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP).apply(prof));
			add.accept(prof.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN));
			add.accept(prof.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN).apply(prof));
			SpeedInSmokeSim smokeProp = prof.getProperty(OccProfileSim.PROP_SPEED_IN_SMOKE);
			if (smokeProp.mode == SpeedInSmoke.Mode.CUSTOM_VISIBILITY) add.accept(smokeProp.customFuncVis);
		}

		for (BehaviorSim behavior : behaviors)
		{
			for (IGoal goal : behavior)
			{
				if (goal instanceof SetOccPropGoal)
				{
					SetOccPropGoal<?> sopg = (SetOccPropGoal<?>) goal;
					if (sopg.value instanceof IFunction1d)
						add.accept((IFunction1d) sopg.value);
				}
			}
		}

		return functions;
	}

	/**
	 * Collects the attractor susceptibility functions of all profiles and of all behaviors setting them.
	 */
	@SuppressWarnings("unchecked")
	private static Map<Function<AttractorSim,IDistributedVal<UnitDouble>>, Integer> buildAttractorSusceptibilityIxMap(KB kb,
		Map<OccProfileSim,Integer> profiles, Map<BehaviorSim,Integer> behaviors)
	{
		Map<Function<AttractorSim,IDistributedVal<UnitDouble>>, Integer> result = new LinkedHashMap<>();
		for (OccProfileSim prof : profiles.keySet())
		{
			if (prof.isDefined(OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE))
				result.putIfAbsent(prof.getProperty(OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE), result.size());
			if (prof.isDefined(OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK))
				result.putIfAbsent(prof.getProperty(OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK), result.size());
		}

		for (BehaviorSim behavior : behaviors.keySet())
		{
			for (IGoal goal : behavior)
			{
				if (!(goal instanceof SetOccPropGoal)) continue;
				SetOccPropGoal<?> sgoal = (SetOccPropGoal<?>)goal;
				if (sgoal.prop != OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE &&
					sgoal.prop != OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK) continue;
				// Any goal that targets the idle or seek property is assumed to carry such a
				// function, hence the raw cast.
				result.putIfAbsent((Function)sgoal.value, result.size());
			}
		}

		return result;
	}

	/**
	 * Numbers every distribution the file refers to by index. It covers curves, urns rebuilt over
	 * indexes, wait times, group sizes and queue timings. Insertion order gives the index, which
	 * is also the line order in `writeDistributions`.
	 */
	private static Map<IDistributedVal<?>, Integer> buildDistributionIxMap(KB kb,
		Map<OccProfileSim,Integer> profiles, Map<BehaviorSim,Integer> behaviors,
		Map<QMetaQueue, Integer> queues, Map<Function<AttractorSim,IDistributedVal<UnitDouble>>, Integer> attrSuscp)
	{
		Map<IDistributedVal<?>, Integer> distributions = new LinkedHashMap<>();
		Consumer<IDistributedVal<?>> addDist = dist -> distributions.putIfAbsent(dist, distributions.size());

		// Each susceptibility function is evaluated for every attractor. Constant values are
		// skipped because `toJsonAttrSuscp` writes them inline as "value".
		for (Function<AttractorSim,IDistributedVal<UnitDouble>> suscp : attrSuscp.keySet())
			for (AttractorSim attr : kb.getAllAttractors())
			{
				IDistributedVal<UnitDouble> val = suscp.apply(attr);
				if (!(val instanceof ConstantCurve))
					addDist.accept(val);
			}

		Map<Object, IPropertySet.Prop<?>> allProps = OccProfileSim.PROP_TYPES_MAP;
		for (OccProfileSim prof: profiles.keySet())
		{
			for (IPropertySet.Prop<?> p: allProps.values())
			{
				// Undefined or default properties come back as the marker, which is not a
				// distribution and so adds nothing.
				Object prop = getProfileProp(prof, p);
				if (prop instanceof IDistributedVal)
				{
					addDist.accept((IDistributedVal<?>)prop);
				} else if (prop instanceof OccProfileSim.CylShapeGen) {
					OccProfileSim.CylShapeGen cyl = (OccProfileSim.CylShapeGen) prop;
					if (!(cyl.shoulderWidth instanceof ConstantCurve)) addDist.accept(cyl.shoulderWidth);
					if (!(cyl.height instanceof ConstantCurve)) addDist.accept(cyl.height);
				}
			}
		}

		for (BehaviorSim behavior: behaviors.keySet())
		{
			for (IGoal g: behavior)
			{
				// Wait times are added even when constant, because behaviors always write "wait
				// curve N" and need an index.
				if (g instanceof WaitGoal)
					addDist.accept(((WaitGoal)g).time);
				else if (g instanceof WaitUntilGoal)
				{
					WaitUntilGoal wg = (WaitUntilGoal)g;

					if (wg.waitSrc instanceof IWaitUntilSrc.SimpleWaitUntilSrc)
						addDist.accept(((IWaitUntilSrc.SimpleWaitUntilSrc)wg.waitSrc).d_waitTime);

					else if (wg.waitSrc instanceof IWaitUntilSrc.CycledWaitUntilSrc)
					{
						addDist.accept(((IWaitUntilSrc.CycledWaitUntilSrc)wg.waitSrc).d_initialTime);
						addDist.accept(((IWaitUntilSrc.CycledWaitUntilSrc)wg.waitSrc).d_intervalTime);
					}

					else if (wg.waitSrc instanceof IWaitUntilSrc.ListedWaitUntilSrc)
					{
						IWaitUntilSrc.ListedWaitUntilSrc listSrc = (IWaitUntilSrc.ListedWaitUntilSrc)wg.waitSrc;
						for (ICurve curve : listSrc.d_goTimes)
							addDist.accept(curve);
					}
				}
				else if (g instanceof SetOccPropGoal)
				{
					SetOccPropGoal<?> sopg = (SetOccPropGoal<?>)g;
					if (sopg.value instanceof IDistributedVal)
						addDist.accept((IDistributedVal<?>)sopg.value);
				}
			}
		}

		for (OccGroupType groupType: kb.getOccupantGroupTypes())
		{
			// The minimum group size is indexed only when smaller groups are allowed;
			// `writeOccGroups` writes it under the same condition.
			if (groupType.allowSmallerGroups)
				addDist.accept(groupType.minNumberOfMembers);

			addDist.accept(groupType.prefNumberOfMembers);

			if (groupType.profileMap != null)
			{
				for (OccProfileSim prof: groupType.profileMap.keySet())
				{
					OccGroupType.GroupCreationData groupCreationData = groupType.profileMap.get(prof);
					addDist.accept(groupCreationData.prefNumberOfMembers);
					if (groupCreationData.allowSmallerGroups)
						addDist.accept(groupCreationData.minNumberOfMembers);
				}
			}
		}

		// Null door wait times and constant ones within 1e-6 of zero get no index; `writeDoors`
		// writes "-" for those cases.
		for (ANode door : kb.getDoorNodes())
		{
			IDistributedVal waitTime = door.doorQueue.getWaitTime();
			if ((waitTime != null) &&
				(!(waitTime instanceof ConstantCurve) || !theUtil.eq0(((ConstantCurve)waitTime).getValue().getValueNoUnit(), 1e-6)))
				addDist.accept(waitTime);
		}

		for (OccSource source : kb.getOccSources())
		{
			// An urn over profiles or behaviors is rebuilt as an urn over their indexes. The
			// writers later rebuild the same index urn and look it up here, so they rely on two
			// urns with the same weights being equal keys.
			addDist.accept(toIndexUrn(source.getProfileUrn(), profiles::get));
			addDist.accept(toIndexUrn(source.getBehaviorUrn(), behaviors::get));
			if (source.getGroupUrn() != null)
				addDist.accept(toIndexUrn(source.getGroupUrn(), type -> type.getID()));
		}

		for (BehaviorSim behavior : behaviors.keySet())
		{
			for (IGoal goal : behavior.goals)
			{
				if (goal instanceof ChangeBehaviorGoal)
				{
					ChangeBehaviorGoal changeBehaviorGoal = (ChangeBehaviorGoal)goal;
					addDist.accept(toIndexUrn(changeBehaviorGoal.getBehaviorUrn(), behaviors::get));
				}
				else if (goal instanceof ChangeProfileGoal)
				{
					ChangeProfileGoal changeProfileGoal = (ChangeProfileGoal)goal;
					addDist.accept(toIndexUrn(changeProfileGoal.getProfileUrn(), profiles::get));
				}
			}
		}

		for (QBaseQueue baseQueue: kb.getBaseQueues())
		{
			for (QServicePoint qsp: baseQueue.getServicePoints())
				addDist.accept(qsp.getServiceTimeDistribution());
			for (QPath path: baseQueue.getPaths())
				addDist.accept(path.getPathSpacingDistribution());
			// A base queue's distribution urn is stored over queue indexes from `getQueues`.
			if (baseQueue.getDistributionUrn() != null)
				addDist.accept(toIndexUrn(baseQueue.getDistributionUrn(), queues::get));
		}

		return distributions;
	}

	/**
	 * Returns the marker when the property is not defined on the profile or equals its default
	 * (`Objects.equals` also covers nulls), so default values never reach the profile JSON.
	 */
	private static Object getProfileProp(OccProfileSim prof, IPropertySet.Prop<?> p)
	{
		if (!prof.isDefined(p)) return DO_NOT_WRITE;
		Object prop = prof.getProperty(p);
		if (Objects.equals(prop, p.defVal)) return DO_NOT_WRITE;
		return prop;
	}

	/**
	 * Writes the version tag and current "overall" version number.
	 */
	public static void writeVersion(PrintWriter out)
	{
        out.println("[version]");
		out.println(13);
		out.println();
	}

	/**
	 * Writes the parameters used to configure the simulator.
	 */
	public static void writeParam(PrintWriter out, Param p)
	{
		// Each line is a parameter name padded to the given width and then its value. Widths only
		// line values up within a group, and blank lines separate the groups.
		out.println("[param]");
		writeParam(out, p, 8, "show_vis");
		out.println();
		writeParam(out, p, 12, "dt_init");
		writeParam(out, p, 12, "max_time");
		writeParam(out, p, 12, "dt_csv_data");
		writeParam(out, p, 12, "dt_vis");
		writeParam(out, p, 12, "dt_wall_meta");
		writeParam(out, p, 12, "dt_snapshot");
		out.println();
		writeParam(out, p, 17, "reactive_steering");
		writeParam(out, p, 17, "inertia");
		writeParam(out, p, 17, "handle_collisions");
		writeParam(out, p, 17, "vel_from_density");
		writeParam(out, p, 17, "density_max");
		out.println();
		writeParam(out, p, 31, "path_cleanup");
		writeParam(out, p, 31, "specific_flowrate_max");
		writeParam(out, p, 31, "attr_default_idle_time");
		writeParam(out, p, 31, "occtarget_conflict_resolve_time");
		writeParam(out, p, 31, "door_flow_from_density");
		writeParam(out, p, 31, "door_flow_density_min");
		writeParam(out, p, 31, "door_flow_density_max");
		writeParam(out, p, 31, "boundary_layer");
		writeParam(out, p, 31, "low_speed_threshold");
		writeParam(out, p, 31, "max_trim_error");
		writeParam(out, p, 31, "min_flowrate_factor");
		writeParam(out, p, 31, "occ_csv_file_as_one");
		writeParam(out, p, 31, "write_occ_params_file");
		writeParam(out, p, 31, "measurement_region_seekspeed");
		writeParam(out, p, 31, "force_separation");
		writeParam(out, p, 31, "social_distance_csv_output");
		writeParam(out, p, 31, "social_distance_value");
		writeParam(out, p, 31, "out_occ_time_history", true);
		writeParam(out, p, 31, "out_geom_time_history", true);
		writeParam(out, p, 31, "out_room_usage", true);
		writeParam(out, p, 31, "out_door_usage", true);
		writeParam(out, p, 31, "out_summary", true);
		writeParam(out, p, 31, "out_performance", true);
		writeParam(out, p, 31, "out_snapshot_base", true);
		writeParam(out, p, 31, "out_results", true);

		File geomFile = new File(p.imported_geom);
		File viewsFile = new File(p.views);
		// Both file-name parameters are written only when the file is on disk, which is why
		// `createMetaFiles` runs first.
		if (geomFile.exists()) writeParam(out, p, 27, "imported_geom", true);
		if (viewsFile.exists()) writeParam(out, p, 27, "views", true);

		// The four smoke-data parameters are written only when that feature is enabled.
		if (p.smvDataEnable) {
			out.println();
			writeParam(out, p, 19, "smvDataEnable");
			writeParam(out, p, 19, "smvDataFilePath");
			writeParam(out, p, 19, "smvDataLastModified");
			writeParam(out, p, 19, "smvHypoxiaLimit");
		}

		out.println();
	}

	private static void writeParam(PrintWriter out, Param p, int w, String var)
	{
		writeParam(out, p, w, var, false);
	}

	/**
	 * Reads the parameter by name. Booleans become "1" or "0", strings are quoted and escaped, and
	 * anything else uses `toString`. For file names only the text after the last backslash is
	 * kept: "C:\runs\a_geom.x" becomes "a_geom.x" and then "\"a_geom.x\"". A forward-slash path
	 * stays whole because `lastIndexOf` returns -1 and `substring(0)` keeps everything.
	 */
	private static void writeParam(PrintWriter out, Param p, int w, String var, boolean isFileName)
	{
		Object oVal = p.get(var);
		assert oVal!=null;
		String sVal;
		if (oVal instanceof Boolean) sVal = ((Boolean)oVal).booleanValue() ? "1" : "0";
		else if (oVal instanceof String) {
			if (isFileName) oVal = ((String)oVal).substring(((String)oVal).lastIndexOf("\\")+1);
			sVal = escapeName(oVal.toString());
		} else       sVal = oVal.toString();
		// With width 12 the format is "%-12s %s%n", so "dt_init" is padded with five spaces and
		// then followed by the separator space.
		String formatStr = "%-"+w+"s %s%n";
		out.printf(formatStr, var, sVal);
	}

	/**
	 * Group 1 matches a space and group 2 matches ; ( ) " or \. With `escape`, a space forces
	 * quoting but is kept as it is, while the others get a backslash. So "a b" becomes "\"a b\"",
	 * "x(y)" becomes "\"x\\(y\\)\"", and "plain" stays unquoted.
	 */
	public static final Pattern GOAL_ESCAPE = Pattern.compile("([ ])|([\\;\\(\\)\\\"\\\\])");


	/**
	 * Writes out materials used in the mesh.
	 */
	public static void writeMaterials(File outFile, PrintWriter out, KB kb, Map<Material,Integer> mats)
	{
		// The whole section is omitted when no blockage or node uses a material.
		if (mats.isEmpty()) return;

		String outPath = outFile.getAbsolutePath();
		// Texture image names are written relative to the input file's path.
		Function<IImage,String> imgSaver = img ->
			FilenameManager.getRelativeFilename(outPath, img.getFilename(), true);

		out.println("[materials]");
		for (Map.Entry<Material,Integer> entry: mats.entrySet())
		{
			Material mat = entry.getKey();
			// Each line holds the material's own JSON attributes plus its world width and height,
			// prefixed by its index from `getMatMap`.
			JSONObject jsonVal = entry.getKey().attrs.toJson(imgSaver);
			jsonVal.put("width", mat.worldWidth);
			jsonVal.put("height", mat.worldHeight);
			out.printf("%d: %s%n", entry.getValue(), jsonVal);
		}
		out.println();
	}

	private static Map<Material,Integer> getMatMap(KB kb)
	{
		// Materials are keyed by identity and numbered by first appearance. Blockage materials
		// come first, then node materials, and nulls are skipped. These numbers are what
		// `[nodedisp]` and `[blockages]` refer to.
		Map<Material,Integer> mats = new LinkedIdentityHashMap<>();

		Consumer<Material> addMat = mat ->
		{
			if (mat==null) return;
			mats.putIfAbsent(mat, mats.size());
		};

		kb.getBlockages()
			.stream()
			.map(blkg -> blkg.material)
			.forEach(addMat);

		kb.getNodes()
			.stream()
			.map(node -> node.getMaterial())
			.forEach(addMat);

		return mats;
	}

	/**
	 * Writes out floor data.
	 *
	 * @param nodeMap map from ANodes to indexes
	 * @param md the associated MerlinData instance (to extract floor name and z values from)
	 */
	public static void writeFloors(PrintWriter out, MerlinData md, InfernoUtil.KBInfo kb, Map<ANode,Integer> nodeMap)
	{
		out.println("[floors]");
		int ix = 0;
		// Floors are numbered 0, 1, 2… in member order. Each line holds the quoted name and the
		// working height in the length unit.
		for (Floor floor: md.floors.getMembers(Floor.class))
		{
			out.printf("%d: %s %s%n", ix, escapeName(floor.getName()),
				df(floor.getWorkingZ().getValue(InfernoUtil.LENGTH_UNIT)));
			ix++;
		}
		out.println();
	}

	/**
	 * The first loop fixes each node's index as its position in `kb.getNodes()`. `getNodeDisplay`
	 * prints each new display line as it is found, so all display lines land under `[nodedisp]`
	 * before `[nodes]` is started.
	 */
	public static Map<ANode, Integer> writeNodes(PrintWriter out, InfernoUtil.KBInfo kb, Map<Material,Integer> materials) {
		Map<ANode, Integer> nodeIxMap = new IdentityHashMap<>();
		Map<IPrimProps,Integer> nodeDispMap = new HashMap<>();
		int[] nodeDisps = new int[kb.kb.getNodes().size()];

		out.println("[nodedisp]");
		for (int m=0; m<kb.kb.getNodes().size(); m++)
		{
			ANode node = kb.kb.getNodes().get(m);
			nodeIxMap.put(node, m);
			nodeDisps[m] = getNodeDisplay(node, nodeDispMap, materials, out);
		}
        out.println();

        out.println("[nodes]");
        for (int m=0; m<kb.kb.getNodes().size(); m++)
		{
			ANode n = kb.kb.getNodes().get(m);
			String capacityStr = "";
			ANode.Capacity c = n.getCapacity();
			// Capacity is appended only when the node has one. A count of 20 gives ", count 20",
			// and a density gives ", dens " followed by the value with six decimals from %f.
			if (c != null) {
				if (c instanceof ANode.Count) {
					capacityStr += String.format(", %s %d", "count", c.getMaxOccCount());
				} else if (c instanceof ANode.Density) {
					capacityStr += String.format(", %s %f", "dens", ((ANode.Density) c).getDensity());
				} else {
					assert false;
				}
			}

		    // Each node line holds the quoted name, display index (-1 when hidden), animation id,
		    // results id, quoted annotated name and optional capacity.
		    out.printf("%d: %s %d, %d, %d, %s %s%n", m, escapeName(n.name), nodeDisps[m], n.getAnimationId(),
				n.getResultsID(), escapeName(n.annotatedName), capacityStr);
		}
		out.println();

		return nodeIxMap;
	}

	/**
	 * @return an index (greater than or equal to 0) specifying the appropriate display,
	 * or -1 if the node is hidden
	 */
	private static int getNodeDisplay(ANode node, Map<IPrimProps,Integer> nodeDispMap, Map<Material,Integer> materials, PrintWriter out)
	{
		// Nodes whose face properties compare equal share one display entry, so a display is
		// printed only the first time its properties are seen.
		Color color = node.getColor();

		Material mat = node.getMaterial();
		// A node with neither colour nor material is hidden and gets -1, with no display line.
		if (color==null && mat==null) return -1;

		IPrimProps props = new IPrimProps.Face(color, mat, 0);

		Integer dix = nodeDispMap.get(props);
		if (dix==null)
		{
			dix = nodeDispMap.size();
			nodeDispMap.put(props, dix);

			out.print(dix); out.print(": ");
			// Prints the four RGBA components from `getComponents` (0 to 1), using white when only
			// a material is set, and then the material index or -1. Every component is followed by
			// a space and the index by " %d", so a plain red display reads "0: 1.0 0.0 0.0 1.0
			// -1".
			float[] ccomps = new float[4];
			(color!=null ? color : Color.WHITE).getComponents(ccomps);
			for (float c : ccomps) { out.print(c); out.print(" "); }
			int matIx = mat!=null && materials.containsKey(mat) ? materials.get(mat) : -1;
			out.printf(" %d", matIx);
			out.println();
		}

		return dix;
	}

	public static Map<Vertex, Integer> writeVerts(PrintWriter out, KB kb)
	{
		out.println("[verts]");
		// Vertices are keyed by identity, and each index is its position in the mesh's vertex
		// list; edges and triangles refer to these numbers.
		Map<Vertex,Integer> vertMap = new IdentityHashMap<Vertex,Integer>();

		int ix = 0;
		for (Vertex v: kb.getMesh().getVerts())
		{
			out.printf("%d: %s %s %s%n", ix, df(v.p.x), df(v.p.y), df(v.p.z));
			vertMap.put(v, ix);
			ix++;
		}

		out.println();
		return vertMap;
	}

	public static Map<Point2f, Integer> writeTexCoords(PrintWriter out, KB kb)
	{
		out.println("[texcoords]");
		Map<Point2f,Integer> vertMap = new LinkedHashMap<>();

		// Texture coordinates are deduplicated by value, so equal UV points on different triangles
		// share one index. Triangles without UVs add nothing.
		Stream.of(kb.getMesh().getTris())
			.filter (tri -> tri.uv != null)
			.flatMap(tri -> Stream.of(tri.uv))
			.forEach(uv -> vertMap.putIfAbsent(uv, vertMap.size()));

		int ix=0;
		for (Point2f uv : vertMap.keySet())
		{
			out.printf("%d: %s %s%n", ix, ff(uv.x), ff(uv.y));
			ix++;
		}

		out.println();
		return vertMap;
	}

	public static void writeStairs(PrintWriter out, KB kb,
		Map<ANode, Integer> nodeMap)
	{
		out.println("[stairs]");
		int ix = 0;
		// Stairs are numbered in their own sequence, and each line gives the stair's node index
		// followed by rise and tread.
		for (ANode stair: kb.getStairNodes())
		{
			int ixNode = nodeMap.get(stair);
			StairData sd = stair.stairData;
			out.printf("%d: %d %s %s%n", ix, ixNode, df(sd.rise), df(sd.tread));
			ix++;
		}
		out.println();
	}

	public static void writeDoors(PrintWriter out, KB kb,
		Map<ANode, Integer> nodeMap, Map<IDistributedVal<?>, Integer> distributions)
	{
		out.println("[doors]");
		int ix = 0;
		// Door line fields: door index, node index, effective width, the two room node indexes,
		// fixed flow rate, one-way direction and wait-time distribution index. Each missing item
		// is written as "-".
		for (ANode door: kb.getDoorNodes())
		{
			DoorQueue dq = door.doorQueue;

			int ixNode = nodeMap.get(door);
			double effWid = dq.getEffWidth();
			String r1 = "-";
			String r2 = "-";
			if (dq.getR1() != null)
				r1 = nodeMap.get(dq.getR1()).toString();
			if (dq.getR2() != null)
				r2 = nodeMap.get(dq.getR2()).toString();
			IDoorFlowrate fr = dq.getFlowrate();
			DoorDir onewayDir = door.getOnewayDir();
			IDistributedVal waitTime = door.doorQueue.getWaitTime();
			// A null wait time, or a constant one within 1e-6 of zero, is written as "-". Those
			// are exactly the values `buildDistributionIxMap` gave no index.
			String wt = ((waitTime == null) || ((waitTime instanceof ConstantCurve) && theUtil.eq0(((ConstantCurve)waitTime).getAvg().getValueNoUnit(), 1e-6))) ?
				"-" : (""+distributions.get(waitTime));

			out.printf("%d: %d %s %s %s %s %s %s%n", ix, ixNode, df(effWid), r1, r2, format(fr), format(onewayDir), wt);
			ix++;
		}
		out.println();
	}

	private static String format(IDoorFlowrate fr)
	{
		// Only a fixed flow rate is written as a number; any other kind is written as "-".
		if (fr instanceof IDoorFlowrate.Fixed)
		{
			IDoorFlowrate.Fixed fixed = (IDoorFlowrate.Fixed)fr;
			return df(fixed.flowrate);
		}
		return "-";
	}

	private static String format(DoorDir dir)
	{
		// Null means the door is not one-way. POSITIVE gives "dir+", and every other direction
		// gives "dir-".
		if (dir==null) return "-";
		if (dir==DoorDir.POSITIVE) return "dir+";
		return "dir-";
	}

	public static void writeMesh(PrintWriter out, KB kb,
		Map<ANode, Integer> nodeMap, Map<Vertex, Integer> vertMap,
		Map<Point2f, Integer> uvMap)
	{
		out.println("[navmesh]");
		int ix=0;
		// Each triangle line gives its node index, terrain type and three vertex indexes, plus
		// three texture-coordinate indexes when the triangle has UVs. That is five or eight values
		// after the colon.
		for (Tri mt : kb.getMesh().getTris())
		{
			int ixNode = nodeMap.get(mt.node);
			String strType = getTypeStr(mt.terrain);
			out.printf("%d: %d %s %d %d %d",
				ix, ixNode, strType, vertMap.get(mt.v[0]),
				vertMap.get(mt.v[1]), vertMap.get(mt.v[2]));
			if (mt.uv != null)
				out.printf(" %d %d %d",
					uvMap.get(mt.uv[0]), uvMap.get(mt.uv[1]), uvMap.get(mt.uv[2]));
			out.println();
			ix++;
		}
		out.println();
	}

	/**
	 * Writes each index followed by a space, so the list ends with a trailing space.
	 */
	private static void writeIndexes(final PrintWriter out, int ...ixes) {
		for (int triid: ixes) {out.print(triid); out.print(' ');}
	}

	private static void writeIndexes(final PrintWriter out, Collection<Integer> ixes) {
		for (int triid: ixes) {out.print(triid); out.print(' ');}
	}

	public static void writeBlockages(final PrintWriter out, final KB kb,
		Map<Material, Integer> mats)
	{
		// The section is left out when there are no blockages. Each blockage's index is its list
		// position, which is also what `writeEvents` uses for blockage events.
		if (kb.getBlockages().isEmpty()) return;
		out.println("[blockages]");
		int ix = 0;
		for (Blockage blkg: kb.getBlockages())
		{
			out.printf("%d: %s %s ", ix, escapeName(blkg.name), blkg.displayType.name);
			switch (blkg.displayType)
			{
				// Simple blockages add a material index (-1 when the material is unmapped) and a
				// colour. CAD-geometry blockages add their geometry id, and other display types
				// add nothing before the triangle list.
				case SIMPLE:
					Integer matix = mats.get(blkg.material);
					if (matix==null) matix = -1;
					out.printf("%d %s ", matix, format(blkg.color));
					break;

				case CAD_GEOM:
					out.printf("%d ", blkg.cadGeomId);
					break;
			}
			writeIndexes(out, blkg.tris);
			out.println();
			ix++;
		}
		out.println();
	}

	public static void writeCameras(final PrintWriter out, final KB kb)
	{
		if (kb.getCameras().isEmpty()) return;
		out.println("[cameras]");
		int ix = 0;

		for (Camera cam: kb.getCameras())
		{
			Point3d loc = cam.get(Camera.PROP_LOC);
			Point3d ref = cam.get(Camera.PROP_REF);
			Vector3d up = cam.get(Camera.PROP_UP);
			Point2d zoomLoc = cam.get(Camera.PROP_ZOOM_LOC);

			// Orthographic cameras are labelled "2D" and all others "3D". Each line ends with 1
			// for a security camera and 0 otherwise.
			out.printf("%d: %s %s %s (%s %s %s) (%s %s %s) (%s %s %s) %s (%s %s) %d",
				ix,
				escapeName(cam.get(Camera.PROP_NAME)),
				cam.get(Camera.PROP_TYPE) == Camera.Type.ORTHO ? "2D" : "3D",
				df(cam.get(Camera.PROP_FOV)),
				df(loc.x), df(loc.y), df(loc.z),
				df(ref.x), df(ref.y), df(ref.z),
				df(up.x), df(up.y), df(up.z),
				df(cam.get(Camera.PROP_ZOOM)),
				df(zoomLoc.x), df(zoomLoc.y),
				cam.get(Camera.PROP_SECURITY) ? 1 : 0);
			// Only security cameras get the four extra groups: pan axis, then range minimum, range
			// maximum and top speed for pan, tilt and zoom.
			if (cam.get(Camera.PROP_SECURITY))
			{
				Vector3d panAxis = cam.get(Camera.PROP_PTZ_ORIENT);
				Camera.PTZSpec pan = cam.get(Camera.PROP_PAN_INFO);
				Camera.PTZSpec tilt = cam.get(Camera.PROP_TILT_INFO);
				Camera.PTZSpec zoom = cam.get(Camera.PROP_ZOOM_INFO);
				out.printf(" (%s %s %s) (%s %s %s) (%s %s %s) (%s %s %s)",
					df(panAxis.x), df(panAxis.y), df(panAxis.z),
					df(pan.rangeMin), df(pan.rangeMax), df(pan.maxSpeed),
					df(tilt.rangeMin), df(tilt.rangeMax), df(tilt.maxSpeed),
					df(zoom.rangeMin), df(zoom.rangeMax), df(zoom.maxSpeed));
			}
			out.println();
			ix++;
		}
		out.println();
	}

	public static void writeJson(final PrintWriter out, MerlinData md, KB kb) {
		// Collects JSON objects, measurement regions and custom scripts. Regions are included only
		// when enabled.
		Collection<IGetJson> stuffToWriteAsJson = new ArrayList<>();
		stuffToWriteAsJson.addAll(md.json.flatten(JsonObj.class));
		stuffToWriteAsJson.addAll(md.regions.flatten(MeasurementRegionObj.class, r -> r.isEnabled()));
		stuffToWriteAsJson.addAll(md.customScripts.flatten(ScriptObj.class));

		if (!stuffToWriteAsJson.isEmpty()) {
			out.println("[json]");
			for (IGetJson obj : stuffToWriteAsJson) {
				String str = obj.getJson();
				str = str.replaceAll("\n", " "); // make sure there's a single line
				out.println(str);
			}
			out.println();
		}
	}

	public static void writeEvents(final PrintWriter out, KB kb, Map<ANode,Integer> nodeMap)
	{
		// Events are keyed by time in a sorted map, so they are written in ascending time. A
		// combined operation at one time becomes several lines carrying the same time.
		SortedMap<Double,EngineOp> events = kb.getEvents();
		if (events.isEmpty()) return;
		out.println("[events]");

		// Blockages are numbered by list position, the same numbers `writeBlockages` writes.
		Map<Blockage, Integer> blkgIdMap = new IdentityHashMap<>();
		for (int m = 0; m < kb.getBlockages().size(); m++)
			blkgIdMap.put(kb.getBlockages().get(m), m);

		List<EngineOp> tevents = new ArrayList<EngineOp>();
		for (Map.Entry<Double,EngineOp> entry: events.entrySet())
		{
			tevents.clear();
			flatten(entry.getValue(), tevents);
			for (EngineOp op: tevents)
			{
				out.print(df(entry.getKey())); out.print(' ');

				if (op instanceof EngineOp.AddBlockage)
				{
					EngineOp.AddBlockage ablkg = (EngineOp.AddBlockage)op;
					out.printf("add_blockage %s", blkgIdMap.get(ablkg.b));
				}
				else if (op instanceof EngineOp.RemoveBlockage)
				{
					EngineOp.RemoveBlockage rblkg = (EngineOp.RemoveBlockage)op;
					out.printf("remove_blockage %s", blkgIdMap.get(rblkg.b));
				}
				else if (op instanceof EngineOp.SetBlockageSpeedModifier)
				{
					EngineOp.SetBlockageSpeedModifier sblkg = (EngineOp.SetBlockageSpeedModifier)op;
					out.printf("set_blockage_speed_mod %s %s %s", blkgIdMap.get(sblkg.b), sblkg.smod.type, df(sblkg.smod.value));
				}
				else if (op instanceof EngineOp.SetDoorState)
				{
					EngineOp.SetDoorState sds = (EngineOp.SetDoorState)op;
					int ix = nodeMap.get(sds.door);
					// A door state without a time source, or with an infinite time, is written
					// with -1. Otherwise the time is printed with one decimal, so 12.34 becomes
					// "12.3".
					double openTime = (sds.est==null || sds.est.getTime(kb, null)==Double.POSITIVE_INFINITY) ? -1. :
						sds.est.getTime(kb, null);
					// For an open/close operation, no time source gives "open_door" and a time
					// source gives "close_door". A direction change writes the one-way vector's x
					// and y.
					String cmd = "";
					if (sds.openOrClose)
						cmd = sds.est==null ? "open_door" : "close_door";
					else if (sds.setDirection)
						cmd = "change_door_dir " + sds.onewayVec.x + " " + sds.onewayVec.y;
					out.printf("%s %d %.1f", cmd, ix, openTime);
				}
				else if (op instanceof EngineOp.SetSpeedModifier)
				{
					EngineOp.SetSpeedModifier sm = (EngineOp.SetSpeedModifier)op;
					String type = sm.modifier.type.name();
					out.printf("set_speed_mod %s %s %d", type, df(sm.modifier.value), nodeMap.get(sm.node));
				}
				out.println();
			}
		}

		out.println();
	}

	/**
	 * Expands nested combined operations with a stack and keeps only the leaf operations. Children
	 * are pushed in order and popped in reverse. Example: [a, M(b,c), d] pushes a, M, d; then d is
	 * popped and kept, M is replaced by b and c, and the result is d, c, b, a.
	 */
	private static void flatten(EngineOp op, List<EngineOp> ops)
	{
		Deque<EngineOp> open = new ArrayDeque<>();
		open.push(op);
		while (!open.isEmpty())
		{
			op = open.pop();
			if (op instanceof EngineOp.MultiOp)
			{
				EngineOp.MultiOp mop = (EngineOp.MultiOp)op;
				for (EngineOp cop: mop.ops) open.push(cop);
			}
			else ops.add(op);
		}
	}

	/**
	 * Orders elevator levels by the lowest Z of their pickup node's bounds, bottom level first.
	 */
	private static class ElevatorLevelSort implements Comparator<ElevatorLevel> {
		@Override
		public int compare(ElevatorLevel o1, ElevatorLevel o2) {
			AABox bounds1 = o1.pickupNode.getGeometryBounds();
			AABox bounds2 = o2.pickupNode.getGeometryBounds();
			return Double.compare(bounds1.getMinZ(), bounds2.getMinZ());
		}
	}

	/**
	 * An elevator's index is its position in the model's elevator list. Every elevator section,
	 * the links and the "goto elevator" actions use that position.
	 */
	public static void writeElevators(final PrintWriter out, KB kb, Map<ANode, Integer> nodeMap) {
		ElevatorModel em = kb.getElevatorModel();

		List<IElevator> elevators = em.getElevators();

		if (elevators.isEmpty()) return;
		out.println("[elevators]");

		// elevator core information
		for (int m=0; m < elevators.size(); m++)
		{
			IElevator elevator = elevators.get(m);
			JSONObject json = new JSONObject();

			json.put("id", m);
			json.put("name", elevator.getName());
			json.put("call_distance", elevator.getCallDistance());
			json.put("double_deck", elevator.isDoubleDeck());
			json.put("initial_floor", nodeMap.get(elevator.getInitNode()));
			// Only double-deck elevators carry separate lower and upper discharge node indexes.
			if (elevator.isDoubleDeck()) {
				json.put("lower_deck_discharge", nodeMap.get(elevator.getTargetNode()));
				json.put("upper_deck_discharge", nodeMap.get(elevator.getUpperTargetNode()));
			}

			out.println(json.toString());
		}
		out.println();

		// elevator discharge information
		out.println("[elevator-discharge]");
		for (int m = 0; m < elevators.size(); m++)
		{
			IElevator elevator = elevators.get(m);
			int discharge = nodeMap.get(elevator.getTargetNode());
			double openTime = elevator.getOpenTime();
			double closeDelay = elevator.getCloseDelay();
			double sizeFactor = elevator.getSizeFactor();
			double maxDensity = elevator.getMaxDensity();

			out.printf("%d: %d, %s, %s, %s, %s%n", m, discharge, df(openTime), df(closeDelay), df(sizeFactor), df(maxDensity));
		}
		out.println();

		// elevator level information
		out.println("[elevator-level-data]");

		for (int m = 0; m < elevators.size(); m++)
		{
			IElevator elevator = elevators.get(m);
			List<ElevatorLevel> levels = elevator.getLevels();
			// Sorts the list returned by `getLevels` in place before writing, so the level rows
			// come out from bottom to top.
			Collections.sort(levels, new ElevatorLevelSort());

			// A blank line separates one elevator's level rows from the next elevator's.
			if (m != 0)
			{
				out.println();
			}
			for (ElevatorLevel level : levels)
			{
				// Disabled levels are written with an infinite first-available time, which `df`
				// writes as "Infinity".
				double firstAvailable = level.isEnabled() ? level.tFirstAvailable : Double.POSITIVE_INFINITY;
				out.printf("%d, %d, %d, %s, %s, %s, %s, %s%n", m, nodeMap.get(level.pickupNode), level.levelId,
					df(level.openTime), df(level.closeTime), df(level.getPickupTime()), df(level.getDischargeTime()),
					df(firstAvailable));
			}

		}
		out.println();

		// elevator link information
		Collection<Set<IElevator>> linkedElevators = em.getLinkedElevators();
		if (!linkedElevators.isEmpty())
		{
			out.println("[elevator-links]");
			for (Set<IElevator> linkedSet : linkedElevators)
			{
				for (Iterator<IElevator> it = linkedSet.iterator(); it.hasNext(); )
				{
					IElevator el = it.next();
					int ix = elevators.indexOf(el);
					assert ix >= 0;
					out.print(ix);
					if (it.hasNext()) out.print(", ");
				}
				out.println();
			}
			out.println();
		}

		// elevator priority information
		boolean priorityHeaderWritten = false;
		for (int m=0; m < elevators.size(); m++)
		{
			List<Integer> floorPriority = elevators.get(m).getTopPriorityFloors();
			if (floorPriority.isEmpty()) continue;

			if (!priorityHeaderWritten)
			{
				out.println("[elevator-priority]");
				priorityHeaderWritten = true;
			}

			out.printf("%d,  ", m);
			for (int n=0; n<floorPriority.size(); n++)
			{
				if (n != 0) out.print(", ");
				out.print(floorPriority.get(n));
			}

			out.println();
		}

		if (priorityHeaderWritten)
		{
			out.println();
		}
	}

	/**
	 * Adds the ancestors of `obj` root first, stopping at a null parent or the domain. It recurses
	 * before adding, so in an insertion-ordered set every parent comes before its children.
	 * Example: for domain > A > B > node it adds A then B, and the caller then adds the node.
	 */
	private static void addParents(IMerlinObj obj, Collection<IMerlinObj> parents)
	{
		IMerlinObj parent = (IMerlinObj)obj.getParent();
		if ((parent==null) || (parent==obj.getDomain())) return;
		addParents(parent, parents);
		parents.add(parent);
	}

	public static void writeHierarchy(PrintWriter out, InfernoUtil.KBInfo kb)
	{
		// The insertion-ordered identity set keeps each object only at its first position, so
		// parents stay ahead of children in `[hierarchy]`.
		Collection<IMerlinObj> objs = new LinkedIdentityHashSet<>();
		Map<IMerlinObj,IMerlinObj> implicitObjs = new IdentityHashMap<>();

		for (Map.Entry<IEgressComp,List<InfernoGeom>> entry: kb.igeoms.finalComps.entrySet())
		{
			IEgressComp node = entry.getKey();
			addParents(node, objs);
			objs.add(node);

			for (InfernoGeom igeom: entry.getValue())
			{
				if (igeom.source == node) continue;
				if (!(igeom.source instanceof IMerlinObj)) continue;

				IMerlinObj otherObj = (IMerlinObj)igeom.source;
				addParents(otherObj, objs);
				objs.add(otherObj);

				// A geometry source that has no parent of its own is recorded against its
				// component, so the hierarchy can borrow that component's parent.
				if (otherObj.getParent()==null)
					implicitObjs.put(otherObj, node);
			}
		}

		for (QueueObject queue: kb.queueList)
		{
			addParents(queue, objs);
			objs.add(queue);
		}

		// Every Composite among the collected objects is listed with its quoted name and results
		// id.
		Collection<Composite> composites = objs.stream()
			.filter(new TypeFilter<>(Composite.class))
			.map(obj -> (Composite)obj)
			.collect(Collectors.toList());

		out.println("[composites]");
		for (Composite comp: composites)
		{
			out.printf("%s %d%n", escapeName(comp.getName()), comp.getResultsId());
		}
		out.println();

		out.println("[hierarchy]");
		for (IMerlinObj obj: objs)
		{
			// Each hierarchy line is a results id and the parent's results id, using 0 when no
			// parent object is found.
			long parentId = 0;
			Object parent = obj.getParent();
			if (parent==null)
			{
				IMerlinObj srcObj = implicitObjs.get(obj);
				if (srcObj!=null) parent = srcObj.getParent();
			}

			if (parent instanceof IMerlinObj) parentId = ((IMerlinObj)parent).getResultsId();
			out.printf("%d %d%n", obj.getResultsId(), parentId);
		}

		out.println();
	}

	public static void writeEdges(PrintWriter out, KB kb,
		Map<ANode, Integer> nodeMap, Map<Vertex, Integer> vertMap)
	{
		out.println("[edges]");
		// Keeps one entry per ordered pair of vertex indexes and applies a replacement rule for
		// later edges with the same pair.
		Map<UEdge,EdgeData> edgeMap = new LinkedHashMap<>();

		for (WingedEdge e: kb.getMesh().getEdges())
		{
			EdgeData ed = e.data;
			int i1 = vertMap.get(e.base.n1);
			int i2 = vertMap.get(e.base.n2);
			UEdge uedge = new UEdge(i1, i2);

			EdgeData edExisting = edgeMap.get(uedge);
			// An edge replaces a stored one when none is stored yet, when its type has bit 0 set,
			// or when it is a boundary and the stored edge is internal.
			boolean overwrite = (edExisting==null) ||
				((ed.type & 1) > 0) ||
				(ed.type == EdgeData.BOUNDARY && edExisting.type == EdgeData.INTERNAL);
			if (overwrite) edgeMap.put(uedge, ed);
		}

		int ix = 0;

		for (Map.Entry<UEdge,EdgeData> entry: edgeMap.entrySet())
		{
			UEdge edge = entry.getKey();
			EdgeData ed = entry.getValue();

			// Only door, exit and boundary edges are written. Other types get no line and use no
			// index, so edge numbers count written lines only.
			switch (ed.type)
			{
				case EdgeData.DOOR:
					int ixNode = nodeMap.get(ed.node);
					out.printf("%d: door      %d %d %d%n", ix, ixNode, edge.i1, edge.i2);
					ix++;
					break;

				case EdgeData.EXIT:
					ixNode = nodeMap.get(ed.node);
					out.printf("%d: exit_door %d %d %d%n", ix, ixNode, edge.i1, edge.i2);
					ix++;
					break;

				case EdgeData.BOUNDARY:
					out.printf("%d: boundary  %d %d%n", ix, edge.i1, edge.i2);
					ix++;
					break;
			}
		}

		out.println();
	}

	/**
	 * Get a string representation of these nodes.
	 */
	private static String strNodeList(Collection<ANode> nodes, Map<ANode,Integer> nodeMap)
	{
		// Null means no restriction and gives "any". Otherwise each node index is followed by ", "
		// and the final separator is removed, so nodes 3 and 7 give "3, 7".
		StringBuilder out = new StringBuilder();
		if (nodes!=null)
		{
			for (ANode n: nodes)
			{
				int ixNode = nodeMap.get(n);
				out.append(String.format("%d, ", ixNode));
			}
			out.replace(out.length()-2, out.length(), "");
		}
		else out.append("any");
		return out.toString();
	}

	/**
	 * Quotes and escapes the value if the pattern matches anywhere in it. Matches of group 1
	 * are kept as they are, all other matches get a preceding backslash.
	 *
	 * @param escapePattern a regular expression
	 * @param s the input string
	 * @return the input string if nothing matched, otherwise the quoted and escaped string
	 */
	public static String escape(Pattern escapePattern, String s)
	{
		// An empty string, or one with no match, is returned unquoted; only a string with a match
		// gets quotes.
		if (s.isEmpty()) return s;

		Matcher matcher = escapePattern.matcher(s);
		if (!matcher.find()) return s;

		int prevEnd = 0;
		StringBuffer result = new StringBuffer("\"");
		do
		{
			result.append(s, prevEnd, matcher.start());
			String group1 = matcher.group(1);
			if (group1!=null)
				result.append(group1);
			else
			{
				result.append('\\');
				result.append(s, matcher.start(), matcher.end());
			}
			prevEnd = matcher.end();
		}
		while (matcher.find());

		result.append(s, prevEnd, s.length());
		result.append("\"");

		return result.toString();
	}

	/**
	 * Enquotes and escapes the input string.
	 *
	 * @param escapePattern a pattern capturing the value to escape
	 * @param s the string
	 * @return the modified string
	 */
	public static String quoteAndEscape(Pattern escapePattern, String s)
	{
		// Unlike `escape`, always wraps the string in quotes, even when nothing matches, so ""
		// becomes "\"\"". Every match gets a backslash in front.
		Matcher matcher = escapePattern.matcher(s);
		int prevEnd = 0;
		StringBuffer result = new StringBuffer("\"");
		while (matcher.find())
		{
			result.append(s, prevEnd, matcher.start());
			result.append('\\');
			result.append(s, matcher.start(), matcher.end());
			prevEnd = matcher.end();
		}
		result.append(s, prevEnd, s.length());
		result.append("\"");

		return result.toString();
	}

	/**
	 * Matches a double quote or a backslash. With `escapeName`, Room "A" becomes "Room \"A\"".
	 */
	public static final Pattern NAME_ESCAPE = Pattern.compile("[\\\"\\\\]");

	/**
	 * Quotes and escapes name-like values.
	 *
	 * @param name the input string
	 * @return the modified string
	 */
	public static String escapeName(String name) {
		return quoteAndEscape(NAME_ESCAPE, name);
	}

	/**
	 * Writes all behaviors.
	 */
	public static void writeBehaviors(PrintWriter out, KB kb,
		Map<BehaviorSim, Integer> behaviors, Map<OccProfileSim, Integer> profiles,
		Map<ANode, Integer> nodeMap, Map<IDistributedVal<?>, Integer> distributions,
		Map<Counter, Integer> counters, Map<OccProfileSim.IShapeGen, Integer> shapes,
		Map<AssistedEvacTeam, Integer> aeTeams,
		Map<IFunction1d,Integer> functions,
		Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap,
		Map<Function<AttractorSim,IDistributedVal<UnitDouble>>,Integer> attrSuscp,
		Map<QMetaQueue,Integer> qMap,
		Map<OccTarget,Integer> occTargets)
	{
		// formats a tag list as "(tag1, tag2, ...)"
		BiConsumer<StringBuilder, Collection<Tag>> formatTags = (action, itags) ->
		{
			// Each tag name is escaped with the goal pattern, so names containing spaces come out
			// quoted inside the parentheses.
			List<String> tags = itags.stream().map(tag -> escape(GOAL_ESCAPE, tag.name)).collect(Collectors.toList());
			action.append('(');
			action.append(String.join(", ", tags));
			action.append(')');
		};

		// write scripts
		out.println("[behaviors]");
		int ix = 0;
		// Each behavior is written as one JSON line with "name", "color" and "script". The script
		// is the goals' action texts joined by "; ", and they refer to other sections only by
		// index.
		for (BehaviorSim script: behaviors.keySet())
		{
			out.printf("%d: ", ix);

			List<String> strVals = new ArrayList<>(script.size());
			for (IGoal goal: script)
			{
				if (goal instanceof ExitGoal)
				{
					String action = String.format("goto exit %s", strNodeList(((ExitGoal)goal).exits, nodeMap));
					strVals.add(action);
				}
				else if (goal instanceof PointGoal)
				{
					Point3d pt = ((PointGoal)goal).ptSrc.getTriPoint().p;
					String action = String.format("goto point (%s, %s, %s) %s", df(pt.x), df(pt.y), df(pt.z),
						df(((PointGoal)goal).radius));
					strVals.add(action);
				}
				else if (goal instanceof WaitGoal)
				{
					WaitGoal wg = (WaitGoal)goal;
					// A wait always refers to a distribution index, even for a constant time,
					// because every wait time was indexed when distributions were collected.
					String action = String.format("wait curve %d", distributions.get(wg.time));
					strVals.add(action);
				}
				else if (goal instanceof WaitUntilGoal)
				{
					WaitUntilGoal wug = (WaitUntilGoal) goal;
					if (wug.waitSrc instanceof IWaitUntilSrc.SimpleWaitUntilSrc)
					{
						IWaitUntilSrc.SimpleWaitUntilSrc simpleSrc = (IWaitUntilSrc.SimpleWaitUntilSrc) wug.waitSrc;
						String action = String.format("wait_until %s %d", simpleSrc.getType(),
							distributions.get(simpleSrc.d_waitTime));
						strVals.add(action);
					}
					else if (wug.waitSrc instanceof IWaitUntilSrc.CycledWaitUntilSrc)
					{
						IWaitUntilSrc.CycledWaitUntilSrc cycleSrc = (IWaitUntilSrc.CycledWaitUntilSrc) wug.waitSrc;
						String action = String.format("wait_until %s %d %d", cycleSrc.getType(),
							distributions.get(cycleSrc.d_initialTime), distributions.get(cycleSrc.d_intervalTime));
						strVals.add(action);
					}
					else if (wug.waitSrc instanceof IWaitUntilSrc.ListedWaitUntilSrc)
					{
						IWaitUntilSrc.ListedWaitUntilSrc listSrc = (IWaitUntilSrc.ListedWaitUntilSrc) wug.waitSrc;
						StringBuilder curveStr = new StringBuilder();
						// Each go time is written as its distribution index followed by a space,
						// and the last space is removed afterwards.
						for (ICurve goTime : listSrc.d_goTimes) {
							curveStr.append(String.format("%d ", distributions.get(goTime)));
						}
						curveStr.replace(curveStr.length() - 1, curveStr.length(), "");
						String action = String.format("wait_until %s %s", listSrc.getType(), curveStr.toString());
						strVals.add(action);
					}
				}
				else if (goal instanceof RoomGoal)
				{
					RoomGoal rg = (RoomGoal)goal;

					Collection<ANode> nodeTargets = rg.getRooms();

					String action = String.format("goto room %s", strNodeList(nodeTargets, nodeMap));
					strVals.add(action);
				}
				else if (goal instanceof QueueGoal)
				{
					QueueGoal queueGoal = (QueueGoal)goal;
					String action = String.format("goto queue %d", qMap.get(queueGoal.qSrc));
					strVals.add(action);
				}
				else if (goal instanceof OccTargetGoal)
				{
					OccTargetGoal olg = (OccTargetGoal)goal;
					String action = String.format("goto occtargets %s %s", olg.distPref, olg.priorityPref);
					// Targets are written by their index from `writeOccTargets`, joined with
					// commas and no spaces. With no targets only the two preference words follow
					// the action name.
					if (!olg.targets.isEmpty())
					{
						assert occTargets.keySet().containsAll(olg.targets);
						String locStr = olg.targets.stream().map(target -> occTargets.get(target).toString())
							.collect(Collectors.joining(","));
						action += " " + locStr;
					}
					strVals.add(action);
				}
				else if (goal instanceof WaitUntilInsideGoal)
				{
					WaitUntilInsideGoal wg = (WaitUntilInsideGoal)goal;

					Collection<ANode> nodeTargets = wg.getGoals();

					String action = String.format("wait_until_inside %s", strNodeList(nodeTargets, nodeMap));
					strVals.add(action);
				}
				else if (goal instanceof ElevatorGoal)
				{
					ElevatorGoal eg = (ElevatorGoal)goal;
					String action = writeElevatorGoal(eg, kb.getElevatorModel());
					strVals.add(action);
				}
				else if (goal instanceof ChangeCounterGoal)
				{
					ChangeCounterGoal ccg = (ChangeCounterGoal)goal;
					assert ccg.operator instanceof BigDecimalOp;
					// Only operator objects of this type produce an action. Anything else adds
					// nothing when assertions are off.
					if (ccg.operator instanceof BigDecimalOp)
					{
						BigDecimalOp bdo = (BigDecimalOp)ccg.operator;
						String opStr;
						switch (bdo.type)
						{
							case ADD: opStr = "+"; break;
							case SUBTRACT: opStr = "-"; break;
							case DIVIDE: opStr = "/"; break;
							case MULTIPLY: opStr = "*"; break;
							default: assert false; opStr = "+"; break;
						}
						// The right-hand value uses `BigDecimal.toString`, which can give
						// scientific notation such as "1E+3".
						String action = String.format("change_counter %d %s %s", counters.get(ccg.counter), opStr, bdo.rval.toString());
						strVals.add(action);
					}
				}
				else if (goal instanceof WaitForCounterGoal)
				{
					WaitForCounterGoal wfcg = (WaitForCounterGoal)goal;
					assert wfcg.condition instanceof ComparePredicate;
					if (wfcg.condition instanceof ComparePredicate)
					{
						ComparePredicate<BigDecimal, BigDecimal> cp = (ComparePredicate<BigDecimal,BigDecimal>)wfcg.condition;
						String opStr;
						switch (cp.type)
						{
							case EQUAL: opStr = "=="; break;
							case GEQUAL: opStr = ">="; break;
							case GREATER: opStr = ">"; break;
							case LEQUAL: opStr = "<="; break;
							case LESS: opStr = "<"; break;
							default: assert false; opStr = "=="; break;
						}
						String action = String.format("wait_counter %d %s %s", counters.get(wfcg.counter), opStr, cp.rval.toString());
						strVals.add(action);
					}
				}
				else if (goal instanceof JoinOccGroupGoal)
				{
					JoinOccGroupGoal jog = (JoinOccGroupGoal)goal;
					String action = "";
					// Groups are written by their own ID, not by a number from this file's maps.
					if (jog.group instanceof OccGroup) action = String.format("join_group %d", jog.group.getID());
					else if (jog.group instanceof OccGroupType) action = String.format("join_group_type %d", jog.group.getID());
					strVals.add(action);
				}
				else if (goal instanceof SetOccPropGoal)
				{
					SetOccPropGoal<?> sopg = (SetOccPropGoal<?>)goal;
					@SuppressWarnings("unchecked")
					IPropertySet.Prop<Object> prop = (IPropertySet.Prop<Object>)sopg.prop;
					// Goal values are converted like profile properties, so functions,
					// distributions and shapes are written as indexes. The result is wrapped as
					// {"val": …}.
					Object jsonVal = convertProfilePropToJson(prop, sopg.value, shapes, functions, distributions,
						compRestrictionsMap, attrSuscp);
					assert jsonVal!=null;
					if (jsonVal!=null)
					{
						JSONObject jsonobj = new JSONObject();
						jsonobj.put("val", jsonVal);
						String jsonStr = jsonobj.toJSONString();
						String action = String.format("set_prop %s, %s", prop.key.toString(), jsonStr);
						strVals.add(action);
					}
				}
				else if (goal instanceof WaitForAssistanceGoal)
				{
					WaitForAssistanceGoal wfa = (WaitForAssistanceGoal)goal;
					StringBuilder action = new StringBuilder("get_assistance");
					Iterator<AssistedEvacTeam> it = wfa.teams.iterator();
					// The team indexes come from `getAETeams`. A goal with no teams writes just
					// "get_assistance".
					if (it.hasNext()) action.append(' ');
					while (it.hasNext()) {
						AssistedEvacTeam team = it.next();
						action.append(aeTeams.get(team).intValue());
						if (it.hasNext()) action.append(", ");
					}
					strVals.add(action.toString());
				}
				else if (goal instanceof DetachGoal)
				{
					String action = "detach_assistants";
					strVals.add(action);
				}
				else if (goal instanceof AssistOccupantsGoal)
				{
					AssistOccupantsGoal aog = (AssistOccupantsGoal)goal;
					StringBuilder action = new StringBuilder("assist ");
					action.append(aeTeams.get(aog.team).intValue());
					strVals.add(action.toString());
				}
				else if (goal instanceof WaitUntilTaggedGoal &&
					Predicates.alwaysTrue(((WaitUntilTaggedGoal)goal).occFilter) &&
					Predicates.alwaysTrue(((WaitUntilTaggedGoal)goal).occSourceFilter))
				{
					WaitUntilTaggedGoal wutg = (WaitUntilTaggedGoal)goal;
					StringBuilder action = new StringBuilder("wait_until_all_tagged ");
					// Lists every tag in the knowledge base that passes the goal's tag filter.
					formatTags.accept(action, theUtil.filter(kb.getTags(), wutg.tagFilter));
					strVals.add(action.toString());
				}
				else if (goal instanceof ChangeTagGoal)
				{
					ChangeTagGoal ctg = (ChangeTagGoal)goal;
					String opStr;
					switch (ctg.operator)
					{
						case TAG: opStr = "tag"; break;
						case UNTAG: opStr = "untag"; break;
						default: assert false; opStr = ""; break;
					}
					StringBuilder action = new StringBuilder(opStr);
					action.append(' ');
					formatTags.accept(action, ctg.tags);
					strVals.add(action.toString());
				}
				else if (goal instanceof FillRoomGoal)
				{
					if (((FillRoomGoal)goal).onlyIfNeeded)
						strVals.add("fill_room_if_necessary");
					else
						strVals.add("fill_room");
				}
				else if (goal instanceof ChangeBehaviorGoal)
				{
					ChangeBehaviorGoal changeBehaviorGoal = (ChangeBehaviorGoal)goal;
					StringBuilder action = new StringBuilder("change_behavior ");
					// Writes the distribution index of the urn over behavior indexes, not a
					// behavior index.
					int urnId = distributions.get(toIndexUrn(changeBehaviorGoal.getBehaviorUrn(), behaviors::get));
					action.append(urnId);
					strVals.add(action.toString());
				}
				else if (goal instanceof ChangeProfileGoal)
				{
					ChangeProfileGoal changeProfileGoal = (ChangeProfileGoal)goal;
					assert (changeProfileGoal.getPropFilter() == ChangeProfileGoal.UI_PROP_FILTER) :
						"We don't support other property filters yet for ChangeProfileGoal";
					StringBuilder action = new StringBuilder("change_profile ");
					int urnId = distributions.get(toIndexUrn(changeProfileGoal.getProfileUrn(), profiles::get));
					action.append(urnId);
					strVals.add(action.toString());
				}
				else if (goal instanceof RemoveSelfGoal)
				{
					strVals.add("remove_self");
				}
				else if (goal instanceof AbandonOccTargetsGoal)
				{
					AbandonOccTargetsGoal aol = (AbandonOccTargetsGoal)goal;
					StringBuilder action = new StringBuilder("abandon_occ_locs ");
					action.append(aol.which.name());
					strVals.add(action.toString());
				}
				else
				{
					// An unsupported goal is reported on standard error and left out of the
					// script, so the behavior is written without it.
					System.err.println("Simulator Input File Invalid, Unknown goal type: " + goal.getClass().getName());
				}
			}

			JSONObject json = new JSONObject();
			json.put("name", script.name);
			json.put("color", convertColorToJSON(script.color));
			json.put("script", String.join("; ", strVals));
			out.println(json.toJSONString());
			ix++;
		}
		out.println();
	}



	public static void writeTags(final PrintWriter out, KB kb) {
		out.println("[tags]");
		int ix = 0;
		for (Tag tag: kb.getTags())
		{
			// Predefined tags are skipped and use no index, so tag numbers count user tags only
			// and the written "predefined" field is always false.
			if (tag.predefined) continue;
			out.printf("%d: ", ix++);
			JSONObject json = new JSONObject();
			json.put("name", tag.name);
			json.put("desc", tag.desc);
			json.put("predefined", tag.predefined);
			out.println(json.toJSONString());
		}
		out.println();
	}

	private static String writeElevatorGoal(ElevatorGoal eg, ElevatorModel elevatorModel)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("goto elevator ");

		// "any" lets the occupant use any elevator. Otherwise the chosen elevators are written by
		// their position in the model list, separated by ", ".
		if (eg.useAnyElevator())
		{
			sb.append("any");
		}
		else
		{
			for (int m = 0; m < eg.getElevators().size(); m++)
			{
				IElevator el = eg.getElevators().get(m);
				int index = elevatorModel.getElevators().indexOf(el);
				sb.append(index);
				if (m != eg.getElevators().size() - 1) sb.append(", ");
			}
		}
		return sb.toString();
	}

	/**
	 * Writes all profiles.
	 */
	private static void writeProfiles(PrintWriter out, Collection<OccProfileSim> profiles,
		Map<OccProfileSim.IShapeGen, Integer> shapes, Map<IFunction1d,Integer> functions,
		Map<IDistributedVal<?>, Integer> distributions, Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap,
		Map<Function<AttractorSim,IDistributedVal<UnitDouble>>,Integer> attrSuscp)
	{
		if (profiles.isEmpty()) return;
		out.println("[profiles]");
		int ix = 0;
		// Profiles are iterated in map key order, which is the order `getProfiles` numbered them
		// in, so line numbers equal profile indexes.
		for (OccProfileSim occProfile : profiles)
		{
			out.printf("%d: %s %n", ix, convertOccProfileToJson(occProfile, shapes, functions,
					distributions, compRestrictionsMap, attrSuscp).toJSONString());

			ix++;
		}
		out.println();
	}

	/**
	 * Writes all shapes.
	 */
	public static void writeShapes(PrintWriter out, KB kb, Map<OccProfileSim.IShapeGen, Integer> shapes,
		Map<IDistributedVal<?>, Integer> distributions)
	{
		if (shapes.isEmpty()) return;
		out.println("[occshapes]");

		for (Map.Entry<OccProfileSim.IShapeGen, Integer> entry : shapes.entrySet())
		{
			OccProfileSim.IShapeGen shape = entry.getKey();
			out.print(entry.getValue());
			out.print(": ");
			out.println(formatBodyShape(shape, distributions));
		}
		out.println();
	}


	/**
	 * Writes all queues.
	 */
	public static void writeQueues(PrintWriter out, Map<QMetaQueue,Integer> qMap,
		Map<IDistributedVal<?>,Integer> distributions)
	{
		// Queues are split by type but written with their numbers from `qMap`, so base and meta
		// queues share one numbering with the base queues first.
		List<QBaseQueue> baseQueues = new ArrayList<>();
		List<QMetaQueue> metaQueues = new ArrayList<>();
		for (QMetaQueue queue: qMap.keySet())
		{
			if (queue instanceof QBaseQueue)
				baseQueues.add((QBaseQueue)queue);
			else metaQueues.add(queue);
		}

		if (!baseQueues.isEmpty())
		{
			out.println("[basequeues]");
			for (QBaseQueue base : baseQueues) {
				out.print(qMap.get(base));
				out.print(": ");
				JSONObject jsonQueue = base.toJSON(distributions);
				out.println(jsonQueue.toJSONString());
			}
			out.println();
		}

		if (!metaQueues.isEmpty())
		{
			assert !baseQueues.isEmpty();
			out.println("[metaqueues]");
			for (QMetaQueue meta : metaQueues) {
				out.print(qMap.get(meta));
				out.print(": ");

				JSONObject obj = new JSONObject();

				JSONArray childJSON = new JSONArray();
				// A meta queue lists its children by queue index together with its balancing type.
				for (QMetaQueue child : meta.getChildren()) {
					childJSON.add(qMap.get(child));
				}

				obj.put("children", childJSON);
				obj.put("sorting", meta.getBalancingType().type);

				out.println(obj.toJSONString());
			}
		}
	}

	private static JSONObject convertOccProfileToJson(OccProfileSim prof, Map<OccProfileSim.IShapeGen,Integer> shapes,
		Map<IFunction1d,Integer> functions,
		Map<IDistributedVal<?>, Integer> distributions,
		Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap,
		Map<Function<AttractorSim,IDistributedVal<UnitDouble>>,Integer> attrSuscp)
	{
		JSONObject json = new JSONObject();

		Map<Object, IPropertySet.Prop<?>> allProps = OccProfileSim.PROP_TYPES_MAP;
		// Writes one JSON key for each property in the type map, skipping undefined or default
		// values and values that convert to null.
		for (Map.Entry<Object, IPropertySet.Prop<?>> entry : allProps.entrySet())
		{
			IPropertySet.Prop<?> p = entry.getValue();
			Object prop = getProfileProp(prof, p);
			if (prop == DO_NOT_WRITE) continue;

			Object jsonProp = convertProfilePropToJson((IPropertySet.Prop<Object>) p, prop, shapes, functions,
				distributions, compRestrictionsMap, attrSuscp);
			if (jsonProp!=null) json.put(entry.getKey(), jsonProp);
		}

		return json;
	}

	@SuppressWarnings("unchecked")
	private static <T> Object convertProfilePropToJson(IPropertySet.Prop<T> key, T prop,
		Map<OccProfileSim.IShapeGen,Integer> shapes, Map<IFunction1d,Integer> functions,
		Map<IDistributedVal<?>, Integer> distributions, Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap,
		Map<Function<AttractorSim,IDistributedVal<UnitDouble>>,Integer> attrSuscp)
	{
		// The order of checks matters. Strings pass through first, and functions and distributions
		// become indexes before any unit conversion, so a distributed length is written as a
		// distribution index rather than a number.
		if (prop instanceof String)
			return prop;

		if (prop instanceof IFunction1d)
			return functions.get(prop);

		if (prop instanceof IDistributedVal)
			return distributions.get(prop);

		// Unit-carrying properties are converted to their property's default unit.
		if (key instanceof OccProfileSim.UnitDoubleOccProp)
			return ((UnitDouble)prop).getValue(((OccProfileSim.UnitDoubleOccProp)key).defaultUnit);

		if (prop instanceof Double)
			return prop;

		if (prop instanceof Boolean)
			return prop;

		if (prop instanceof OccProfileSim.FromLevelFundamental)
			return "fromlevelfundamental";

		if (prop instanceof OccProfileSim.ConstProfileFunction)
			return functions.get(((OccProfileSim.ConstProfileFunction)prop).function);

		// A spacing is written with its type and the curve's JSON inline, not as a distribution
		// index.
		if (prop instanceof OccProfileSim.Spacing)
		{
			OccProfileSim.Spacing sp = (OccProfileSim.Spacing)prop;
			JSONObject jsonProp = new JSONObject();
			jsonProp.put("type", sp.type.toString());
			jsonProp.put("val", curveToJson(sp.val));
			return jsonProp;
		}

		// A smoke setting equal to the default matches no later check and converts to null, so it
		// is left out.
		if (prop instanceof SpeedInSmokeSim && !Objects.equals(prop, SpeedInSmokeSim.DEFAULT))
		{
			SpeedInSmokeSim data = (SpeedInSmokeSim)prop;
			JSONObject jsonProp = new JSONObject();
			jsonProp.put("mode", data.mode.toString());
			jsonProp.put("customFuncVisType", data.customFuncVisType.toString());
			jsonProp.put("customFuncVisThreshold", data.customFuncVisThreshold.getValue(LENGTH_UNIT));
			if (data.customFuncVis != null)
				jsonProp.put("customFuncVis", functions.get(data.customFuncVis));
			return jsonProp;
		}

		if (prop instanceof OccProfileSim.IShapeGen)
			return shapes.get(prop);

		if (key==OccProfileSim.PROP_COLOR)
			return convertColorToJSON((Point3f)prop);

		// Restricted components are matched by property key with the editor profile's property,
		// and written as indexes from `getCompRestrictions`.
		if ((key.key).equals(OccProfile.PROP_RESTRICTED_COMPONENTS.key))
		{
			return compRestrictionsMap.get(prop);
		}
		if ((key == OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE) ||
			(key == OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK))
		{
			return attrSuscp.get(prop);
		}

		// A nullable property with no value is written as the text "null". Anything else unmatched
		// returns null, and callers then omit it.
		if (prop==null && (key instanceof OccProfileSim.NullableProp))
			return "null";
		return null;
	}

	public static Object convertColorToJSON(Color color)
	{
		// Writes the four RGBA components in the range 0 to 1 as doubles; a null colour gives
		// null.
		if (color==null) return null;
		float[] comps = new float[4];
		color.getComponents(comps);
		JSONArray arr = new JSONArray();
		for (float c : comps) arr.add((double)c);
		return arr;
	}

	public static Object convertColorToJSON(Point3f color)
	{
		// Uses the three components as they are and adds alpha 1, so (1,0,0) gives
		// [1.0,0.0,0.0,1.0].
		if (color==null) return null;
		JSONArray arr = new JSONArray();
		arr.add((double)color.x);
		arr.add((double)color.y);
		arr.add((double)color.z);
		arr.add((double)1);
		return arr;
	}

	private static String format(VehicleBody.AnimType at)
	{
		switch (at)
		{
			case BED: return "bed";
			case WHEELCHAIR: return "wheelchair";
			case NORMAL: return "normal";
			default: assert false; return "normal";
		}
	}

	private static String format(Tuple3d p)
	{
		return String.format("%s %s %s", df(p.x), df(p.y), df(p.z));
	}

	private static String format(Tuple4f c)
	{
		return String.format("%s %s %s %s", ff(c.x), ff(c.y), ff(c.z), ff(c.w));
	}

	private static String formatBodyShape(OccProfileSim.IShapeGen shapeGen,
		Map<IDistributedVal<?>, Integer> distributions)
	{
		StringBuilder sb = new StringBuilder();

		// A polygon shape gives its quoted name, "poly N" and N inner points, then height,
		// attached positions, animation type and the lateral flag. An empty avatar string is
		// written as "<shape>", and the offset and origin appear only when they are not at the
		// origin.
		if (shapeGen instanceof OccProfileSim.PolyShapeGen)
		{
			sb.append("name=");
			sb.append(escapeName(((OccProfileSim.PolyShapeGen)shapeGen).shape.name));
			sb.append(", ");
		}
		sb.append("type=");

		if (shapeGen instanceof OccProfileSim.PolyShapeGen)
		{
			VehicleBody shape = ((OccProfileSim.PolyShapeGen) shapeGen).shape;
			Point3d[] points = shape.getStaticInnerPoints();
			sb.append(String.format("poly %d", points.length));
			for (Point3d p: points)
			{
				sb.append(' ');
				sb.append(format(p));
			}

			sb.append(", height=");
			sb.append(df(shape.height));
			sb.append(", attachedAgentsPositions=");
			sb.append(formatAttachedPositions(shape));
			sb.append(", anim=");

			sb.append(format(shape.animType));

			sb.append(", lateral=");
			sb.append(shape.allowLateral);

			if (shape.avatar!=null)
			{
				sb.append(", model=");
				if (!shape.avatar.isEmpty())
					sb.append(shape.avatar);
				else sb.append("<shape>");
			}

			if (!shape.occAvatarOffset.equals(GeomConstants.PNT3D_ORIGIN))
			{
				sb.append(", occavataroffset=");
				sb.append(format(shape.occAvatarOffset));
			}

			if (!shape.origin.equals(GeomConstants.PNT3D_ORIGIN))
			{
				sb.append(", origin=");
				sb.append(format(shape.origin));
			}
		}
		else if (shapeGen instanceof OccProfileSim.CylShapeGen)
		{
			OccProfileSim.CylShapeGen cyl = (OccProfileSim.CylShapeGen)shapeGen;
			sb.append("cylinder");

			// A constant curve is written inline in metres using its minimum, the single value of
			// a constant. Any other curve is written as a distribution index. So a constant 0.5
			// width gives ", diameter=0.5", and a log-normal one gives ", diameterdist=4" when its
			// index is 4.
			TriConsumer<String,String,ICurve> writeCurve = (constKey, curveKey, curve) ->
			{
				if (curve instanceof ConstantCurve)
					sb.append(String.format(", %s=%s", constKey, df(curve.getMin().get(LENGTH_UNIT))));
				else
				{
					sb.append(String.format(", %s=%d", curveKey, distributions.get(curve)));
				}
			};

			writeCurve.accept("diameter", "diameterdist", cyl.shoulderWidth);
			writeCurve.accept("height", "heightdist", cyl.height);
			if (cyl.geomWidth!=null)
			{
				sb.append(", geomdiameter=");
				sb.append(df(cyl.geomWidth.get(LENGTH_UNIT)));
			}
		}
		else
		{
			assert false;
			sb.append("unknown");
		}

		return sb.toString();
	}

	private static String formatAttachedPositions(VehicleBody vehicleShape)
	{
		// Writes the number of attached positions first, then each point as three numbers.
		List<Point3d> points = vehicleShape.getStaticAttachedAgentsPositions();
		StringBuilder sb = new StringBuilder();
		sb.append(points.size());
		for (Point3d p : points)
		{
			sb.append(' ');
			sb.append(format(p));
		}
		return sb.toString();
	}

	public static void writeFunctions(PrintWriter out, Collection<? extends IFunction1d> functions)
	{
		if (functions.isEmpty()) return;
		out.println("[functions]");
		int ix = 0;
		// Each function writes its own JSON, and the line number is its position in the map, which
		// matches its index.
		for (IFunction1d function : functions)
		{
			out.println(ix + ": " + function.toJson().toJSONString());
			ix++;
		}
		out.println();
	}

	public static void writeAttractorSusceptibility(PrintWriter out, KB kb,
		Collection<Function<AttractorSim,IDistributedVal<UnitDouble>>> values,
		Map<AttractorSim,Integer> attrMap,
		Map<IDistributedVal<?>,Integer> distribMap)
	{
		if (distribMap.isEmpty()) return;
		out.println("[attractor-susceptibility]");
		int ix = 0;
		// One line per susceptibility function, in the order `buildAttractorSusceptibilityIxMap`
		// numbered them. Distributed values are written through the shared distribution map.
		for (Function<AttractorSim,IDistributedVal<UnitDouble>> val : values)
		{
			out.printf("%d: %s%n", ix, toJsonProfileAttrSuscp(kb, val, distribMap));
			ix++;
		}
		out.println();
	}

	public static Map<AttractorSim, Integer> writeAttractors(PrintWriter out, KB kb,
		Map<BehaviorSim,Integer> behaviors, Map<ANode,Integer> nodes)
	{
		// With no attractors no section is written and an empty map is returned.
		if (kb.getAllAttractors().isEmpty()) return Collections.emptyMap();
		out.println("[attractors]");
		Map<AttractorSim,Integer> result = new LinkedIdentityHashMap<>();

		int ix = 0;
		for (AttractorSim attr : kb.getAllAttractors())
		{
			// An attractor's index is its position in `getAllAttractors()`. `toJsonAttrSuscp` uses
			// the same position for its "item" entries.
			result.put(attr, ix);
			JSONObject jobj = toJsonAttractor(attr, behaviors, nodes);
			out.printf("%d: %s%n", ix, jobj.toJSONString());
			ix++;
		}
		out.println();
		return result;
	}

	private static JSONObject toJsonAttractor(AttractorSim attr, Map<BehaviorSim, Integer> behaviors,
		Map<ANode, Integer> nodes)
	{
		JSONObject jobj = new JSONObject();
		jobj.put("id", attr.id);
		jobj.put("name", attr.name);
		jobj.put("awareness", attr.awareness.name());
		jobj.put("behavior", behaviors.get(attr.behavior));
		jobj.put("influence", attr.getInfluence());

		Runnable addLoc = () -> jobj.put("location", toJsonTuple3d(attr.location.p));

		// Room-only attractors store a location, room attractors store the list of room node
		// indexes, and line-of-sight attractors store a location and an influence radius.
		switch (attr.awareness)
		{
			case ROOM_ONLY: addLoc.run(); break;
			case ROOMS:
				JSONArray rooms = new JSONArray();
				for (ANode room: attr.rooms) rooms.add(nodes.get(room));
				jobj.put("rooms", rooms);
				break;

			case LINE_OF_SIGHT:
				addLoc.run();
				jobj.put("radius", attr.influenceRadius);
				break;
		}

		return jobj;
	}

	private static JSONArray toJsonTuple3d(Tuple3d v)
	{
		return toJsonArray(v.x, v.y, v.z);
	}

	/**
	 * Varargs wrapper: the values are listed and added to a JSON array unchanged.
	 */
	@SuppressWarnings("unchecked")
	private static <T> JSONArray toJsonArray(T... values)
	{
		return toJsonArray(Arrays.asList(values));
	}

	private static <T> JSONArray toJsonArray(Collection<? extends T> coll)
	{
		return toJsonArray(coll, val -> val);
	}

	private static <T> JSONArray toJsonArray(Collection<? extends T> coll, Function<T,Object> toJson)
	{
		JSONArray arr = new JSONArray();
		for (T loc : coll) arr.add(toJson.apply(loc));
		return arr;
	}

	public static void writeDistributions(PrintWriter out, Collection<? extends IDistributedVal<?>> distributions)
	{
		if (distributions.isEmpty()) return;
		out.println("[distributions]");
		int ix = 0;
		for (IDistributedVal<?> distribution : distributions)
		{
			// Curves are written as curve JSON and urns as urn JSON. Line numbers follow the map's
			// insertion order, which matches the indexes other sections use.
			JSONObject obj = null;
			if (distribution instanceof ICurve) obj = curveToJson((ICurve)distribution);
			else if (distribution instanceof IUrn) obj = urnToJson((IUrn)distribution);
			else assert false;

			out.println(ix + ": " + obj.toJSONString());
			ix++;
		}
		out.println();
	}

	private static JSONObject curveToJson(ICurve curve)
	{
		JSONObject obj = new JSONObject();

		// Values are written with the `toString` of the curve's numbers. A curve of any other type
		// yields an empty object.
		if (curve instanceof ConstantCurve)
		{
			obj.put("type", "cc");
			obj.put("val", curve.getValue(null).toString());
		}
		else if (curve instanceof LogNormCurve)
		{
			LogNormCurve c = (LogNormCurve)curve;
			obj.put("type", "logNorm");
			obj.put("mean", c.getAvg().toString());
			obj.put("stDev", c.getStdDev().toString());
			obj.put("min", c.getMin().toString());
			obj.put("max", c.getMax().toString());
		}
		else if (curve instanceof StdNormCurve)
		{
			StdNormCurve c = (StdNormCurve)curve;
			obj.put("type", "stdNorm");
			obj.put("mean", c.getAvg().toString());
			obj.put("stDev", c.getStdDev().toString());
			obj.put("min", c.getMin().toString());
			obj.put("max", c.getMax().toString());
		}
		else if (curve instanceof UniformCurve)
		{
			UniformCurve c = (UniformCurve)curve;
			obj.put("type", "unif");
			obj.put("min", c.getMin().toString());
			obj.put("max", c.getMax().toString());
		}

		return obj;
	}

	public static void writeOccs(PrintWriter out, KB kb,
		Map<OccProfileSim, Integer> profiles, Map<BehaviorSim, Integer> behaviors,
		Map<IFunction1d,Integer> curves, Map<OccProfileSim.IShapeGen,Integer> shapes,
		Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap)
	{
		out.println("[occupants]");
		int ix = 0;
		for (Occupant o: kb.getOccs())
		{
			// Each occupant line holds its profile index and then only those properties that
			// differ from what its parent profile would give, so the reader can fill in the rest
			// from the profile.
			int ixGoalProf = behaviors.get(o.behavior);

			Point3d loc = o.loc;

			out.printf("%d: ", ix++);

			JSONObject json = new JSONObject();
			json.put("profile", profiles.get(o.parentProfile));
			// A fresh Random per occupant is passed to the profile lookups, which also receive the
			// occupant's own seeds when values are regenerated for comparison.
			Random rnd = new Random();
			writeOccProp(kb, json, rnd, null, o, "name", () -> o.name, o.name);
			writeOccProp(kb, json, rnd, null, o, "id", () -> o.id, o.id);
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_OCCMODEL, o, (String)OccProfileSim.PROP_OCCMODEL.key, () -> (o.avatar==null ? "<null>" : o.avatar), o.avatar);
			writeOccProp(kb, json, rnd, null, o, "behavior", () -> ixGoalProf, ixGoalProf);
			writeOccProp(kb, json, rnd, null, o, "loc", () -> format(loc), loc);
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_MAXVEL, o, (String)OccProfileSim.PROP_MAXVEL.key, () -> (ff(o.maxVel)), o.maxVel, VEL_UNIT);

			// for now, let's use some randomness, without applying the outer radius offsets
			IAgentBodyShape profileShape = o.parentProfile.getProperty(OccProfileSim.PROP_SHAPE)
				.generateShape(o, rnd, o.getSeed(OccProfileSim.PROP_SHAPE), kb);
			// A generated profile shape that differs from the actual body shape is written as a
			// shape index when one exists. Otherwise a cylinder is written inline as diameter
			// (twice the radius), height and, when it differs, the geometry diameter.
			if (!profileShape.getStaticHash().equals(o.bodyShape.getStaticHash()))
			{
				OccProfileSim.IShapeGen shapeGen = o.bodyShape.toShapeGen();
				Integer shapeix = shapes.get(shapeGen);
				if (shapeix != null)
					json.put(OccProfileSim.PROP_SHAPE.key, shapeix);
				else if (o.bodyShape instanceof CylinderShape)
				{
					// write directly in the occupant, ignoring that it has wobble
					CylinderShape cshape = (CylinderShape)o.bodyShape;
					json.put("OccProfile.DIAMETER", 2.*cshape.getOccRadius());
					json.put("OccProfile.HEIGHT", cshape.getHeight());
					if (cshape.getGeomRadius() != cshape.getOccRadius())
						json.put("OccProfile.GEOM_DIAMETER", 2.*cshape.getGeomRadius());
				}
				else assert false;
			}

			// Acceleration time is the inverse of the occupant's factor, so a factor of 2.0 is
			// compared and written as 0.5 s.
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_ACCEL_TIME, o, (String)OccProfileSim.PROP_ACCEL_TIME.key, () -> (df(1./o.accelFactor)), 1./o.accelFactor, TIME_UNIT);

			if (!sameColor(o))
			{
				Color3f colorf = new Color3f(theUtil.toCCf(o.visColor.x), theUtil.toCCf(o.visColor.y), theUtil.toCCf(o.visColor.z));
				writeOccProp(kb, json, rnd, OccProfileSim.PROP_COLOR, o, (String)OccProfileSim.PROP_COLOR.key, () -> colorf.toString(), colorf);
			}

			writeOccProp(kb, json, rnd, null, o, (String)OccProfileSim.PROP_REAC_TIME.key, () -> ff(o.reacTime), o.reacTime, TIME_UNIT);
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_PRIORITY_LEVEL, o, (String)OccProfileSim.PROP_PRIORITY_LEVEL.key, () -> (df(o.priority)), o.priority);

			writeOccProp(kb, json, rnd, null, o, "rseed", () -> o.rseed, o.rseed);
			writeOccProp(kb, json, rnd, null, o, "orientSeed", () -> o.orientSeed, o.orientSeed);

			writeOccProp(kb, json, rnd, OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST, o, (String)OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST.key, () -> ff(o.minSqueezeFactor),
				(o.minSqueezeFactor != 1.0f) ? o.minSqueezeFactor : null, Unit.ONE);

			writeOccProp(kb, json, rnd, OccProfileSim.PROP_PERSIST_TIME, o, (String)OccProfileSim.PROP_PERSIST_TIME.key, () -> ff(o.persistTime), o.persistTime, TIME_UNIT);

			writeOccProp(kb, json, rnd, OccProfileSim.PROP_COLLISION_RESPONSE_TIME, o, (String)OccProfileSim.PROP_COLLISION_RESPONSE_TIME.key,
				() -> ff(o.collisionResponseTime), o.collisionResponseTime, TIME_UNIT);
			writeComfortDist(json, rnd, o);

			writeOccProp(kb, json, rnd, OccProfileSim.PROP_SOCIAL_DIST, o, (String)OccProfileSim.PROP_SOCIAL_DIST.key, () -> ff(o.socialDist), o.socialDist, LENGTH_UNIT);
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_SLOW_FACTOR, o, (String)OccProfileSim.PROP_SLOW_FACTOR.key, () -> ff(o.slowFactor), o.slowFactor, Unit.ONE);
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_ASSIST, o, (String)OccProfileSim.PROP_ASSIST.key, () -> ("" + o.reqAssistedBy), o.reqAssistedBy);
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_REQUIRES_ASSISTANCE, o, (String)OccProfileSim.PROP_REQUIRES_ASSISTANCE.key, () -> ("" + o.requiresAssistance), o.requiresAssistance);

			writeOccProp(kb, json, rnd, OccProfileSim.PROP_OBEY_ONEWAY_DOORS, o, (String)OccProfileSim.PROP_OBEY_ONEWAY_DOORS.key, () -> ("" + o.obeyOnewayDoors), o.obeyOnewayDoors);
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_ESCALATOR_PREF, o, (String)OccProfileSim.PROP_ESCALATOR_PREF.key, () -> ("" + o.movingTerrainPref), o.movingTerrainPref);

			writeOccProp(kb, json, rnd, OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR, o, (String)OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR.key, () -> (df(o.localQueueTimeFactor)), o.localQueueTimeFactor, Unit.ONE);
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR, o, (String)OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR.key, () -> (df(o.localTravelTimeFactor)), o.localTravelTimeFactor, Unit.ONE);
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_TAIL_TIME_FACTOR, o, (String)OccProfileSim.PROP_TAIL_TIME_FACTOR.key, () -> (df(o.tailTimeFactor)), o.tailTimeFactor, Unit.ONE);
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_CURR_DOOR_PREF, o, (String)OccProfileSim.PROP_CURR_DOOR_PREF.key, () -> (df(o.currDoorFactor)), o.currDoorFactor, Unit.ONE);
			writeOccProp(kb, json, rnd, null, o, (String)OccProfileSim.PROP_CURRENT_ROOM_DIST_PENALTY.key, () -> (df(o.distTravelledFactor)), o.distTravelledFactor, LENGTH_UNIT);

			writeOccProp(kb, json, rnd, OccProfileSim.PROP_BOUNDARY_LAYER, o, (String)OccProfileSim.PROP_BOUNDARY_LAYER.key, () -> (ff(o.boundaryLayer)), o.boundaryLayer, LENGTH_UNIT);
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_PRINT_EXTRA_OUTPUT, o, (String)OccProfileSim.PROP_PRINT_EXTRA_OUTPUT.key, () -> o.outputTimeHistory, o.outputTimeHistory, Unit.ONE);

			// Speed functions are written as function indexes only when they differ from the
			// profile's. A null comparison value makes `writeOccProp` write them.
			if (!o.parentProfile.getProperty(OccProfileSim.PROP_FUNDAMENTAL).equals(o.fundamental))
			{
				writeOccProp(kb, json, rnd, null, o, (String)OccProfileSim.PROP_FUNDAMENTAL.key, () -> curves.get(o.fundamental), null);
			}
			if (!o.parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP).equals(o.stairSpeed.upSpeed))
			{
				writeOccProp(kb, json, rnd, null, o, (String)OccProfileSim.PROP_STAIR_SPEED_UP.key, () -> curves.get(o.stairSpeed.upSpeed), null);
			}
			if (!o.parentProfile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP).apply(o.parentProfile).equals(o.stairSpeed.upFundamental))
			{
				writeOccProp(kb, json, rnd, null, o, (String)OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP.key, () -> curves.get(o.stairSpeed.upFundamental), null);
			}
			if (!o.parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN).equals(o.stairSpeed.downSpeed))
			{
				writeOccProp(kb, json, rnd, null, o, (String)OccProfileSim.PROP_STAIR_SPEED_DOWN.key, () -> curves.get(o.stairSpeed.downSpeed), null);
			}
			if (!o.parentProfile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN).apply(o.parentProfile).equals(o.stairSpeed.downFundamental))
			{
				writeOccProp(kb, json, rnd, null, o, (String)OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN.key, () -> curves.get(o.stairSpeed.downFundamental), null);
			}
			if (!o.parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP).equals(o.rampSpeed.upSpeed))
			{
				writeOccProp(kb, json, rnd, null, o, (String)OccProfileSim.PROP_RAMP_SPEED_UP.key, () -> curves.get(o.rampSpeed.upSpeed), null);
			}
			if (!o.parentProfile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP).apply(o.parentProfile).equals(o.rampSpeed.upFundamental))
			{
				writeOccProp(kb, json, rnd, null, o, (String)OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP.key, () -> curves.get(o.rampSpeed.upFundamental), null);
			}
			if (!o.parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN).equals(o.rampSpeed.downSpeed))
			{
				writeOccProp(kb, json, rnd, null, o, (String)OccProfileSim.PROP_RAMP_SPEED_DOWN.key, () -> curves.get(o.rampSpeed.downSpeed), null);
			}
			if (!o.parentProfile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN).apply(o.parentProfile).equals(o.rampSpeed.downFundamental))
			{
				writeOccProp(kb, json, rnd, null, o, (String)OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN.key, () -> curves.get(o.rampSpeed.downFundamental), null);
			}
			// A differing smoke setting is converted with empty distribution and susceptibility
			// maps, since it only refers to functions.
			if (!o.parentProfile.getProperty(OccProfileSim.PROP_SPEED_IN_SMOKE).equals(o.smokeSpeed))
			{
				JSONObject jsonProp = (JSONObject)convertProfilePropToJson(OccProfileSim.PROP_SPEED_IN_SMOKE, o.smokeSpeed, shapes, curves,
					Collections.emptyMap(), compRestrictionsMap, Collections.emptyMap());
				writeOccProp(kb, json, rnd, null, o, (String)OccProfileSim.PROP_SPEED_IN_SMOKE.key, () -> jsonProp, null);
			}

			// occupants inherit their orientation from their parent profile, not needed on their own
			double angle = Trig.angle(new Vector3d(1,0,0),o.orient);
			// The angle from the x axis is shifted into 0 to 2π, so -π/2 becomes 3π/2. The
			// comparison uses this angle, but the written value is the orientation vector.
			if (angle < 0) angle += 2*Math.PI;
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_INIT_ORIENT, o, (String)OccProfileSim.PROP_INIT_ORIENT.key, () -> format(o.orient), angle, SI.RADIAN);

			// occupants inherit their comp restrictions from their parent profile, not needed on their own
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_RESTRICTED_COMPONENTS, o, (String)OccProfileSim.PROP_RESTRICTED_COMPONENTS.key,
				() -> compRestrictionsMap.get(o.compRestrictions), o.compRestrictions, null);

			writeOccProp(kb, json, rnd, OccProfileSim.PROP_ELEVATOR_WAIT_TIME, o, (String)OccProfileSim.PROP_ELEVATOR_WAIT_TIME.key, () -> df(o.elevatorWaitTime.maxWaitTime), o.elevatorWaitTime.maxWaitTime, SI.SECOND);

			// attractor susceptibility is different - a function may or may not be per-profile or per-attractor
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, o, (String)OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.key,
				() -> toJsonOccAttrSuscp(kb, o.attractorSuscSeek), o.attractorSuscSeek, Unit.ONE);
			writeOccProp(kb, json, rnd, OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, o, (String)OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.key,
				() -> toJsonOccAttrSuscp(kb, o.attractorSuscIdle), o.attractorSuscIdle, Unit.ONE);

			out.println(json.toJSONString());
		}

		out.println();
	}

	private static boolean sameColor(Occupant o)
	{
		// The profile colour is converted to byte components before comparing with the occupant's
		// byte colour, so tiny float differences do not count as a change.
		Point3f c = o.parentProfile.getProperty(OccProfileSim.PROP_COLOR);
		Color3b profCol = new Color3b(theUtil.toCCb(c.x), theUtil.toCCb(c.y), theUtil.toCCb(c.z));
		Color3b occCol = o.visColor;
		return profCol.equals(occCol);
	}

	private static void writeOccProp(KB kb, JSONObject json, Random rnd, OccProfileSim.Prop<?> prop, Occupant o, String key,
		Supplier<Object> getFormattedValue, Object compareValue)
	{
		writeOccProp(kb, json, rnd, prop, o, key, getFormattedValue, compareValue, null);
	}

	/**
	 * Regenerates the comfort distance the parent profile would give for this occupant's seed and
	 * radius. It writes the occupant's value only when the two differ as floats.
	 */
	private static void writeComfortDist(JSONObject json, Random rnd, Occupant o)
	{
		// only written when it differs from the value generated from the parent profile
		UnitDouble parentComfortDist = (UnitDouble)o.parentProfile.getComfortDistance(rnd, o.rseed,
			new UnitDouble(o.bodyShape.getOccRadius(), SI.METER));
		if ((float)parentComfortDist.get(SI.METER) == o.comfortDist) return;

		json.put("comfortDist", ff(o.comfortDist));
	}

	private static <T> void writeOccProp(KB kb, JSONObject json, Random rnd, OccProfileSim.Prop prop, Occupant o, String key,
		Supplier<Object> getFormatedValue, Object compareValue, Unit unit)
	{
		OccProfileSim parentProfile = o.parentProfile;
		boolean write = false;
		// A null property means there is no profile value to compare with, so the value is always
		// written.
		if (prop==null)
			write = true;
		else
		{
			boolean isAttrSuscp = (prop == OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE) ||
				(prop == OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK);
			Object profileProp;
			// Distributed profile properties are regenerated with the occupant's seed, and
			// susceptibilities are evaluated for this occupant over all attractors. Spacing is
			// replaced by a sampled spacing, and unit values are converted to the given unit.
			if (prop.isDistributed())
				profileProp = parentProfile.getDistVal(prop, rnd, o.getSeed(prop));
			else if (isAttrSuscp)
				profileProp = OccProfileSim.getDistAttractorSusceptibility(kb, o, prop, (Function)parentProfile.getProperty(prop), kb.getAllAttractors(), false);
			else
				profileProp = parentProfile.getProperty(prop);
			if (profileProp instanceof OccProfileSim.Spacing) {
				profileProp = parentProfile.getSpacingVal(rnd, o.rseed);
			}

			if (profileProp instanceof UnitDouble)
				profileProp = (unit != null) ? ((UnitDouble)profileProp).getValue(unit) : ((UnitDouble)profileProp).getValueNoUnit();

			// When both sides are null nothing is written, and when only one is null the value is
			// written. Two Doubles are compared within 1e-6, and vehicle bodies and
			// susceptibilities with `equals`. Other pairs compare as text: a profile Double 1.3
			// and an occupant float 1.3f both read "1.3" and are skipped.
			if (profileProp==null && compareValue==null)
				write = false;
			else if (profileProp==null && compareValue!=null)
				write = true;
			else if (profileProp!=null && compareValue==null)
				write = true;
			else if (profileProp==null)
				write = true;
			else if ((profileProp instanceof Double) && (compareValue instanceof Double))
				write = !theUtil.eq((Double)profileProp, (Double)compareValue, 1e-6);
			else if ((profileProp instanceof VehicleBody) && (compareValue instanceof VehicleBody))
				write = !profileProp.equals(compareValue);
			else if (isAttrSuscp)
				write = !profileProp.equals(compareValue);
			else if (!profileProp.toString().equals(compareValue.toString()))
				write = true;
		}

		if (write) json.put(key, getFormatedValue.get());
	}

	private static String writeAETeamName(String assistedEvacuationTeamName) {
		// A missing name is written as "NA", and spaces become underscores so the name stays a
		// single token.
		if (assistedEvacuationTeamName == null) {
			return "NA";
		}
		return assistedEvacuationTeamName.replace(" ", "_");
	}

	/**
	 * Return a mapping of assisted evac teams to sequential integers.
	 *
	 * @param kb the inferno KB
	 * @return the map
	 */
	private static Map<AssistedEvacTeam, Integer> getAETeams(KB kb)
	{
		// Teams are keyed by identity and numbered by first appearance in goals of source
		// behaviors, then occupant behaviors. `deepFlatten` also reaches nested goals.
		Map<AssistedEvacTeam,Integer> teams = new LinkedIdentityHashMap<>();
		Consumer<AssistedEvacTeam> add = team -> teams.putIfAbsent(team, teams.size());

		Consumer<Collection<IGoal>> addGoals = goals ->
		{
			for (IGoal goal: goals)
			{
				if (goal instanceof WaitForAssistanceGoal)
					for (AssistedEvacTeam team: ((WaitForAssistanceGoal)goal).teams)
						add.accept(team);
				else if (goal instanceof AssistOccupantsGoal)
					add.accept(((AssistOccupantsGoal)goal).team);
			}
		};

		for (OccSource occSource: kb.getOccSources())
			for (BehaviorSim behavior: occSource.getBehaviors())
				addGoals.accept(behavior.deepFlatten());

		for (Occupant occ: kb.getOccs())
			addGoals.accept(occ.behavior.deepFlatten());

		return teams;
	}

	public static void writeAssistedEvacTeams(final PrintWriter out, Map<AssistedEvacTeam,Integer> validTeams)
	{
		if (validTeams.isEmpty()) return;
		out.println("[assisted-evac-teams]");
		for (Map.Entry<AssistedEvacTeam,Integer> entry : validTeams.entrySet())
		{
			AssistedEvacTeam aeData = entry.getKey();
			// Each line gives the team's client ids in order and its name, with "NA" standing in
			// for no clients or no name.
			out.printf("%d: goals=%s,name=%s%n", entry.getValue(),
				writeAEOccIDs(aeData), writeAETeamName(aeData.teamName));
		}
		out.println();
	}

	public static Map<OccTarget,Integer> writeOccTargets(PrintWriter out, KB kb)
	{
		OccTargets targets = kb.getOccTargets();
		// With no targets no section is written and an empty map is returned; otherwise each
		// target's index is its position in the list.
		if (targets.getAll().isEmpty()) return Collections.emptyMap();

		Map<OccTarget,Integer> result = new LinkedIdentityHashMap<>();

		int ix = 0;
		out.println("[occupant-targets]");
		for (OccTarget target : targets.getAll())
		{
			result.put(target, ix);
			JSONObject jobj = new JSONObject();
			jobj.put("id", target.id);
			jobj.put("name", target.name);
			if (target.orient != null) jobj.put("orient", toJsonTuple3d(target.orient));
			jobj.put("loc", toJsonTuple3d(target.location.p));
			jobj.put("priority", target.priority);
			out.printf("%d: %s%n", ix, jobj);
			ix++;
		}
		out.println();
		return result;
	}

	private static void writeOccSources(PrintWriter out, KB kb, Map<OccProfileSim,Integer> profiles,
		Map<BehaviorSim,Integer> behaviors, Map<IFunction1d,Integer> functions, Map<ANode,Integer> nodeMap,
		Map<IDistributedVal<?>,Integer> distributions)
	{
		if (kb.getOccSources().isEmpty()) return;
		out.println("[occupant-sources]");
		int ix = 0;
		for (OccSource occSource: kb.getOccSources())
		{
			JSONObject json = new JSONObject();
			json.put("name", occSource.getName());
			json.put("flowrate", functions.get(occSource.getFlowrate()));
			// Profiles and behaviors are written as distribution indexes of the urns rebuilt over
			// profile and behavior indexes.
			json.put("profiles", distributions.get(toIndexUrn(occSource.getProfileUrn(), profiles::get)));
			json.put("behaviors", distributions.get(toIndexUrn(occSource.getBehaviorUrn(), behaviors::get)));

			JSONObject aaboxJson = new JSONObject();
			aaboxJson.put("min", occSource.getBounds().getMin().toString());
			aaboxJson.put("max", occSource.getBounds().getMax().toString());
			json.put("bounds", aaboxJson);

			json.put("enforceFlowrate", occSource.isEnforceFlowrate());
			if (occSource.getComponent() != null)
				json.put("component", nodeMap.get(occSource.getComponent()));
			if (occSource.getGroupUrn() != null)
				json.put("groupTemplates", distributions.get(toIndexUrn(occSource.getGroupUrn(), type -> type.getID())));
			out.printf("%d: %s %n", ix++, json.toJSONString());
		}
		out.println();
	}

	private static void writeOccGroups(PrintWriter out, KB kb,
		Map<OccProfileSim,Integer> profiles, Map<BehaviorSim,Integer> behaviors,
		Map<IDistributedVal<?>,Integer> distributions)
	{
		// Settings common to groups and group templates: maximum distance, slowdown time, leader
		// requirement, colour and social distancing.
		BiConsumer<JSONObject,IOccGroup> addCommonGroupData = (json,g) ->
		{
			json.put("maxDistance", g.getMaxDistance());
			json.put("slowdownTime", g.getSlowdownTime());
			json.put("requiresLeader", g.requiresLeader());
			json.put("color", convertColorToJSON(g.getColor()));
			json.put("respectSocialDist", g.respectSocialDist());
		};

		BiConsumer<JSONObject,OccGroup> addOccGroupData = (json,g) ->
		{
			json.put("name", g.groupName);
			if (g.templateColor != null) json.put("templateColor", convertColorToJSON(g.templateColor));
			if (g.getInitOccs() != null)
			{
				JSONArray jsonArray = new JSONArray();
				for (Occupant occ : g.getInitOccs())
					jsonArray.add(occ.id);
				json.put("members", jsonArray);
			}
			if (g.getInitLeader() != null)
				json.put("leader", g.getInitLeader().id);
		};

		BiConsumer<JSONObject,OccGroupType> addGroupTypeData = (json,g) ->
		{
			json.put("name", g.groupTypeName);
			if (g.allowSmallerGroups)
				json.put("minNumberOfMembers", distributions.get(g.minNumberOfMembers));
			json.put("prefNumberOfMembers", distributions.get(g.prefNumberOfMembers));
			json.put("allowSmallerGroups", g.allowSmallerGroups);
			boolean exactDistCalc = g.useExactDistCalc;
			json.put("exactDistanceCalculation", exactDistCalc);
			if (!exactDistCalc)
				json.put("heightMultiplier", g.heightMultiplier);
			boolean specifyProfiles = g.profileMap != null;
			json.put("specifyProfiles", specifyProfiles);
			OccProfileSim leaderProfile = g.leaderProfile;
			if (leaderProfile != null)
			{
				assert profiles.containsKey(leaderProfile);
				json.put("leaderProfile", profiles.get(leaderProfile));
			}
			json.put("restrictRoom", g.restrictRoom);
			json.put("ungrouped", g.isNoGroupType);
			if (specifyProfiles)
			{
				JSONArray jsonArray = new JSONArray();
				for (OccProfileSim prof : g.profileMap.keySet())
				{
					// A template profile is skipped when it was never numbered, or when its
					// preferred size is a constant zero.
					if (!profiles.containsKey(prof)) continue;

					int profID = profiles.get(prof);
					ICurve prefNumOfMembers = g.profileMap.get(prof).prefNumberOfMembers;
					if (prefNumOfMembers instanceof ConstantCurve &&
						((ConstantCurve)prefNumOfMembers).getAvg().get(Unit.ONE)==0.) continue;

					int prefCurveID = distributions.get(prefNumOfMembers);

					boolean allowSmaller = g.profileMap.get(prof).allowSmallerGroups;
					Integer minCurveID = (allowSmaller) ? distributions.get(g.profileMap.get(prof).minNumberOfMembers) : null;
					JSONObject obj = new JSONObject();
					obj.put("profile", profID);
					obj.put("prefNumberOfMembers", prefCurveID);
					obj.put("allowSmallerGroups", allowSmaller);
					if (minCurveID != null)
						obj.put("minNumberOfMembers", minCurveID);
					jsonArray.add(obj);
				}
				json.put("profiles", jsonArray);
			}
		};

		// Go through occupant groups
		if (!kb.getOccupantGroups().isEmpty())
		{
			out.println("[groups]");
			Integer ix = 0;
			for (OccGroup occGroup: kb.getOccupantGroups())
			{
				JSONObject json = new JSONObject();
				addCommonGroupData.accept(json, occGroup);
				addOccGroupData.accept(json, occGroup);
				out.printf("%d: %s %n",ix++, json.toJSONString());
			}
			out.println();
		}

		// Go through occupant group types
		if (!kb.getOccupantGroupTypes().isEmpty())
		{
			out.println("[group-templates]");
			Integer ix = 0;
			for (OccGroupType occGroupType: kb.getOccupantGroupTypes())
			{
				JSONObject json = new JSONObject();
				addCommonGroupData.accept(json, occGroupType);
				addGroupTypeData.accept(json, occGroupType);
				out.printf("%d: %s %n",ix++, json.toJSONString());
			}
			out.println();
		}
	}

	private static void writeCounters(PrintWriter out,
		Map<Counter, Integer> counters)
	{
		if (counters.isEmpty()) return;

		out.println("[counters]");
		for (Map.Entry<Counter,Integer> entry: counters.entrySet())
			out.printf("%d: %s%n", entry.getValue(), entry.getKey().value.toString());

		out.println();
	}

	/**
	 * `clientOrder` maps an occupant id to its position, and the loop inverts it into an array. So
	 * {12→1, 7→0} gives "7|12", and an empty map gives "NA". Positions must run from 0 to size-1
	 * without repeats.
	 */
	private static String writeAEOccIDs(AssistedEvacTeam aeData) {
		StringBuilder sb = new StringBuilder();
		if (aeData.clientOrder.isEmpty()) {
			sb.append("NA");
		} else {
			// 1. Create an array with indices according to client order
			int[] ids = new int[aeData.clientOrder.size()];
			for (Map.Entry<Integer, Integer> entry : aeData.clientOrder.entrySet()) {
				ids[entry.getValue()] = entry.getKey();
			}

			// 2. Write the array of occIDs
			for (int i = 0; i < ids.length; i++) {
				sb.append(ids[i]);
				if (i != ids.length - 1) {
					sb.append("|");
				}
			}
		}
		return sb.toString();
	}

	private static Map<OccProfileSim.CompRestrictions, Integer> getCompRestrictions(KB kb)
	{
		// Restrictions are keyed by identity. The sources are occupants' own restrictions, those
		// of profiles reached by change-profile goals, and those of source profiles.
		Map<OccProfileSim.CompRestrictions, Integer> map = new LinkedIdentityHashMap<>();
		Set<BehaviorSim> processedBehaviors = new IdentityHashSet<>();
		Consumer<BehaviorSim> processBehavior = b ->
		{
			// The set skips behaviors already processed, so a behavior shared by several occupants
			// or sources is scanned once.
			if (!processedBehaviors.add(b)) return;
			Collection<ChangeProfileGoal> changeProfileGoals = b.deepFlatten(ChangeProfileGoal.class);
			for (ChangeProfileGoal changeProfileGoal: changeProfileGoals)
			{
				changeProfileGoal.getAllTargetProfiles().forEach(prof ->
					map.putIfAbsent(prof.getProperty(OccProfileSim.PROP_RESTRICTED_COMPONENTS), map.size()));
			}
		};

		for (Occupant occ : kb.getOccs())
		{
			map.putIfAbsent(occ.compRestrictions, map.size());
			processBehavior.accept(occ.behavior);
		}

		for (OccSource source : kb.getOccSources())
		{
			source.getProfiles().forEach(prof ->
				map.putIfAbsent(prof.getProperty(OccProfileSim.PROP_RESTRICTED_COMPONENTS), map.size()));
			source.getBehaviors().forEach(processBehavior);
		}

		return map;
	}

	private static void writeCompRestrictions(PrintWriter out, Map<OccProfileSim.CompRestrictions, Integer> map,
		Map<ANode,Integer> nodeMap)
	{
		if (!map.isEmpty())
		{
			out.println("[component-restrictions]");
			for (OccProfileSim.CompRestrictions compRestrictions : map.keySet())
			{
				JSONObject json = new JSONObject();

				JSONArray nodeIDs = new JSONArray();
				for (ANode node : compRestrictions.nodes) nodeIDs.add(nodeMap.get(node));
				json.put("components", nodeIDs);
				json.put("action", compRestrictions.reject ? "reject" : "accept");
				json.put("elevators-from-behavior", compRestrictions.elevatorsFromBehavior);

				// the JSON ID corresponds to the index in the map
				out.printf("%d: %s %n", map.get(compRestrictions), json.toJSONString());
			}
			out.println();
		}
	}

	private static String getTypeStr(Tri.Terrain terrain)
	{
		// Terrain is written as "open", "stair" or "ramp"; any other terrain returns null.
		if (terrain.isOpen()) return "open";
		else if (terrain.isStair()) return "stair";
		else if (terrain.isRamp()) return "ramp";
		assert false;
		return null;
	}

	/**
	 * Keeps the weights but swaps each object for its index. With B→0 and C→2, {B:0.7, C:0.3}
	 * becomes {0:0.7, 2:0.3}.
	 */
	public static <T> IUrn<Integer> toIndexUrn(IUrn<T> urn, Function<T,Integer> getIndex)
	{
		Map<T,Double> weights = urn.getWeights();
		Map<Integer, Double> urnMap = new LinkedIdentityHashMap<>();
		weights.forEach((k, v) -> urnMap.put(getIndex.apply(k), v));
		return UrnUtil.newUrn(urnMap);
	}

	public static <T> JSONObject urnToJson(IUrn<T> urn)
	{
		Map<T, Double> weights = urn.getWeights();
		JSONArray jsonArray = new JSONArray();
		// Each weight becomes its own single-key object, so the array reads like
		// [{"0":0.7},{"2":0.3}].
		for(Iterator<Map.Entry<T, Double>> it = weights.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<T, Double> entry = it.next();
			T obj = entry.getKey();
			HashMap<T, Double> idToWeight = new HashMap<>();
			idToWeight.put(obj, entry.getValue());
			JSONObject jsonObj = new JSONObject(idToWeight);
			jsonArray.add(jsonObj);
		}
		String type;
		// The value type is taken from the first key: "int", "bool", "ud" or "string". An empty
		// urn gets an empty type.
		if (weights.isEmpty())
		{
			type = "";
		}
		else
		{
			T key = weights.keySet().iterator().next();
			if (key instanceof Integer) type = "int";
			else if (key instanceof Boolean) type = "bool";
			else if (key instanceof UnitDouble) type = "ud";
			else type = "string";
		}
		JSONObject json = new JSONObject();
		json.put("urn", jsonArray);
		json.put("type", type);
		return json;
	}
}
