/*
 * Holds the whole state of one simulation and gives the rest of the program a single place to
 * register, look up and update it. That state covers nodes, doors, stairs, occupants and their
 * agents, blockages, queues, attractors, tags, timed events, cameras and the mesh. Setup must
 * follow an order: construct with the parameters, call setMesh, add nodes and then register doors
 * and stairs, add occupants, sources and blockages, and only then call init(), which reads all of
 * these. During a run the caller sets the simulation time and dt. It then calls update methods
 * such as updateDoors, updateBaseQueues, updateTrimmedMeshes and updateOccFinder to refresh
 * derived state. Serialization writes the default fields and then the self-referencing data of
 * nodes and agents; transient caches are rebuilt lazily on first use.
 */
package inferno.sim;

import common.data.EscalatorPreference;

import inferno.data2.ANode;
import inferno.data2.AppearanceMod;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IOccDbgProps;
import inferno.data2.IProps;
import inferno.data2.Mesh;
import inferno.data2.NullProps;
import inferno.data2.Obscuration;
import inferno.data2.OccLocator;
import inferno.data2.OccTarget;
import inferno.data2.OccTargets;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.PredefTag;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.Region;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.geom.Inter;
import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;
import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.mtproc.MTListProcessorPool;
import thunderheadeng.util.theUtil;

/**
 * The knowledge base that drives the simulation.
 */
public class KB implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Read once when the class loads; the presence of the system property alone turns the flag on,
     * whatever its value.
     */
    public static final boolean DEBUG_PATHS = System.getProperty("DEBUG_PATHS") != null;

    public static final boolean DEBUG_STEERING = System.getProperty("DEBUG_STEERING") != null;

    private static final Logger LOGGER = Logger.getLogger(KB.class.getName());

    /**
     * KbExclusive has a private constructor, so only code in this class can create the token;
     * passing it to Estimate.resetDoors hands over a value that no outside caller can build.
     */
    private static final KbExclusive I_AM_KB = new KbExclusive();

    /**
     * Used for shuffling the order in which queuing doors are updated.
     */
    private Random Q_SHUFFLER = new Random(1000L);

    /**
     * Fixed at construction; many methods branch on its reactive_steering flag to choose between
     * steering and SFPE behaviour.
     */
    private final Param d_param;

    /**
     * Built with a reference to this KB and replaceable through setPathEstimates; markMeshDirty
     * resets its door data.
     */
    private Estimate d_pathEstimates;

    /**
     * Every node of the model; door and stair nodes are also kept in d_doorNodes and d_stairNodes,
     * but only after registerDoor or registerStair is called, and isValid checks that this has
     * been done.
     */
    private final List<ANode> d_nodes;

    private final List<ANode> d_stairNodes;

    private final List<ANode> d_doorNodes;

    /**
     * Door queues of the registered door nodes, appended in the same order as d_doorNodes.
     */
    private final List<DoorQueue> d_doors;

    /**
     * Filled in init; identity-based and insertion-ordered, and updateDoors copies it before
     * shuffling so the set itself keeps its order.
     */
    private final Set<ANode> d_queuingDoors;

    /**
     * Every occupant added through addOcc; its size is also where the search for the next free
     * occupant id starts.
     */
    private final List<Occupant> d_occs;

    /**
     * Agents currently in the simulation; agents that are done stay here until pruneFinishedAgents
     * removes them.
     */
    private final List<OccAgent> d_agents;

    /**
     * Keyed by agent id in creation order; pruning does not touch it, so completion reports still
     * see finished agents, and only invalidateAgents removes entries.
     */
    private final Map<Integer, OccAgent> d_allAgentsEver;

    /**
     * Spatial index of the active occupants.
     */
    private final OccLocator d_occFinder;

    private final ElevatorModel d_elevatorModel;

    private final List<Blockage> d_blockages;

    private final List<QBaseQueue> d_baseQueues;

    private final List<QMetaQueue> d_metaQueues;

    private final List<Obscuration> d_obscurations;

    /**
     * A bit is set for each obscuration id added; getNextObscurationId returns the lowest id whose
     * bit is clear.
     */
    private final BitSet d_obscurationIds;

    private final List<AppearanceMod> d_appearanceMods;

    private final BitSet d_appModIds;

    private final List<Camera> d_cameras;

    private final List<CameraAgent> d_camAgents;

    private final CycleBreaker d_cycleBreaker;

    private final List<Region> d_densityRegions;

    /**
     * One tag for each PredefTag value, created in the constructor; the same tag objects are also
     * the first entries of d_tags.
     */
    private final Map<PredefTag, Tag> d_predefTags;

    private final List<Tag> d_tags;

    /**
     * Union of the tags of all nodes, collected in init.
     */
    private final Set<Tag> d_roomTags;

    /**
     * Occupant IDs that are in use.
     */
    private final BitSet d_occIds = new BitSet();

    /**
     * Lazily built by getBlockageMap; addBlockage sets it to null so the next lookup regroups the
     * blockages by name.
     */
    private transient Map<String, List<Blockage>> d_blockageNameCache;

    /**
     * Lazily built map from animation id to node, filled from d_nodes on the first call to
     * getAnimNodes.
     */
    private transient Map<Integer, ANode> d_animatedNodesCache = null;

    /**
     * Built on the first getObscuration call; once it exists, addObscuration and removeObscuration
     * keep it in step with the list.
     */
    private transient Map<Integer, Obscuration> d_obscurationIdCache = null;

    private final List<AttractorSim> d_attractors;

    /**
     * Holds only LINE_OF_SIGHT attractors, each keyed by its bounding box.
     */
    private final RTree<AttractorSim> d_attractorSearch;

    /**
     * GLOBAL attractors, which findPotentialAttractors offers to every occupant regardless of
     * position.
     */
    private final List<AttractorSim> d_globalAttractors;

    private final OccTargets d_occTargets;

    /**
     * Array submitter for running tasks in a thread pool.
     */
    private transient MTListProcessorPool d_threadPool;

    /**
     * Arbitrary metadata.
     */
    private final List<Object> d_meta;

    /**
     * Transient and reset to NullProps on deserialization; a NullProps instance means debugging is
     * off.
     */
    private transient IProps d_dbgProps;

    private double d_simTime;

    private double d_dt;

    /**
     * NaN marks the cached maximum speed as stale; setCurrentSimTime sets it back to NaN whenever
     * the time changes.
     */
    private double d_maxInUseVel = Double.NaN;

    /**
     * Cached answer of hasImpedingTris, cleared by markTriSpeedModifierDirty.
     */
    private final CachedValue<Boolean> d_hasSpeedLimitedTris = new CachedValue<Boolean>();

    /**
     * Edges waiting for updateTrimmedMeshes to reshrink them; writers synchronize on the set
     * itself.
     */
    private final Set<WingedEdge> d_dirtyShrinkEdges = new LinkedIdentityHashSet<WingedEdge>();

    /**
     * Standard gravity pointing along negative z.
     */
    private final Vector3d d_gravityAccel;

    private Mesh d_geomMesh;

    /**
     * Sorted by time; addEvent merges operations scheduled at the same time into one MultiOp.
     */
    private final NavigableMap<Double, EngineOp> d_events;

    private final OccStats d_occStats;

    private boolean d_forceIdle;

    // link used to retrieve output data from FDS/Smokeview
    private KbLink d_fdsOutputData;

    private OccEnvData d_occEnvData;

    private List<AssistedEvacTeam> d_assistedEvacuationData;

    private List<OccGroup> d_occupantGroups;

    private List<OccGroupType> d_occupantGroupTypes;

    private List<OccSource> d_occSources;

    private Map<SlopeSpeed, SlopeSpeed> d_slopeSpeedMap;

    /**
     * Smallest positive projected body area over agents and source profiles, set in init; it stays
     * positive infinity if no shape has positive area.
     */
    private double d_minOccArea;

    /**
     * Seeded once in initOccSourcesRandom; it is not transient, so after deserialization the
     * stream continues instead of restarting.
     */
    private Random d_occSourceRandom;

    /**
     * Created on first use by getGroupExecutorWorker and shut down in finalize.
     */
    private transient ExecutorService d_movementGroupExecutor;

    // The list of scripts added to this simulation
    private List<String> d_scripts;

    /**
     * Canonicalizing map whose keys and values are the same objects, so functions that compare
     * equal resolve to one shared instance.
     */
    private final Map<Function<AttractorSim, Double>, Function<AttractorSim, Double>> d_cachedAttractorSuscp;

    /**
     * This profile is used for the arbitrary controlled occupants, so that they
     * do not have to adhere to specific attributes.
     */
    private static final OccProfileSim s_controlledProfile = new OccProfileSim();

    /**
     * Starts every collection empty and dt at dt_init. Because the predefined tags are created
     * first, getTags always begins with them in enum order. The slope speed map is seeded with the
     * two known SFPE functions, each mapped to itself.
     */
    public KB(Param param) {
        d_param = param;
        d_nodes = new Vector<>();
        d_occs = new ArrayList<>();
        d_agents = new ArrayList<>();
        d_allAgentsEver = new LinkedHashMap<Integer, OccAgent>();
        d_occFinder = new OccLocator();
        d_gravityAccel = new Vector3d(0d, 0d, -9.8d);
        d_doors = new ArrayList<>();
        d_doorNodes = new ArrayList<>();
        d_stairNodes = new ArrayList<>();
        d_dbgProps = new NullProps();
        d_pathEstimates = new Estimate(this);
        d_elevatorModel = new ElevatorModel();
        d_blockages = new ArrayList<>();
        d_baseQueues = new ArrayList<>();
        d_metaQueues = new ArrayList<>();
        d_obscurations = new ArrayList<>();
        d_obscurationIds = new BitSet();
        d_appearanceMods = new ArrayList<>();
        d_appModIds = new BitSet();
        d_cameras = new ArrayList<>();
        d_camAgents = new ArrayList<>();
        d_cycleBreaker = new CycleBreaker();
        d_densityRegions = new ArrayList<>();
        d_events = new TreeMap<>();
        d_occStats = new OccStats();
        d_queuingDoors = new LinkedIdentityHashSet<>();
        d_forceIdle = false;
        d_meta = new ArrayList<Object>();
        d_fdsOutputData = null;
        d_occEnvData = new OccEnvData();
        d_occSources = new ArrayList<>();
        d_predefTags = new HashMap<>();
        d_attractorSearch = new RTree<>();
        d_globalAttractors = new ArrayList<>();
        d_attractors = new ArrayList<>();
        d_occTargets = new OccTargets();
        d_tags = new ArrayList<>();
        d_dt = d_param.dt_init;
        // Each predefined tag is stored in both the lookup map and the general tag list, so it is
        // found by kind and also listed with the other tags.
        for (PredefTag predef : PredefTag.values()) {
            Tag tag = predef.newTag.get();
            d_predefTags.put(predef, tag);
            d_tags.add(tag);
        }

        d_roomTags = new LinkedIdentityHashSet<>();

        d_cachedAttractorSuscp = new HashMap<>();
        d_slopeSpeedMap = new HashMap<>();
        d_slopeSpeedMap.put(KnownFuncs.SFPE_STAIR_SPEED, KnownFuncs.SFPE_STAIR_SPEED);
        d_slopeSpeedMap.put(KnownFuncs.SFPE_RAMP_SPEED, KnownFuncs.SFPE_RAMP_SPEED);
        d_threadPool = new MTListProcessorPool();
        d_scripts = new ArrayList<>();
    }

    /**
     * The order of writes is part of the stream format and readObject must mirror it: default
     * fields first, then each node's and each agent's self-referencing data in list order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        // self-referencing data of nodes and agents is written after the
        // default fields
        for (ANode n : d_nodes) {
            n.writeSelfRefData(out);
        }
        for (OccAgent agent : d_agents) {
            agent.writeSelfRefData(out);
        }
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {

        // The default read restores d_nodes and d_agents first, so the loops below visit nodes and
        // agents in the same order the writer used.
        in.defaultReadObject();

        for (ANode n : d_nodes) {
            n.readSelfRefData(in);
        }
        for (OccAgent agent : d_agents) {
            agent.readSelfRefData(in);
        }

        // put transients back
        if (d_threadPool == null) {
            d_threadPool = new MTListProcessorPool();
        }
        // Debug properties are not carried over, so a deserialized KB always starts with debugging
        // off.
        d_dbgProps = new NullProps();
    }

    public SimulationMode getSimMode() {
        return (d_param.reactive_steering ? SimulationMode.STEERING : SimulationMode.SFPE);
    }

    public List<Tag> getTags() {
        return d_tags;
    }

    public void addTags(Collection<Tag> tags) {
        d_tags.addAll(tags);
    }

    public Tag getPredefTag(PredefTag ptag) {
        return d_predefTags.get(ptag);
    }

    /**
     * Returns the tags of predefined kinds whose isCompleted flag is set, in a new list on each
     * call; its order follows HashMap iteration and is unspecified.
     */
    public Collection<Tag> getCompletionTags() {
        return d_predefTags.entrySet().stream()
                .filter(entry -> entry.getKey().isCompleted)
                .map(entry -> entry.getValue())
                .collect(Collectors.toList());
    }

    public Set<Tag> getRoomTags() {
        return d_roomTags;
    }

    public void tag(PredefTag ptag, OccAgent occ) {
        tag(getPredefTag(ptag), occ);
    }

    public void tag(Tag tag, OccAgent occ) {
        tag.tag(getCurrentSimTime(), occ);
    }

    /**
     * Pairs every agent ever created, including pruned ones, with its earliest completion-tag
     * time, and drops agents with no finite time. For example, an agent tagged by two completion
     * tags at 40 s and 55 s gives the pair (agent, 40).
     */
    public List<Pair<OccAgent, Double>> getCompletedOccs() {
        Collection<Tag> complTags = getCompletionTags();
        return getAllAgentsEver().stream()
                .map(oa -> {
                    double completionTime = getTagTime(oa, complTags);
                    return new Pair<>(oa, completionTime);
                })
                .filter(p -> Double.isFinite(p.v2))
                .collect(Collectors.toList());
    }

    /**
     * Earliest finite last-tag time over the given tags; infinite times are ignored. Returns
     * positive infinity when the collection is empty or the agent was never tagged by any of them.
     */
    public double getTagTime(OccAgent agent, Collection<Tag> tags) {
        return tags.stream()
                .mapToDouble(t -> t.getInfo(agent).tLastTagged)
                .filter(Double::isFinite)
                .min()
                .orElse(Double.POSITIVE_INFINITY);
    }

    public List<OccTarget> getAllOccTargets() {
        return d_occTargets.getAll();
    }

    public OccTargets getOccTargets() {
        return d_occTargets;
    }

    /**
     * Every attractor goes into d_attractors, then into one index chosen by its awareness.
     * LINE_OF_SIGHT goes into the R-tree by its bounds, ROOM_ONLY onto the node of the triangle
     * under its location, GLOBAL into the global list, and ROOMS onto each listed room node. Any
     * other awareness value leaves it only in the main list.
     */
    public void addAttractor(AttractorSim attractor) {
        d_attractors.add(attractor);
        switch (attractor.awareness) {
            default: {
                break;
            }
            case LINE_OF_SIGHT: {
                d_attractorSearch.insert(attractor.getBounds(), attractor);
                break;
            }
            case ROOM_ONLY: {
                attractor.location.tri.node.addAttractor(attractor);
                break;
            }
            case GLOBAL: {
                d_globalAttractors.add(attractor);
                break;
            }
            case ROOMS: {
                attractor.rooms.forEach(node -> node.addAttractor(attractor));
                break;
            }
        }
    }

    public List<AttractorSim> getAllAttractors() {
        return Collections.unmodifiableList(d_attractors);
    }

    public List<AttractorSim> getGlobalAttractors() {
        return Collections.unmodifiableList(d_globalAttractors);
    }

    /**
     * Searches only the R-tree, so it can return LINE_OF_SIGHT attractors only.
     */
    public List<AttractorSim> findAttractors(ITest<AABox> test) {
        List<AttractorSim> attractors = new ArrayList<>();
        d_attractorSearch.find(test,
                (attr, containment) -> {
                    attractors.add((AttractorSim) attr);
                });
        return attractors;
    }

    /**
     * Returns the first instance registered that equals the argument, so equal susceptibility
     * functions share one object. For example, calling twice with two equal functions f1 then f2
     * returns f1 both times. This relies on the functions' equals and hashCode.
     */
    public Function<AttractorSim, Double> cacheAttractorSusceptibility(Function<AttractorSim, Double> suscp) {
        Function<AttractorSim, Double> existing = d_cachedAttractorSuscp.putIfAbsent(suscp, suscp);
        return existing == null ? suscp : existing;
    }

    /**
     * Returns nothing at once when the occupant's susceptibility is the zero constant. Otherwise
     * it joins the caller's filter with a positive-probability check and gathers candidates from
     * three places: global attractors, visible line-of-sight attractors at the occupant's
     * position, and the attractors of the occupant's current room.
     */
    public List<AttractorSim> findPotentialAttractors(Occupant occ, boolean idling, Predicate<AttractorSim> filter) {
        if (occ.getAttractorSusceptibility(idling).equals(Occupant.ZERO_SUSCP)) {
            return Collections.emptyList();
        }

        List<AttractorSim> attractors = new ArrayList<>();

        Predicate<AttractorSim> ffilter = Predicates.and(filter, attr -> attr.getProbabilityOfInfluence(occ, idling) > 0.0);

        // global attractors
        attractors.addAll(theUtil.filter(d_globalAttractors, ffilter));

        // any attractors we can see
        d_attractorSearch.find(new AABoxTest(new AABox(occ.loc, occ.loc), 1.0e-6d),
                (attr, containment) -> {
                    AttractorSim found = (AttractorSim) attr;

                    // The filter runs before the visibility check, so rejected attractors never
                    // reach the visibility test.
                    if (!ffilter.test(found)) {
                        return;
                    }

                    if (!found.isVisible(this, occ)) {
                        return;
                    }

                    attractors.add(found);
                });

        // any attractors in our current room
        if (occ.curNode != null) {
            occ.curNode.getAttractors()
                    .forEach(attr -> {
                        if (ffilter.test(attr)) {
                            attractors.add(attr);
                        }
                    });
        }

        return attractors;
    }

    /**
     * Sets the KbLink that will be used to retrieve output data from
     * FDS/Smokeview.
     *
     * @param dataLink	The KbLink that will be used to retrieve output data
     * from FDS/Smokeview.
     */
    public void setFdsOutputData(KbLink dataLink) {
        d_fdsOutputData = dataLink;
    }

    /**
     * Gets the KbLink that will be used to retrieve output data from
     * FDS/Smokeview.
     *
     * @return the KbLink that will be used to retrieve output data from
     * FDS/Smokeview.
     */
    public KbLink getFdsOutputData() {
        return d_fdsOutputData;
    }

    /**
     * Gets the environment data of the occupants.
     *
     * @return The occupant environment data.
     */
    public OccEnvData getOccEnvData() {
        return d_occEnvData;
    }

    public boolean getForceIdle() {
        return d_forceIdle;
    }

    public synchronized void setForceIdle(boolean flag) {
        d_forceIdle = flag;
    }

    public void clearPerTimeStepCaches() {
    }

    public MTListProcessorPool getThreadPool() {
        return d_threadPool;
    }

    /**
     * SFPE mode picks between a density-based and a specific-flow door rate from
     * door_flow_from_density. Steering mode returns UNLIMITED when specific_flowrate_max is
     * infinite and SPECIFIC_FLOW otherwise.
     */
    public IDoorFlowrate getDefaultFlowrate() {
        if (!d_param.reactive_steering) {
            if (d_param.door_flow_from_density) {
                return IDoorFlowrate.SFPE_FROM_DENSITY;
            }

            return IDoorFlowrate.SFPE_SPECIFIC_FLOW;
        }

        if (Double.isInfinite(d_param.specific_flowrate_max)) {
            return IDoorFlowrate.UNLIMITED;
        }

        return IDoorFlowrate.SPECIFIC_FLOW;
    }

    public NavigableMap<Double, EngineOp> getEvents() {
        return d_events;
    }

    /**
     * Simulation time is scaled by 1000, truncated and XORed into the seed, so the same seed and
     * time always give the same sequence. For example, rseed 7 at t = 2.5 s gives 7 ^ 2500 = 2499,
     * and t = 2.5004 s gives the same seed because 2500.4 truncates to 2500.
     */
    public long getTimeBasedRandomSeed(long rseed) {
        return rseed ^ ((long) (1000d * getCurrentSimTime()));
    }

    public Random getTimeBasedRandom(long rseed) {
        long seed = getTimeBasedRandomSeed(rseed);
        return new Random(seed);
    }

    /**
     * Mixes the occupant's own seed with the behaviour seed before adding the time part, so
     * different occupants running the same behaviour get different streams.
     */
    public Random getTimeBasedRandom(Occupant occ, long behaviorSeed) {
        return getTimeBasedRandom(occ.rseed ^ behaviorSeed);
    }

    /**
     * A first op at time t is stored as is. A second op at t replaces it with a MultiOp holding
     * both, and later ops at t are appended to that MultiOp's list in place. Keys are matched by
     * Double equality.
     */
    public void addEvent(Double t, EngineOp op) {
        EngineOp existing = d_events.get(t);
        if (existing != null) {
            if (existing instanceof EngineOp.MultiOp) {
                ((EngineOp.MultiOp) existing).ops.add(op);
            } else {
                op = new EngineOp.MultiOp(existing, op);
                d_events.put(t, op);
            }
        } else {
            d_events.put(t, op);
        }
    }

    public Estimate getPathEstimates() {
        return d_pathEstimates;
    }

    public synchronized void markMeshDirty() {
        markMeshDirty(true);
    }

    /**
     * Stamps the mesh as modified at the current simulation time and resets the door data of the
     * path estimates, using the KB-only token.
     */
    public synchronized void markMeshDirty(boolean clearEstimateCache) {
        getMesh().markModified(getCurrentSimTime());

        d_pathEstimates.resetDoors(I_AM_KB);
    }

    public void setPathEstimates(Estimate est) {
        d_pathEstimates = est;
    }

    public OccStats getOccStats() {
        return d_occStats;
    }

    public boolean isDebugging() {
        return !d_dbgProps.isNull();
    }

    public IProps getProps() {
        return d_dbgProps;
    }

    public IOccDbgProps getDbgProps(OccAgent agent) {
        return d_dbgProps.getProps(agent.getOcc());
    }

    public IOccDbgProps getDbgProps(Occupant occ) {
        return d_dbgProps.getProps(occ);
    }

    /**
     * Occupant debug maps change only when debugging switches between on and off: each occupant
     * gets a fresh synchronized map when it turns on, or null when it turns off. Swapping one
     * non-null props object for another leaves existing maps untouched.
     */
    public void setProps(IProps props) {
        if (d_dbgProps.isNull() != props.isNull()) {
            for (Occupant occ : getOccs()) {
                synchronized (occ) {
                    occ.dbgProps = props.isNull() ? null : Collections.synchronizedMap(new HashMap<>());
                }
            }
        }

        d_dbgProps = props;
    }

    public Param getParams() {
        return d_param;
    }

    public void setMesh(Mesh mesh) {
        // The assertion runs only when assertions are enabled.
        assert (mesh != null);
        d_geomMesh = mesh;
    }

    public Mesh getMesh() {
        return d_geomMesh;
    }

    public Vector3d getGravityAccel() {
        return d_gravityAccel;
    }

    /**
     * Rebuilds the spatial index from the active agents at the current time and returns it for
     * queries.
     */
    public OccLocator updateOccFinder(double dt) {
        d_occFinder.update(getActiveAgents(), getCurrentSimTime(), dt);
        return d_occFinder;
    }

    public OccLocator getOccFinder() {
        return d_occFinder;
    }

    public Collection<OccAgent> getActiveAgents() {
        return theUtil.filter(d_agents, agent -> !agent.isDone());
    }

    public Collection<OccAgent> getActiveAgents(Predicate<OccAgent> filter) {
        return theUtil.filter(d_agents,
                Predicates.and(agent -> !agent.isDone(), filter));
    }

    public Collection<OccAgent> getFinishedAgents() {
        return theUtil.filter(d_agents, agent -> agent.isDone());
    }

    /**
     * Collects matches into a new list, applying the caller's filter through CollResult.
     */
    public List<OccAgent> findOccs(
            ITest<AABox> test,
            Predicate<OccAgent> filter,
            boolean includePassive) {
        List<OccAgent> result = new ArrayList<>();
        findOccs(test, includePassive, new CollResult<>(result, OccAgent.class, filter));
        return result;
    }

    public void findOccs(
            ITest<AABox> test,
            boolean includePassive,
            IResult<OccAgent> result) {
        // When passive occupants are excluded, the result is wrapped so that they are dropped
        // before reaching the caller's result.
        if (!includePassive) {
            final IResult<OccAgent> baseResult = result;
            result = (agent, containment) -> {
                if (!agent.getOcc().isPassive) {
                    baseResult.mark((OccAgent) agent, (Containment) containment);
                }
            };
        }

        // With no built index this falls back to testing every active agent's bounding box; that
        // path checks boxes only, not exact body shapes.
        if (!d_occFinder.isEmpty()) {
            // we have a prebuilt occ finder
            d_occFinder.find(test, result);
        } else {
            // we don't have a prebuilt occ finder, so search all occs
            for (OccAgent occ : getActiveAgents()) {
                AABox bb = occ.getOcc().getBoundingBox(true);
                Containment contain = test.test(bb);
                if (contain.positive) {
                    result.mark(occ, contain);
                }
            }
        }
    }

    /**
     * The consumer throws CancellationException on the first overlap, which stops the search
     * early; the catch below swallows it and the flag records the hit.
     */
    public boolean occOverlapsOthers(Occupant occ, Point3d loc, double epsilon) {
        boolean result[] = { false };
        try {
            getOverlappingOccs(occ, loc,
                    otherOcc -> {
                        result[0] = true;
                        throw new CancellationException();
                    });
        } catch (CancellationException e) {
            // nothing goes here
        }

        return result[0];
    }

    /**
     * Refreshes the spatial index first, using the current dt, so the query sees current
     * positions.
     */
    public void getOverlappingOccs(Occupant occ, Point3d loc, Consumer<? super OccAgent> overlappingOccs) {
        updateOccFinder(getDt());
        if (!d_occFinder.isEmpty()) {
            d_occFinder.getOverlappingOccs(
                    occ, loc, overlappingOccs);
        } else {
            // no occ finder available, so test all active agents directly
            AABox oabb = occ.getBoundingBox(loc, true);
            for (OccAgent otherOcc : getActiveAgents()) {
                // Fallback filter: skip the occupant itself, then use a cheap bounding-box test,
                // then an exact shape overlap test.
                if (occ != otherOcc.getOcc()
                        && oabb.intersects(otherOcc.getOcc().getBoundingBox(true))
                        && Inter.shapesOverlap(occ.bodyShape, otherOcc.getOcc().bodyShape)) {
                    overlappingOccs.accept(otherOcc);
                }
            }
        }
    }

    public ElevatorModel getElevatorModel() {
        return d_elevatorModel;
    }

    public double getCurrentSimTime() {
        return d_simTime;
    }

    /**
     * The cached maximum speed is invalidated only when the time actually changes, so setting the
     * same time again keeps the cache.
     */
    public void setCurrentSimTime(double time) {
        if (d_simTime != time) {
            d_simTime = time;
            d_maxInUseVel = Double.NaN;
        }
    }

    public double getDt() {
        return d_dt;
    }

    public void setDt(double dt) {
        d_dt = dt;
    }

    /**
     * Computes the largest speed among agents that are not done, comparing squared lengths and
     * taking one square root at the end; the result is 0 when no agent is active. For example,
     * velocities (3,4,0) and (1,0,0) give 25 against 1, so the result is 5.
     */
    private synchronized void updateMaxInUseVel() {
        if (!Double.isNaN(d_maxInUseVel)) {
            return;
        }

        double maxsq = 0.0;
        for (OccAgent agent : d_agents) {
            if (!agent.isDone()) {
                double velsq = agent.getVel().lengthSquared();
                if (velsq > maxsq) {
                    maxsq = velsq;
                }
            }
        }

        d_maxInUseVel = Math.sqrt(maxsq);
    }

    public double getMaxInUseVel() {
        updateMaxInUseVel();
        return d_maxInUseVel;
    }

    private void markShrinkSourcesDirty(Collection<WingedEdge> edges) {
        synchronized (d_dirtyShrinkEdges) {
            d_dirtyShrinkEdges.addAll(edges);
        }
    }

    /**
     * The impeding-triangle cache is always cleared. Only when blocking changed are the winged
     * edges of each triangle's edge uses queued for reshrinking; an edge shared by two triangles
     * is stored once because the set compares by identity.
     */
    public void markTriSpeedModifierDirty(Collection<Tri> tris, boolean blockingChanged) {
        d_hasSpeedLimitedTris.clear();

        if (blockingChanged) {
            markShrinkSourcesDirty(theUtil.map(theUtil.flatMap(tris,
                    tri -> Arrays.asList(tri.eu)), eu -> eu.wedge));
        }
    }

    /**
     * Computed lazily on first call after clearing, under the cache's own lock so concurrent
     * callers scan the mesh only once.
     */
    public boolean hasImpedingTris() {
        synchronized (d_hasSpeedLimitedTris) {
            return d_hasSpeedLimitedTris.get(() -> Stream.of(d_geomMesh.getTris()).anyMatch(tri -> tri.isImpeding()));
        }
    }

    public void trimMeshes(double maxDist) {
        trimMeshes(maxDist, new ArrayList<>());
    }

    /**
     * Returns early only when there are no agents, no sources and no caller radii; past that point
     * allRadii must hold at least one value, because its first element seeds the kept list. The
     * caller's list is extended and left sorted in descending order.
     */
    public void trimMeshes(double maxDist, List<Double> allRadii) {
        if (d_agents.isEmpty() && d_occSources.isEmpty() && allRadii.isEmpty()) {
            return;
        }

        // Skips a radius only when it equals the last one appended, so only consecutive duplicates
        // are dropped; sorting and thinning below handle the rest.
        final DoubleConsumer addRadius = (double r) -> {
            if (allRadii.isEmpty() || allRadii.get(allRadii.size() - 1) != r) {
                allRadii.add(r);
            }
        };

        for (final OccAgent agent : d_agents) {
            agent.getAllPossibleRadii(false, addRadius);
            agent.getAllPossibleRadii(true, addRadius);
        }

        for (final OccSource occSource : d_occSources) {
            allRadii.addAll(occSource.getAllGeomAndOccRadii());
        }

        // remove redundancies and unused intermediate values
        Collections.sort(allRadii);
        Collections.reverse(allRadii);

        List<Double> trimRadii = new ArrayList<>();

        double curr = allRadii.get(0);
        trimRadii.add(curr);

        // Keeps the largest radius, then each radius that is more than maxDist below the last one
        // kept. For example, with radii 0.3, 0.25, 0.22 and 0.1 and maxDist 0.05, 0.25 is dropped
        // because the gap is exactly 0.05, giving 0.3, 0.22 and 0.1.
        for (double next : allRadii) {
            if (curr - next > maxDist) {
                trimRadii.add(next);
                curr = next;
            }
        }

        LOGGER.log(Level.FINER, "Trimming meshes using " + trimRadii.size() + " radii...");
        LOGGER.log(Level.FINER, Arrays.toString(trimRadii.toArray()));

        getMesh().shrinkInternalEdgesFromBoundary(trimRadii);

        LOGGER.log(Level.FINER, "Done trimming meshes");
    }

    /**
     * Checks that each door node is in d_doorNodes and its queue is in d_doors, and that each
     * stair node is in d_stairNodes. It does not check the reverse direction. With assertions
     * enabled a failure throws; otherwise it returns false.
     */
    public boolean isValid() {
        for (final ANode n : d_nodes) {
            if (n.isDoor() && !d_doorNodes.contains(n)) {
                assert (false);
                return false;
            } else if (n.isDoor() && !d_doors.contains(n.doorQueue)) {
                assert (false);
                return false;
            }

            boolean isStair = (n.stairData != null);
            if ((isStair && !d_stairNodes.contains(n))) {
                assert (false);
                return false;
            }
        }
        return true;
    }

    /**
     * Nodes with a negative animation id are left out; if two nodes share an id, the later one in
     * d_nodes wins.
     */
    protected Map<Integer, ANode> getAnimNodes() {
        if (d_animatedNodesCache == null) {
            d_animatedNodesCache = new HashMap<Integer, ANode>();
            for (final ANode node : d_nodes) {
                if (node.getAnimationId() >= 0) {
                    d_animatedNodesCache.put(node.getAnimationId(), node);
                }
            }
        }
        return d_animatedNodesCache;
    }

    public ANode getAnimatedNode(int animId) {
        return getAnimNodes().get(animId);
    }

    public void addNode(ANode n) {
        d_nodes.add(n);
    }

    /**
     * The node must already be added and be a door; the queue and the node are appended together
     * so d_doors and d_doorNodes stay index-aligned.
     */
    public void registerDoor(ANode n) {
        assert (d_nodes.contains(n));
        assert (n.isDoor());
        d_doors.add(n.doorQueue);
        d_doorNodes.add(n);
    }

    public void registerStair(ANode n) {
        assert (d_nodes.contains(n));
        assert (n.stairData != null);
        d_stairNodes.add(n);
    }

    public List<ANode> getNodes() {
        return d_nodes;
    }

    public List<ANode> getDoorNodes() {
        return d_doorNodes;
    }

    public List<ANode> getStairNodes() {
        return d_stairNodes;
    }

    /**
     * Also marks the occupant's id as used, so later id generation skips it.
     */
    public void addOcc(Occupant o) {
        d_occs.add(o);
        registerOccId(o.id);
    }

    /**
     * Returns null when the adder cannot place the occupant, or when testOcc rejects it after the
     * profile is applied. The profile is applied with its name property excluded, so the explicit
     * name is kept. adder.finish runs only for occupants that pass.
     */
    public Occupant createOcc(
            OccProfileSim profile,
            BehaviorSim behavior,
            long seed,
            Point3d loc,
            Random rnd,
            String name,
            Predicate<Occupant> testOcc) {
        OccAdder adder = new OccAdder(getMesh());
        Occupant occ = adder.add(
                name,
                seed,
                seed,
                profile,
                behavior,
                loc, this);
        if (occ == null) {
            return null;
        }

        profile.applyToOcc(occ, rnd, seed, Filters.reject(OccProfileSim.PROP_NAME), this);
        if (!testOcc.test(occ)) {
            return null;
        }

        adder.finish(this);
        return occ;
    }

    /**
     * Order matters here. Agents are created first because the area and triangle-flag steps read
     * them, and the occupant-source random needs the mesh. After that come the node areas,
     * triangle flags, blockages, the optional Smokeview link, environment data and elevators.
     * Queuing doors and room tags follow, and each triangle's speed modifier is updated last, once
     * blockages are attached.
     */
    public void init() {
        createAgents();
        createCamAgents();
        initOccSourcesRandom();
        initMinOccArea();
        updateNodeArea(d_param.density_max);
        initTriFlags();
        initTriBlockages();

        if (getParams().smvDataEnable) {
            // createSmvDataLink returns null on failure, so the FDS link stays null in that case.
            KbLink fdsData = createSmvDataLink(getParams().smvDataFilePath);
            setFdsOutputData(fdsData);
        }
        d_occEnvData.init(this);

        d_elevatorModel.init();

        // In SFPE mode every door queues. In steering mode a door queues only if it is queueable
        // in at least one direction.
        if (!d_param.reactive_steering) {
            d_queuingDoors.addAll(d_doorNodes);
        } else {
            for (ANode door : d_doorNodes) {
                if (door.doorQueue.isQueueable(this, DoorDir.POSITIVE)
                        || door.doorQueue.isQueueable(this, DoorDir.NEGATIVE)) {
                    d_queuingDoors.add(door);
                }
            }
        }

        for (ANode node : d_nodes) {
            d_roomTags.addAll(node.getTags());
        }

        for (Tri tri : d_geomMesh.getTris()) {
            tri.updateSpeedModifier(this);
        }
    }

    /**
     * Groups blockages by the triangle indices they cover, then gives each affected triangle its
     * list. Triangles whose blockage sets compare equal share one list instance, and a single
     * blockage uses a singleton list. For example, triangles 4 and 9, both covered by blockages A
     * and B, receive the same list. Triangles with no blockage are not touched.
     */
    private void initTriBlockages() {
        Map<Tri, Set<Blockage>> triBlockages = new LinkedIdentityHashMap<>();

        Tri[] allTris = d_geomMesh.getTris();
        for (Blockage blkg : d_blockages) {
            for (int triId : blkg.tris) {
                triBlockages.computeIfAbsent(allTris[triId], t -> new LinkedIdentityHashSet<>())
                        .add(blkg);
            }
        }

        Map<Set<Blockage>, List<Blockage>> blkgSetCache = new HashMap<>();
        for (Map.Entry<Tri, Set<Blockage>> entry : triBlockages.entrySet()) {
            List<Blockage> blkgs = blkgSetCache.computeIfAbsent(entry.getValue(),
                    s -> s.size() == 1 ? Collections.singletonList(s.iterator().next())
                    : new ArrayList<>(s));
            entry.getKey().setBlockages(blkgs);
        }
    }

    private void initTriFlags() {
        // The search distance is the largest, over agents and sources, of the maximum radius plus
        // the maximum speed times dt, with dt = 1 in realtime mode and dt_init otherwise. For
        // example, radius 0.25 and speed 1.5 with dt 0.025 give 0.2875. It is handed to the mesh
        // as a supplier, so the mesh decides when to evaluate it.
        DoubleSupplier getMaxBadTriSearchDist = () -> {
            double maxBadTriSearchDist = 0.0;

            double dt = getParams().realtime ? 1.0 : getParams().dt_init;

            for (OccAgent agent : getAgents()) {
                double dist = agent.getRadiusRangeEver(true)[1];

                dist += agent.getMaxVelRangeEver()[1] * dt;

                if (dist > maxBadTriSearchDist) {
                    maxBadTriSearchDist = dist;
                }
            }

            for (OccSource os : getOccSources()) {
                double dist = os.getMaxGeomRadius();

                double maxVel = os.getMaxVel();

                dist += maxVel * dt; // a rough estimate

                if (dist > maxBadTriSearchDist) {
                    maxBadTriSearchDist = dist;
                }
            }

            return maxBadTriSearchDist;
        };
        d_geomMesh.initTriFlags(getMaxBadTriSearchDist);
    }

    /**
     * Seeds only once, so a generator already restored by deserialization is kept. The seed is the
     * occupant count plus the triangle count; for example, 100 occupants and 5000 triangles give
     * 5100, so the same model always yields the same stream.
     */
    private void initOccSourcesRandom() {
        if (d_occSourceRandom != null) {
            return;
        }

        long seed = d_occs.size() + d_geomMesh.getTris().length;
        d_occSourceRandom = new Random(seed);
    }

    /**
     * Shapes with zero projected area are skipped; the result is positive infinity if none
     * qualify.
     */
    private void initMinOccArea() {
        double minArea = Double.POSITIVE_INFINITY;
        for (OccAgent agent : getAgents()) {
            IAgentBodyShape shape = agent.getOcc().bodyShape;

            double area = shape.getProjectedArea();
            if (area > 0d) {
                minArea = Math.min(minArea, area);
            }
        }

        for (OccSource os : getOccSources()) {
            for (OccProfileSim profile : os.getProfiles()) {
                OccProfileSim.IShapeGen shape = profile.getProperty(OccProfileSim.PROP_SHAPE);

                double area = shape.getProjectedArea(true, false);
                if (area > 0d) {
                    minArea = Math.min(minArea, area);
                }
            }
        }

        d_minOccArea = minArea;
    }

    /**
     * Registers one sensor per data quantity, labelled "name (unit)". Any exception while opening
     * or reading the file is logged and null is returned.
     */
    private KbLink createSmvDataLink(String smvFn) {
        try {
            File smvFile = new File(smvFn);
            DataFinder smvDataFinder = new DataFinderSmvPlot3d(smvFile);
            DataInquisitor inquisitor = new DataInquisitor(smvDataFinder);

            KbLink smvLink = new KbLink(inquisitor);

            DataFinder.Quantity[] quantities = inquisitor.getQuantities();
            for (DataFinder.Quantity q : quantities) {
                smvLink.addSensor(new KbLink.SensorInfo(q, String.format("%s (%s)", q.friendlyName, q.unit)));
            }

            return smvLink;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }

        return null;
    }

    /**
     * A node's area is the sum of its triangle areas. In SFPE mode stairs lose a boundary strip:
     * for example, 20 m² with 30 m of boundary edges and a 0.15 layer leaves 15.5. Only SFPE mode
     * sets the maximum density, while both modes recompute the maximum occupant count.
     */
    private void updateNodeArea(double dmax) {
        for (ANode n : getNodes()) {
            double area = getArea(n.getMesh());
            if (!d_param.reactive_steering && n.stairData != null) {
                area -= getBoundaryLayerArea(n.getMesh(), d_param.boundary_layer);
            }
            n.setArea(area);
            if (!d_param.reactive_steering) {
                n.setMaxOccDensity(dmax, false);
            }
            n.updateMaxOccCount(false);
        }
    }

    private double getArea(List<Tri> mts) {
        double area = 0.0;
        for (Tri mt : mts) {
            area += mt.getArea();
        }
        return area;
    }

    /**
     * Adds up the length of every boundary edge met through the triangles' edge uses and
     * multiplies it by the layer width, giving the strip area.
     */
    private double getBoundaryLayerArea(List<Tri> mts, double boundaryLayer) {
        double lengthBoundaryEdges = 0.0;
        for (Tri mt : mts) {
            for (WingedEdgeUse wu : mt.eu) {
                if (wu.wedge.isBoundary()) {
                    Point3d a = wu.wedge.base.n1.p;
                    Point3d b = wu.wedge.base.n2.p;
                    lengthBoundaryEdges += a.distance(b);
                }
            }
        }

        return lengthBoundaryEdges * boundaryLayer;
    }

    public void addMetaData(Object meta) {
        d_meta.add(meta);
    }

    public List<Object> getMetaData() {
        return d_meta;
    }

    public double getMinOccArea() {
        return d_minOccArea;
    }

    public boolean hasQueueingDoors() {
        return !d_queuingDoors.isEmpty();
    }

    public Set<ANode> getQueuingDoors() {
        return d_queuingDoors;
    }

    public boolean isQueueingDoor(ANode door) {
        return d_queuingDoors.contains(door);
    }

    protected void createAgents() {
        for (Occupant o : d_occs) {
            createAgent(o, false);
        }
    }

    /**
     * Gives the occupant a debug map when debugging is on, then records the agent in both the
     * current list and the all-time map. The spatial index is updated only when collisions are
     * handled. An agent with an id already in the all-time map replaces that entry there.
     */
    public OccAgent createAgent(Occupant o, boolean live) {
        if (!getProps().isNull()) {
            o.dbgProps = Collections.synchronizedMap(new HashMap<>());
        }

        OccAgent agent = new OccAgent(this, d_param, o);
        d_agents.add(agent);
        d_allAgentsEver.put(agent.getId(), agent);

        if (d_param.handle_collisions) {
            d_occFinder.update(agent, d_dt);
        }

        return agent;
    }

    public List<OccAgent> getAgents() {
        return d_agents;
    }

    public Collection<OccAgent> getAllAgentsEver() {
        return d_allAgentsEver.values();
    }

    public OccAgent getAgent(int id) {
        return d_allAgentsEver.get(id);
    }

    public OccAgent getAgent(Occupant occ) {
        return d_allAgentsEver.get(occ.id);
    }

    /**
     * Iterates backwards so that removing an element does not shift indices not yet visited;
     * removed agents remain in the all-time map.
     */
    public void pruneFinishedAgents() {
        for (int m = d_agents.size() - 1; m >= 0; m--) {
            OccAgent oa = d_agents.get(m);
            if (oa.isDone()) {
                d_agents.remove(m);
            }
        }
    }

    /**
     * Unlike pruning, this removes the agents from both the current list and the all-time map, so
     * they disappear from completion reports and id lookups too.
     */
    public void invalidateAgents(Collection<OccAgent> agents) {
        d_agents.removeAll(agents);
        d_allAgentsEver.keySet().removeAll(theUtil.map(agents, a -> a.getId()));
    }

    /**
     * Throws IllegalArgumentException when the point is off the mesh. Otherwise it creates an
     * occupant driven only by ControlledOccGoal, with seeds 0, a cylinder body of the given radius
     * and constant speed functions of 1. The occupant ignores one-way doors and walks on moving
     * terrain. It is registered through addOcc, so its id is marked used, and its agent is
     * initialized at once.
     */
    public OccAgent addControlledAgent(
            String name,
            String modelid,
            Point3d addPt,
            double radius,
            double maxVel,
            Vector3d orientation) {
        Tri t = getMesh().getTri(addPt);
        if (t == null) {
            String msg
                    = String.format("The point (%.2f, %.2f, %.2f) does not lie on the simulation mesh.",
                            addPt.x, addPt.y, addPt.z);
            throw new IllegalArgumentException(msg);
        }

        int id = getNextOccId();

        List<IGoal> goals = new ArrayList<>();
        goals.add(ControlledOccGoal.INSTANCE);
        BehaviorSim behavior = new BehaviorSim("controlled", null, goals);

        Occupant occ = new Occupant(
                id,
                name,
                0L,
                0L,
                s_controlledProfile,
                behavior,
                t,
                addPt,
                getCurrentSimTime());

        occ.avatar = modelid;

        // The height is read from the occupant's initial body shape before that shape is replaced.
        occ.bodyShape
                = new CylinderShape(addPt, radius, radius, occ.bodyShape.getHeight(), orientation, id);
        occ.maxVel = (float) maxVel;
        occ.accelFactor = 2.0f;
        // A constant 1.0 makes the fundamental, stair and ramp speed functions leave speeds
        // unchanged.
        IFunction1d fone = new ConstFunction1d(1.0);
        SlopeSpeed sone = new SlopeSpeed(fone, fone, fone, fone);
        occ.fundamental = fone;
        occ.stairSpeed = sone;
        occ.rampSpeed = sone;
        occ.obeyOnewayDoors = false;
        occ.movingTerrainPref = EscalatorPreference.WALK;
        occ.orient = orientation;
        occ.compRestrictions = new OccProfileSim.CompRestrictions();

        addOcc(occ);

        OccAgent agent = createAgent(occ, false);
        agent.init(this, getParams());
        return agent;
    }

    /**
     * Returns the lowest unused id at or above the occupant count without reserving it; two calls
     * with no registration between them return the same id. For example, with three occupants and
     * ids 0 to 4 used, the result is 5.
     */
    public int getNextOccId() {
        return d_occIds.nextClearBit(d_occs.size());
    }

    public int generateOccId() {
        int id = getNextOccId();
        registerOccId(id);
        return id;
    }

    public void registerOccId(int id) {
        d_occIds.set(id);
    }

    public List<Occupant> getOccs() {
        return Collections.unmodifiableList(d_occs);
    }

    public List<Blockage> getBlockages() {
        return d_blockages;
    }

    public Set<String> getBlockageNames() {
        return getBlockageMap().keySet();
    }

    public List<Blockage> getBlockages(String name) {
        List<Blockage> blockages = getBlockageMap().get(name);
        return blockages == null ? Collections.emptyList() : blockages;
    }

    /**
     * Groups blockages by name in order of first appearance; several blockages can share a name.
     */
    protected Map<String, List<Blockage>> getBlockageMap() {
        if (d_blockageNameCache == null) {
            d_blockageNameCache = new LinkedHashMap<String, List<Blockage>>();
            for (Blockage blkg : d_blockages) {
                List<Blockage> blockages = d_blockageNameCache.get(blkg.name);
                if (blockages == null) {
                    blockages = new ArrayList<Blockage>();
                    d_blockageNameCache.put(blkg.name, blockages);
                }
                blockages.add(blkg);
            }
        }
        return d_blockageNameCache;
    }

    public void addBlockage(Blockage blkg) {
        d_blockages.add(blkg);
        d_blockageNameCache = null;
    }

    public List<QBaseQueue> getBaseQueues() {
        return d_baseQueues;
    }

    public int getBaseQueueSize() {
        return d_baseQueues.size();
    }

    public void addBaseQueue(QBaseQueue bq) {
        d_baseQueues.add(bq);
    }

    public List<QMetaQueue> getMetaQueues() {
        return d_metaQueues;
    }

    public void addMetaQueue(QMetaQueue mq) {
        d_metaQueues.add(mq);
    }

    /**
     * Queues update in the order they were added.
     */
    public void updateBaseQueues(double dt) {
        for (QBaseQueue su : d_baseQueues) {
            su.update(this, dt);
        }
    }

    /**
     * Sorting by edge id makes the reshrink order independent of the order in which edges were
     * marked; the set is cleared afterwards.
     */
    public void updateTrimmedMeshes() {
        if (d_dirtyShrinkEdges.isEmpty()) {
            return;
        }

        List<WingedEdge> edges = new ArrayList<>(d_dirtyShrinkEdges);
        Collections.sort(edges, (e1, e2) -> Integer.compare(e1.id, e2.id));

        d_geomMesh.reshrinkEdgesFromBoundary(this, edges);
        d_dirtyShrinkEdges.clear();
    }

    public List<Camera> getCameras() {
        return d_cameras;
    }

    public void addCamera(Camera c) {
        d_cameras.add(c);
    }

    protected void createCamAgents() {
        for (Camera c : d_cameras) {
            createCamAgent(c);
        }
    }

    public CameraAgent createCamAgent(Camera o) {
        CameraAgent agent = new CameraAgent(o);
        d_camAgents.add(agent);
        return agent;
    }

    public List<CameraAgent> getCameraAgents() {
        return d_camAgents;
    }

    public List<Region> getDensityRegions() {
        return d_densityRegions;
    }

    public void addDensityRegion(Region r) {
        d_densityRegions.add(r);
    }

    /**
     * Lowest id whose bit is clear, not reserved until addAppearanceMod sets it; for example, with
     * ids 0, 1 and 3 set, it returns 2.
     */
    public int getNextAppearanceModId() {
        return d_appModIds.nextClearBit(0);
    }

    public void addAppearanceMod(AppearanceMod appMod) {
        d_appearanceMods.add(appMod);
        d_appModIds.set(appMod.id);
    }

    public void removeAppearanceMod(AppearanceMod appMod) {
        d_appearanceMods.remove(appMod);
    }

    public List<AppearanceMod> getAppearanceMods() {
        return d_appearanceMods;
    }

    public int getNextObscurationId() {
        return d_obscurationIds.nextClearBit(0);
    }

    public void addObscuration(Obscuration obsc) {
        d_obscurations.add(obsc);
        d_obscurationIds.set(obsc.id);
        if (d_obscurationIdCache != null) {
            d_obscurationIdCache.put(obsc.id, obsc);
        }
    }

    public void removeObscuration(Obscuration obsc) {
        d_obscurations.remove(obsc);
        if (d_obscurationIdCache != null) {
            d_obscurationIdCache.remove(obsc.id);
        }
    }

    public List<Obscuration> getObscurations() {
        return d_obscurations;
    }

    /**
     * Builds the id map from the list on first use; later adds and removes keep it current.
     */
    public Obscuration getObscuration(int id) {
        if (d_obscurationIdCache == null) {
            d_obscurationIdCache = new HashMap<Integer, Obscuration>();
            for (Obscuration obsc : d_obscurations) {
                d_obscurationIdCache.put(obsc.id, obsc);
            }
        }

        return d_obscurationIdCache.get(id);
    }

    /**
     * Each pass updates every still-incomplete door once, in an order shuffled by the seeded
     * Q_SHUFFLER so runs repeat. Doors that report incomplete are retried in the next pass, and
     * the loop ends only when every door reports complete.
     */
    public void updateDoors(double dt) {
        if (d_queuingDoors.isEmpty()) {
            return;
        }

        // repeat in random order until every door reports its queue update complete
        List<ANode> incompleteDoors, dqs = new ArrayList<>(d_queuingDoors);
        while (!dqs.isEmpty()) {
            Collections.shuffle(dqs, Q_SHUFFLER);

            incompleteDoors = new ArrayList<>();
            for (ANode dq : dqs) {
                boolean complete = dq.doorQueue.updateQueue(this, dt);
                if (!complete) {
                    incompleteDoors.add(dq);
                }
            }

            dqs = incompleteDoors;
        }
    }

    public CycleBreaker getCycleBreaker() {
        return d_cycleBreaker;
    }

    /**
     * Uses reflection to list every field declared in this class, static ones included, one
     * "name=value" line each; line order follows HashMap iteration and is unspecified.
     */
    @Override
    public String toString() {
        Map<String, Object> fieldMap = new HashMap<String, Object>();
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field f : fields) {
            String name = f.getName();
            f.setAccessible(true);
            try {
                Object obj = f.get(this);
                fieldMap.put(name, obj);
            } catch (IllegalArgumentException e) {
                LOGGER.log(Level.SEVERE, e.toString(), e);
            } catch (IllegalAccessException e) {
                LOGGER.log(Level.SEVERE, e.toString(), e);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : fieldMap.entrySet()) {
            sb.append(entry.toString());
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Copies the collection, so later changes to the caller's collection do not affect the KB.
     */
    public void setAssistedEvacTeams(Collection<AssistedEvacTeam> assistedEvacuationData) {
        d_assistedEvacuationData = new ArrayList<AssistedEvacTeam>(assistedEvacuationData);
    }

    public List<AssistedEvacTeam> getAssistedEvacTeams() {
        return d_assistedEvacuationData;
    }

    /**
     * The list is created on the first call, so getOccupantGroups returns null until then.
     */
    public void addOccupantGroups(Collection<OccGroup> occGroups) {
        if (d_occupantGroups == null) {
            d_occupantGroups = new ArrayList<OccGroup>();
        }
        d_occupantGroups.addAll(occGroups);
    }

    public List<OccGroup> getOccupantGroups() {
        return d_occupantGroups;
    }

    /**
     * Copies the collection; getOccupantGroupTypes returns null until this is called.
     */
    public void setOccupantGroupTypes(Collection<OccGroupType> occGroupTypes) {
        d_occupantGroupTypes = new ArrayList<OccGroupType>(occGroupTypes);
    }

    public List<OccGroupType> getOccupantGroupTypes() {
        return d_occupantGroupTypes;
    }

    public void addOccSource(OccSource occSource) {
        d_occSources.add(occSource);
    }

    public List<OccSource> getOccSources() {
        return d_occSources;
    }

    public Collection<OccSource> getActiveOccSources() {
        return theUtil.filter(d_occSources, os -> !os.isFinished(d_simTime));
    }

    public Random getOccSourceRGen() {
        return d_occSourceRandom;
    }

    /**
     * @return a list of occupants that are too close to each other or don't fit
     * within geometry
     */
    public List<Occupant> getInvalidOccs(List<Occupant> occs, boolean checkBoundaries, boolean checkOccsOverlap) {
        List<Occupant> invalidOccs = new ArrayList<Occupant>();
        Iterator<Occupant> occIt = occs.iterator();
        while (occIt.hasNext()) {
            Occupant occ = occIt.next();
            if (!isOccValid(occ, checkBoundaries, checkOccsOverlap)) {
                invalidOccs.add(occ);
            }
        }

        return invalidOccs;
    }

    /**
     * The first overlap found sets the result to false and throws CancellationException, which
     * stops the search; the catch below swallows it.
     */
    public boolean isOccValid(Occupant occ, boolean checkBoundaries, boolean checkOccsOverlap) {
        boolean result[] = { true };
        try {
            testOccLocation(occ, checkBoundaries, checkOccsOverlap,
                    (Object obj) -> {
                        result[0] = false;
                        throw new CancellationException();
                    });
        } catch (CancellationException e) {
            // do nothing
        }

        return result[0];
    }

    /**
     * Boundaries are checked before other occupants. The consumer receives WingedEdge objects for
     * boundaries and OccAgent objects for occupants.
     */
    public void testOccLocation(
            Occupant occ,
            boolean checkBoundaries,
            boolean checkOccsOverlap,
            Consumer<Object> overlappingObjs) {
        if (checkBoundaries) {
            getOverlappingBoundaries(occ,
                    OccAgent.getGeomCollisionShape(occ, this, occ.loc, false, true),
                    0d,
                    overlappingObjs);
        }

        if (checkOccsOverlap) {
            getOverlappingOccs(occ, new Point3d(occ.loc), overlappingObjs);
        }
    }

    public boolean clipsBoundary(Occupant occ) {
        return clipsBoundary(occ, OccAgent.getGeomCollisionShape(occ, this, occ.loc, false, true));
    }

    public boolean clipsBoundary(Occupant occ, IAgentBodyShape shape) {
        return clipsBoundary(occ, shape, 0.0);
    }

    /**
     * The consumer stops the search on the first boundary found, the same way isOccValid does.
     */
    public boolean clipsBoundary(Occupant occ, IAgentBodyShape shape, double tol) {
        boolean[] result = new boolean[]{ false };
        try {
            getOverlappingBoundaries(occ, shape, tol, (Object boundary) -> {
                result[0] = true;
                throw new CancellationException();
            });
        } catch (CancellationException e) {
            // do nothing
        }

        return result[0];
    }

    /**
     * Candidate boundary edges come from the mesh within the shape's enclosing radius. Cylinders
     * report an edge when its squared distance is below the squared radius, with a tolerance of
     * 1e-12 when tol is 0. Polygons report edges whose segment intersects the polygon outline.
     * Other shapes report nothing. For example, radius 0.3 gives rsq 0.09, so an edge at distSq
     * 0.0899 is reported.
     */
    public void getOverlappingBoundaries(
            Occupant occ,
            IAgentBodyShape shape,
            double tol,
            Consumer<? super WingedEdge> overlappingBoundaries) {
        double radius = shape.getEnclosingRadius();
        List<Mesh.EdgeDist> edges = getMesh().getCloseBoundaries(
                occ.tri,
                occ.loc,
                occ.curNode,
                radius,
                Filters.acceptAll(PathChange.class));

        if (shape instanceof CylinderShape) {
            double rsq = radius * radius;

            for (Mesh.EdgeDist ed : edges) {
                if (theUtil.lt(ed.distSq, rsq, tol == 0d ? 1.0e-12d : tol)) {
                    overlappingBoundaries.accept(ed.edge);
                }
            }
        }

        if (shape instanceof PolygonShape) {
            Point3d[] bodyPoints = ((PolygonShape) shape).getPoints();
            for (Mesh.EdgeDist ed : edges) {
                if (Inter.isectLineSegPoly(ed.edge.p1(), ed.edge.p2(), bodyPoints, tol)) {
                    overlappingBoundaries.accept(ed.edge);
                }
            }
        }
    }

    /**
     * Returns true when there are no sources or every source is finished at the current time.
     */
    public boolean checkOccSourcesFinished() {
        for (OccSource occSource : d_occSources) {
            if (!occSource.isFinished(getCurrentSimTime())) {
                return false;
            }
        }

        return true;
    }

    public Map<SlopeSpeed, SlopeSpeed> getSlopeSpeedMap() {
        return d_slopeSpeedMap;
    }

    /**
     * Created lazily under the lock, with a fixed size from Engine.getNumProcThreads, so every
     * caller shares one pool.
     */
    public synchronized ExecutorService getGroupExecutorWorker() {
        if (d_movementGroupExecutor == null) {
            d_movementGroupExecutor = Executors.newFixedThreadPool(Engine.getNumProcThreads());
        }

        return d_movementGroupExecutor;
    }

    public void addScript(String script) {
        d_scripts.add(script);
    }

    public List<String> getScripts() {
        return Collections.unmodifiableList(d_scripts);
    }

    @Override
    protected void finalize() throws Throwable {
        if (d_movementGroupExecutor != null) {
            d_movementGroupExecutor.shutdown();
        }

        super.finalize();
    }

    /**
     * Token type for KB-only calls: its private constructor is reachable only from KB, which
     * creates the single I_AM_KB instance.
     */
    public static class KbExclusive {

        private KbExclusive() {
        }
    }
}
