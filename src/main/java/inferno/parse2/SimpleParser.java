/*
 * Reads a sectioned text model from a stream and fills a KB and a Param with nodes, mesh, doors,
 * elevators, queues, profiles, behaviors, occupants and events. run walks the lines, switches
 * section on each bracketed header, and either parses a line at once or stores it in a ParseData
 * list. finishParsing then parses the stored lines in a fixed order, so that every entry that
 * names another entry by list index finds it already built. Most deferred entries are JSON objects
 * after an "index:" prefix; the rest are space, comma or equals separated tokens read through
 * TokenIterator. Color and slope-speed pools let occupants with equal values share one instance.
 */
package inferno.parse2;

import common.data.EscalatorPreference;
import common.data.SpeedInSmoke;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Counter;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.ElevatorLevel;
import inferno.data2.EvacElevator;
import inferno.data2.IElevator;
import inferno.data2.ITimeEstimate;
import inferno.data2.Material;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.OccPriority;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.Region;
import inferno.data2.SlopeSpeed;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.SpeedModifier;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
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
import inferno.data2.ai.WaitIntervalGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.geom.Inter;
import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;
import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;
import inferno.sim.BehaviorSim;
import inferno.sim.ElevatorModel;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAdder;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.steering.ITpSource;
import inferno.util.BigDecimalOp;
import inferno.util.ComparePredicate;
import inferno.util.Util;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.vecmath.Color3b;
import javax.vecmath.Color4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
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
 * Each instance parses one stream. run fills the KB and Param that getKB and getParam return, and
 * getLastLineN and getLastLine still report where reading stopped if run throws.
 */
public class SimpleParser
{
    /**
     * Used by getJsonLineNoThrow and by the JSON material branch of parseMat to log a failure
     * before they return null.
     */
    private static final Logger LOGGER = Logger.getLogger(SimpleParser.class.getName());
    
    /**
     * Command words that parseEvent compares, ignoring case, against the second token of each
     * events line.
     */
    private static final String CMD_ADD_BLOCKAGE = "add_blockage",
            CMD_REMOVE_BLOCKAGE = "remove_blockage",
            CMD_SET_BLOCKAGE_SPEED_MOD = "set_blockage_speed_mod",
            CMD_OPEN_DOOR = "open_door",
            CMD_CLOSE_DOOR = "close_door",
            CMD_CHANGE_DOOR_DIR = "change_door_dir",
            CMD_SET_SPEED_MOD = "set_speed_mod";
    
    /**
     * Fixed units used to turn profile UnitDouble values into plain numbers: lengths in meters,
     * speeds in meters per second, times in seconds.
     */
    public static final Unit LENGTH_UNIT = SI.METER;
            
    public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
    
    public static final Unit TIME_UNIT = SI.SECOND;
    
    /**
     * Occupant JSON keys read by parseOccFromJson. When the diameter key is present a cylinder
     * body is built straight from these values and the profile shape is bypassed.
     */
    public static final String INLINE_PROP_DIAMETER = "OccProfile.DIAMETER";
    
    public static final String INLINE_PROP_GEOM_DIAMETER = "OccProfile.GEOM_DIAMETER";
    
    public static final String INLINE_PROP_HEIGHT = "OccProfile.HEIGHT";
    
    /**
     * Read once by run through a UTF-8 Scanner.
     */
    private final InputStream d_is;

    /**
     * Directory of the input, used to resolve material image names and passed to Param.set for
     * each param line.
     */
    private final String d_absolutePath;

    private final KB d_kb;

    private final Param d_param;

    /**
     * Counts every line read, blank and comment lines included, so it is the 1-based number of
     * d_lastLine.
     */
    private long d_lastLineN;

    private String d_lastLine;

    /**
     * Stays at 1 until a version line sets it. Materials and nodes are parsed as soon as they are
     * read, so a version section must come before them to change their format; blockages and
     * events are parsed in finishParsing and see the final value.
     */
    private int d_version = 1;

    /**
     * Maps the order in which parseMeshTri accepted triangles to the builder's triangle. The key
     * is the map size at insertion, so a triangle the builder rejects takes no number and later
     * triangles keep counting from the accepted ones.
     */
    private final Map<Integer, MeshBuilder.MTri> d_triFileOrder;

    /**
     * Pools passed to finalizePoolItem, each mapping a value to the first instance seen with that
     * value.
     */
    private final Map<Color3b,Color3b> d_colorPool;
    
    private final Map<SlopeSpeed,SlopeSpeed> d_slopeSpeedPool;

    /**
     * Param is built from the file name and directory, and the KB is built on that Param. The
     * slope-speed pool starts with the two known stair and ramp speeds, so finalizeSlopeSpeed
     * returns those instances for any occupant SlopeSpeed that the map treats as equal to them.
     */
    public SimpleParser(final InputStream is, final File dir, String fileName)
    {
        d_is = is;
        d_absolutePath = dir.getAbsolutePath();
        d_lastLineN = 0;
        d_lastLine = null;
        d_param = new Param(fileName, dir.getAbsolutePath());
        d_kb = new KB(d_param);
        d_triFileOrder = new HashMap<Integer, MeshBuilder.MTri>();
        d_colorPool = new HashMap<>();
        d_slopeSpeedPool = new HashMap<>();
        d_slopeSpeedPool.put(KnownFuncs.SFPE_STAIR_SPEED, KnownFuncs.SFPE_STAIR_SPEED);
        d_slopeSpeedPool.put(KnownFuncs.SFPE_RAMP_SPEED, KnownFuncs.SFPE_RAMP_SPEED);
    }

    public KB getKB()
    {
        return d_kb;
    }

    public Param getParam()
    {
        return d_param;
    }

    public long getLastLineN()
    {
        return d_lastLineN;
    }

    public String getLastLine()
    {
        return d_lastLine;
    }

    /**
     * Section kinds. A header matches a constant when its text equals the token, ignoring case;
     * any other header leaves the state at UNKNOWN.
     */
    private static enum State
    {
        UNKNOWN(""), VERSION("version"), PARAM("param"), MATERIALS("materials"), NODES("nodes"), DOORS("doors"), STAIRS("stairs"), OCCS("occupants"), VERTS(
                "verts"), NAVMESH("navmesh"), GEOMMESH("geommesh"), PROFILES("profiles"), BEHAVIORS("behaviors"), TAGS("tags"), EDGES("edges"),
                FLOORS("floors"), ELEVATORS("elevators"), ELEVATOR_DISCHARGE("elevator-discharge"), ELEVATOR_LEVEL_DATA(
                        "elevator-level-data"), ELEVATOR_LINKS("elevator-links"), ELEVATOR_PRIORITY(
                                "elevator-priority"), QUEUE_BASE( "basequeues" ), QUEUE_META( "metaqueues" ), BLOCKAGES("blockages"), CAMERAS("cameras")

        , EVENTS("events"), JSON("json"), META("meta"), DISTRIBUTIONS("distributions"), FUNCTIONS("functions"), ASSISTED_EVAC_TEAMS(
                "assisted-evac-teams"), OCCSHAPES("occshapes"), OCC_SOURCES("occupant-sources"), COUNTERS("counters"), GROUPS("groups"),
                GROUP_TEMPLATES("group-templates"), COMPONENT_RESTRICTIONS("component-restrictions"), ATTRACTORS("attractors"), 
                ATTRACTOR_RESTRICTIONS("attractor-susceptibility"), OCCTARGETS("occupant-targets");

        public final String token;

        State(final String _token)
        {
            token = _token;
        }
    }
    /**
     * Everything gathered during the line scan. Lists filled at once hold built objects; the
     * String lists hold raw lines of sections whose parsing waits for finishParsing because they
     * need the finished mesh or refer to other sections by index. List positions are the indices
     * that other lines use.
     */
    protected static class ParseData {
        
        /**
         * Vertices in file order; mesh triangle lines refer to them by position.
         */
        final ArrayList<Point3d> pList;
        
        /**
         * Both builders stay null until the first data line of their section and are then made
         * over pList.
         */
        MeshBuilder navmb;
        MeshBuilder geommb;
        
        final List<BehaviorSim> behaviors;
        
        final List<OccProfileSim> profiles;
        
        final List<Material> mats;
        
        final List<IDistributedVal<?>> distributions;
        
        final List<IFunction1d> functions;
        
        final List<Counter> counters;
        
        final List<AttractorSim> attractors;
        
        final List<OccTarget> occTargets;
        
        /**
         * Starts with the KB's predefined tags; node and goal tag names are resolved and created
         * through it.
         */
        final TagGenerator tags;
        
        final List<String> edgeLines, doorLines, occLines, behaviorLines, profLines, evtLines, aeGoalsLines, occShapeLines, occSourcesLines,
                tagLines, blockagesLines, occGroupLines, occGroupTypeLines, elevatorLines, elevatorDischargeLines, elevatorLevelDataLines,
                elevatorLinkLines, elevatorPriorityLines, baseQueuesLines, metaQueues, compRestrictionsLines, attractorLines, attrRestrictionLines, 
                occTargetLines;
        
        public ParseData(KB kb) {
            pList = new ArrayList<>();
            navmb = null;
            geommb = null;
            behaviors = new ArrayList<>();
            profiles = new ArrayList<>();
            mats = new ArrayList<>();
            distributions = new ArrayList<>();
            functions = new ArrayList<>();
            counters = new ArrayList<>();
            attractors = new ArrayList<>();
            occTargets = new ArrayList<>();
            tags = new TagGenerator(kb);
            edgeLines = new ArrayList<>();
            doorLines = new ArrayList<>();
            occLines = new ArrayList<>();
            behaviorLines = new ArrayList<>();
            profLines = new ArrayList<>();
            evtLines = new ArrayList<>();
            aeGoalsLines = new ArrayList<>();
            occShapeLines = new ArrayList<>();
            occSourcesLines = new ArrayList<>();
            tagLines = new ArrayList<>();
            blockagesLines = new ArrayList<>();
            occGroupLines = new ArrayList<>();
            occGroupTypeLines = new ArrayList<>();
            elevatorLines = new ArrayList<>();
            elevatorDischargeLines = new ArrayList<>();
            elevatorLevelDataLines = new ArrayList<>();
            elevatorLinkLines = new ArrayList<>();
            elevatorPriorityLines = new ArrayList<>();
            baseQueuesLines = new ArrayList<>();
            metaQueues = new ArrayList<>();
            compRestrictionsLines = new ArrayList<>();
            attractorLines = new ArrayList<>();
            attrRestrictionLines = new ArrayList<>();
            occTargetLines = new ArrayList<>();
        }
    }
    /**
     * Lines are trimmed, and blank lines and lines starting with '#' are skipped. A header such as
     * "[navmesh]" loses its first and last characters, giving "navmesh", and sets NAVMESH. An
     * unrecognized header sets UNKNOWN, so the lines after it are printed as ignored. Any
     * exception from an immediate parser leaves run, with d_lastLineN and d_lastLine pointing at
     * the failing line.
     */
    public void run() throws Exception
    {
        State state = State.UNKNOWN;
        final Scanner scan = new Scanner(d_is, "UTF-8");
        final ParseData pdata = new ParseData(d_kb);
        // hasNext looks for a token rather than a line, so trailing lines holding only whitespace
        // end the loop; they would be skipped anyway.
        while (scan.hasNext())
        {
            final String line = scan.nextLine().trim();
            d_lastLineN++;
            d_lastLine = line;
            if (line.length() == 0)
            {
                continue;
            }
            if (line.startsWith("#"))
            {
                continue;
            }

            if (line.startsWith("["))
            {
                state = State.UNKNOWN;
                // The last character is dropped whatever it is, so a header must end with its
                // closing bracket.
                final String sectTitle = line.substring(1, line.length() - 1);
                for (State s : State.values())
                {
                    if (s.token.equalsIgnoreCase(sectTitle))
                    {
                        state = s;
                        break;
                    }
                }
                final String stateChange = state != State.UNKNOWN ? ("reading " + state.token) : ("Unrecognized section: " + line);
                System.out.println(stateChange);
                continue;
            }
            else if (state == State.NAVMESH && pdata.navmb == null)
            {
                pdata.navmb = new MeshBuilder(pdata.pList);
            }
            else if (state == State.GEOMMESH && pdata.geommb == null)
            {
                pdata.geommb = new MeshBuilder(pdata.pList);
            }
            // Version, materials, distributions, functions, nodes, verts, mesh, params, stairs,
            // cameras, JSON, meta and counters are parsed now, and their results or KB entries are
            // in place for later lines; every other section is stored for finishParsing.
            switch (state)
            {
            case VERSION:
                // Only the version seen last counts; parsers read d_version at the time they run.
                d_version = parseVersion(line);
                break;
            case MATERIALS:
                pdata.mats.add(parseMat(line));
                break;
            // The distribution list position is the index used by doors, shapes, profiles, urns
            // and goals. A failed line adds null, which keeps later positions aligned.
            case DISTRIBUTIONS:
                pdata.distributions.add( parseDistribution(line, true) );
                break;
            case FUNCTIONS:
                pdata.functions.add(parseFunction(line));
                break;
            case NODES:
                // Nodes go straight into the KB, so their order in this section gives the node
                // indices used everywhere else.
                parseNode(line, pdata.tags);
                break;
            case DOORS:
                pdata.doorLines.add(line);
                break;
            case OCCS:
                pdata.occLines.add(line);
                break;
            case VERTS:
                pdata.pList.add(parseVert(line));
                break;
            case NAVMESH:
                parseMeshTri(pdata.navmb, line);
                break;
            case GEOMMESH:
                parseMeshTri(pdata.geommb, line);
                break;
            case PARAM:
                parseParam(line);
                break;
            case PROFILES:
                pdata.profLines.add(line);
                break;
            case BEHAVIORS:
                pdata.behaviorLines.add(line);
                break;
            case TAGS:
                pdata.tagLines.add(line);
                break;
            case EDGES:
                pdata.edgeLines.add(line);
                break;
            case STAIRS:
                parseStair(line);
                break;
            case ELEVATORS:
                pdata.elevatorLines.add(line);
                break;
            case ELEVATOR_DISCHARGE:
                pdata.elevatorDischargeLines.add(line);
                break;
            case ELEVATOR_LEVEL_DATA:
                pdata.elevatorLevelDataLines.add(line);
                break;
            case ELEVATOR_LINKS:
                pdata.elevatorLinkLines.add(line);
                break;
            case ELEVATOR_PRIORITY:
                pdata.elevatorPriorityLines.add(line);
                break;
            case QUEUE_BASE:
                pdata.baseQueuesLines.add(line);
                break;
            case QUEUE_META:
                pdata.metaQueues.add(line);
                break;
            case BLOCKAGES:
                pdata.blockagesLines.add(line);
                break;
            case CAMERAS:
                parseCamera(line);
                break;
            case EVENTS:
                pdata.evtLines.add(line);
                break;
            case JSON:
                parseJSON(line);
                break;
            case META:
                parseMeta(line);
                break;
            case ASSISTED_EVAC_TEAMS:
                pdata.aeGoalsLines.add(line);
                break;
            case OCCSHAPES:
                pdata.occShapeLines.add(line);
                break;
            case OCC_SOURCES:
                pdata.occSourcesLines.add(line);
                break;
            case COUNTERS:
                pdata.counters.add(parseCounter(line));
                break;
            case GROUPS:
                pdata.occGroupLines.add(line);
                break;
            case GROUP_TEMPLATES:
                pdata.occGroupTypeLines.add(line);
                break;
            case COMPONENT_RESTRICTIONS:
                pdata.compRestrictionsLines.add(line);
                break;
            case ATTRACTORS:
                pdata.attractorLines.add(line);
                break;
            case ATTRACTOR_RESTRICTIONS:
                pdata.attrRestrictionLines.add(line);
                break;
            case OCCTARGETS:
                pdata.occTargetLines.add(line);
                break;
            // Floor lines are recognized but dropped, just like lines of an unknown section.
            case FLOORS:
            case UNKNOWN:
                System.out.println("Ignoring Line: " + line);
                break;
            }
        }
        
        // Geommesh triangles are still parsed into their own builder, but nothing after this point
        // reads it.
        if (pdata.geommb != null) {
            System.err.println("WARNING: Section geommesh is deprecated and will be ignored.");
        }
        
        finishParsing(pdata);
    }
    
    /**
     * Parses the stored lines in dependency order and finishes the KB. It needs a navmesh section:
     * with no navmesh data line mb stays null and the finish call throws NullPointerException.
     * Doors, edges and the mesh come first; occupants come after profiles, behaviors and groups;
     * d_kb.init runs before events are added.
     */
    public void finishParsing( ParseData pdata ) throws IOException {
        
        MeshBuilder mb = pdata.navmb;
        TagGenerator tags = pdata.tags;

        // Doors only look up nodes and distributions, so they can be done before the mesh is
        // finished.
        for (String doorLine : pdata.doorLines) {
            parseDoor(doorLine, pdata.distributions);
        }

        // Door, exit-door and boundary edges must be in the builder before finish builds the mesh.
        for (String edgeLine : pdata.edgeLines) {
            parseEdge(mb, edgeLine);
        }

        final List<MeshBuilder.Error> errors = new ArrayList<MeshBuilder.Error>();
        final IUnitSrc lenUnit = new ConstantUnitSrc(SI.METER);
        // finish gets the Param, a list to collect builder errors and a constant meter unit
        // source.
        final Mesh mesh = mb.finish(d_param, errors, lenUnit);
        d_param.out.println("mesh has " + mesh.getTris().length + " triangles");
        d_kb.setMesh(mesh);

        // Blockages come after the mesh is set because parseBlockage checks each triangle id
        // against the finished mesh's triangle count.
        for (String blockageLine : pdata.blockagesLines) {
            parseBlockage(blockageLine, pdata.mats);
        }

        // remap the tris that contain blockages from their order in the file to their index in the mesh builder
        for (Blockage blkg : d_kb.getBlockages()) {
            // The ids are rewritten inside the Blockage's own array, so afterwards blkg.tris holds
            // builder indices. For example, if the file lists triangle 5, d_triFileOrder gives the
            // sixth accepted MTri and indexOf gives its position in the builder, which replaces
            // the 5.
            final int[] indices = blkg.tris;
            for (int i = 0; i < indices.length; i++) {
                final int indexInFile = indices[i];
                final MeshBuilder.MTri mtri = d_triFileOrder.get(indexInFile);
                final int indexInMemory = mb.indexOf(mtri);
                indices[i] = indexInMemory;
            }
        }

        // Discharge lines and elevator JSON lines are paired by position. When the elevators
        // section is empty every elevator gets the default name, deck and call distance from
        // parseElevatorDischarge.
        for (int i = 0; i < pdata.elevatorDischargeLines.size(); i++) {
            String elevatorLine = !pdata.elevatorLines.isEmpty() ? pdata.elevatorLines.get(i) : null;
            parseElevatorDischarge(pdata.elevatorDischargeLines.get(i), elevatorLine);
        }
        // Level data, priorities and links look elevators up by the index given by the discharge
        // order, so they must follow; endInit runs only after all of them are in.
        for (String line : pdata.elevatorLevelDataLines) {
            parseElevatorLevelData(line);
        }
        for (String line : pdata.elevatorPriorityLines) {
            parseElevatorPriority(line);
        }
        for (String line : pdata.elevatorLinkLines) {
            parseElevatorLink(line);
        }
        for (IElevator elevator : d_kb.getElevatorModel().getElevators()) {
            elevator.endInit();
        }
        // Tri search connections are set up after every elevator is complete and the mesh
        // triangles exist.
        d_kb.getElevatorModel().initTriSearchConnections(mesh.getTris());

        // Shapes are built before profiles because profiles and occupants name shapes by their
        // position here.
        List<OccProfileSim.IShapeGen> occShapes = new ArrayList<>(pdata.occShapeLines.size());
        for (String occShapeLine : pdata.occShapeLines) {
            occShapes.add(parseOccShape(occShapeLine, pdata.distributions));
        }

        // The team list keeps file order for goals that index it; the map is keyed by the id
        // before the colon.
        HashMap<Integer, String> aeTeamNameMap = new HashMap<>();
        ArrayList<AssistedEvacTeam> assistedEvacuationData = new ArrayList<>();
        for (String line : pdata.aeGoalsLines) {
            final AssistedEvacTeam data = parseAssistedEvacData(line);
            assistedEvacuationData.add(data);
            aeTeamNameMap.put(data.teamId, data.teamName);
        }
        d_kb.setAssistedEvacTeams(assistedEvacuationData);

        // Attractors are built now but their behavior is only an index until behaviors exist. The
        // identity map keeps insertion order and pairs each attractor object with its behavior
        // index.
        Map<AttractorSim, Integer> attrBehaviorAssignments = new LinkedIdentityHashMap<>();
        for (String attrLine : pdata.attractorLines) {
            pdata.attractors.add(parseAttractor(attrLine, d_kb.getNodes(), attrBehaviorAssignments));
        }
        
        // Each target goes into the local list that OCCTARGETS goals index and into the KB;
        // initTargets runs once, after all targets are added.
        for ( String line : pdata.occTargetLines ) {
            OccTarget occTarget = parseOccTarget(line);
            pdata.occTargets.add(occTarget);
            d_kb.getOccTargets().add(occTarget);
        }
        d_kb.getOccTargets().initTargets();
        
        // Both maps are keyed by the index before the colon of each line; profiles and occupants
        // store those indices and look them up here.
        Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap = new LinkedHashMap<>();
        for (String line : pdata.compRestrictionsLines) {
            parseCompRestrictions(line, compRestrictionsMap, d_kb.getNodes());
        }
        
        Map<Integer, Function<AttractorSim, IDistributedVal<UnitDouble>>> attrRestrMap = new LinkedHashMap<>();
        for ( String line : pdata.attrRestrictionLines ) {
            parseAttrSuscp(line, attrRestrMap, pdata.attractors, pdata.distributions);
        }
        
        // Bundles the lookup tables that parseProfileProp uses to turn profile property indices
        // into objects.
        ParseProfileInfo ppi = new ParseProfileInfo(pdata.functions, pdata.distributions, occShapes, aeTeamNameMap, compRestrictionsMap, attrRestrMap);
        for (String line : pdata.profLines) {
            pdata.profiles.add(parseProfile(line, ppi));
        }

        // Base queues come before meta queues because meta queue children index base queues first,
        // and both need profiles for their default restricted profile names.
        for (String line : pdata.baseQueuesLines) {
            parseBaseQueues( line, pdata.distributions, pdata.profiles );
        }

        for( String line : pdata.metaQueues){
            parseMetaQueues(line, pdata.distributions );
        }        
        
        // Static groups and group types are indexed by position for JOIN_GROUP and JOIN_GROUP_TYPE
        // goals; the group types go to the KB before occupant sources read them.
        List<OccGroup> groups = new ArrayList<>();
        for( String line : pdata.occGroupLines ) {
            groups.add( (OccGroup)parseOccGroup(line, pdata.distributions, pdata.profiles, false) );
        }
        
        d_kb.addOccupantGroups(groups);
        
        List<OccGroupType> groupTypes = new ArrayList<>();
        for( String line : pdata.occGroupTypeLines ) {
            groupTypes.add( (OccGroupType)parseOccGroup(line, pdata.distributions, pdata.profiles, true) );
        }
        d_kb.setOccupantGroupTypes(groupTypes);

        // Tags from the file replace same-named entries in the generator. They must be added
        // before behaviors, because goal tags are looked up by name and an unknown name creates a
        // new non-predefined tag.
        for (String line : pdata.tagLines) {
            pdata.tags.add( parseTag(line) );
        }

        ParseGoalInfo pgi = new ParseGoalInfo(ppi,assistedEvacuationData,pdata.counters,tags,groups,groupTypes,pdata.occTargets);
        // A goal may only refer to teams, counters, tags, groups, targets, queues and profiles,
        // all parsed above.
        for (String line : pdata.behaviorLines) {
            pdata.behaviors.add(parseBehavior(line, pgi, pdata.profiles, pdata.distributions));
        }

        // finalize change behavior goals
        for( BehaviorSim behavior : pdata.behaviors ) {
            finalizeBehavior(behavior, pgi.changeBehaviorIdMap, pdata.behaviors, pdata.distributions);
        }

        // finalize the attractors (waiting for behaviors to be built)
        for (Map.Entry<AttractorSim, Integer> entry : attrBehaviorAssignments.entrySet()) {
            // The attractor is added to the KB only after its behavior is set; inline
            // susceptibility values of occupants later resolve against the KB's attractors.
            entry.getKey().behavior = pdata.behaviors.get(entry.getValue());
            d_kb.addAttractor(entry.getKey());
        }

        // A source line that fails to parse yields null and is skipped.
        for (String occSourceLine : pdata.occSourcesLines) {
            OccSource occSource = parseOccSource(occSourceLine, pdata.functions, pdata.profiles, pdata.behaviors, pdata.distributions);
            if (occSource != null) {
                d_kb.addOccSource(occSource);
            }
        }

        // Both generators start from seed 0, so priorities drawn for occupants without one repeat
        // across runs for the same file and occupant order.
        Random seedGen = new Random(0L);
        Random aggrGen = new Random(0L);
        OccAdder occAdder = new OccAdder(d_kb.getMesh());
        for (String line : pdata.occLines) {
            // A rejected occupant is reported and parsing carries on with the next line.
            Occupant o = parseOccFromJson(d_kb, line, occAdder, seedGen, aggrGen, pdata.profiles, pdata.behaviors, pdata.functions, occShapes, aeTeamNameMap, pdata.attractors, compRestrictionsMap, attrRestrMap);
            if (o == null) {
                System.err.println("Invalid occupant specified: " + line);
            }
        }

        // Group members and leaders are looked up by occupant id in d_kb.getOccs(), so this
        // follows occAdder.finish; groups and their lines share positions.
        occAdder.finish(d_kb);
        for (int i = 0; i < pdata.occGroupLines.size(); i++) {
            finishParsingOccGroup( pdata.occGroupLines.get(i), groups.get(i) );
        }

        // Adds only non-predefined tags, including ones that getTag created on the fly for names
        // never declared in the tags section.
        tags.finish(d_kb);
        d_kb.init();

        // Events are added after d_kb.init, and they refer to nodes and blockages by index or
        // name.
        for (String evtLine : pdata.evtLines) {
            parseEvent(evtLine);
        }   
    }
    
    /**
     * With hasIndex the text up to the first colon is dropped, so "3:{"id":3}" parses as {"id":3};
     * with no colon the whole line is parsed. A JSON syntax error comes back as IOException, and
     * valid JSON that is not an object throws ClassCastException.
     */
    private static JSONObject getJsonLine(String line, boolean hasIndex) throws IOException {
        if (hasIndex) {
            final int colix = line.indexOf(':');
            if (colix != -1) {
                line = line.substring(colix+1);
            }
        }
        JSONParser parser = null;
        try {
            parser = new JSONParser();
            return (JSONObject)parser.parse(line);
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }
    /**
     * Same as getJsonLine, but a parse failure is logged and null is returned.
     */
    private static JSONObject getJsonLineNoThrow(String line, boolean hasIndex) {
        try {
            return getJsonLine(line, hasIndex);
        } catch (IOException e) {
            TeciLogging.log(LOGGER, Level.SEVERE, e);
            return null;
        }
    }
    
    /**
     * The urn index recorded for each ChangeBehaviorGoal must name an integer urn over behavior
     * positions; toObjectUrn turns it into a urn over BehaviorSim objects with the same weights.
     */
    private void finalizeBehavior( BehaviorSim behavior, Map<ChangeBehaviorGoal, Integer> changeBehaviorIdMap, List<BehaviorSim> behaviors, List<IDistributedVal<?>> distributions ) {
        
        for( IGoal goal : behavior.goals ) {
            if( goal instanceof ChangeBehaviorGoal ) {
                ChangeBehaviorGoal changeBehavior = (ChangeBehaviorGoal)goal;
                IUrn<Integer> behaviorIndexUrn = (IUrn<Integer>)distributions.get( changeBehaviorIdMap.get(changeBehavior) );
                IUrn<BehaviorSim> behaviorUrn = toObjectUrn(behaviorIndexUrn, behaviors);
                changeBehavior.init(behaviorUrn);
            }
        }
    }
    
    /**
     * The line is "ix:{...}" with a "components" array of node indices, an "action" where only
     * "reject" gives true, and a required boolean "elevators-from-behavior". The result is stored
     * under ix for profiles and occupants to look up.
     */
    private void parseCompRestrictions(String line, Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap, List<ANode> nodeList) throws IOException {
        
        final int colix = line.indexOf(':');
        JSONParser parser = new JSONParser();
        
        int ix = Integer.parseInt(line.substring(0, colix));
        try {
            Object obj = parser.parse(line.substring(colix+1));
            JSONObject json = (JSONObject)obj;
            JSONArray array = (JSONArray)json.get("components");
            Set<ANode> comps = parseUnorderedSet(array, d_kb.getNodes());
            boolean reject = "reject".equals(json.get("action"));
            // Unboxing requires the key to be present; a missing key throws NullPointerException.
            boolean elevatorsFromBehavior = (Boolean)json.get("elevators-from-behavior");
            compRestrictionsMap.put(ix, new OccProfileSim.CompRestrictions(comps, reject, elevatorsFromBehavior));
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }
    
    /**
     * Reads id, name, optional orient, location and a priority that defaults to 0.0. The location
     * must fall on a mesh triangle or a RuntimeException naming the point is thrown.
     */
    private OccTarget parseOccTarget( String line ) throws IOException {
        
        JSONObject jobj = getJsonLine(line, true);
        
        int id = parseValue(jobj.get("id"), Integer.class);
        String name = (String)jobj.get("name");
        Vector3d orient = getVector3d(jobj, "orient", true);
        Point3d loc = getPoint3d(jobj, "loc");
        double priority = parseValue(jobj, "priority", 0.0, Double.class);

        Tri tri = d_kb.getMesh().getTri(loc);
        if (tri == null) {
            throw new RuntimeException(String.format("Could not find triangle for %s", format(loc)));
        }
        
        return new OccTarget( id, name, new TriPoint(tri, loc), orient, priority );
    }
    
    private AttractorSim parseAttractor(String line, List<ANode> nodes, Map<AttractorSim, Integer> attrBehaviorAssignments) throws IOException {
        
        JSONObject jobj = getJsonLine(line, true);

        return parseAttractor(jobj, attrBehaviorAssignments, nodes);
    }
    
    /**
     * json-simple gives whole numbers as Long and others as Double, so going through Number
     * accepts either; intValue truncates, turning 2.7 into 2.
     */
    private static Number getNum(Object jsonVal) {
        return (Number)jsonVal;
    }
    private static Number getNum(JSONObject obj, String key) {
        return getNum(obj.get(key));
    }
    private static int getInt(JSONObject obj, String key) {
        return getNum(obj, key).intValue();
    }
    private static double getDouble(JSONObject obj, String key) {
        return getNum(obj, key).doubleValue();
    }
    private static double getFloat(JSONObject obj, String key) {
        return getNum(obj, key).floatValue();
    }
    /**
     * Returns null when the key is absent, otherwise the first three array entries as x, y, z.
     */
    private static Point3d getPoint3d(JSONObject obj, String key) {
        JSONArray arr = (JSONArray)obj.get(key);
        if (arr == null) {
            return null;
        }
        return new Point3d(((Number)arr.get(0)).doubleValue(), ((Number)arr.get(1)).doubleValue(), ((Number)arr.get(2)).doubleValue() );
    }
    /**
     * With nullAllowed false an absent key throws NullPointerException at once.
     */
    private static Vector3d getVector3d(JSONObject obj, String key, boolean nullAllowed) {
        JSONArray arr = (JSONArray)obj.get(key);
        if (arr == null) {
            if (nullAllowed) {
                return null;
            } else {
                throw new NullPointerException();
            }
        } else {
            return new Vector3d(((Number)arr.get(0)).doubleValue(), ((Number)arr.get(1)).doubleValue(), ((Number)arr.get(2)).doubleValue() );
        }
    }
    
    /**
     * Reads id, name, awareness, behavior index and influence. ROOM_ONLY needs a location, ROOMS a
     * list of node indices, LINE_OF_SIGHT a location and "radius"; any other awareness keeps no
     * location, radius 0 and no rooms. The behavior starts as null and its index is recorded for
     * finishParsing to fill in.
     */
    private AttractorSim parseAttractor(JSONObject jobj, Map<AttractorSim, Integer> attrBehaviorAssignments, List<ANode> nodes) {
        
        int id = getInt(jobj, "id");
        String name = (String)jobj.get("name");
        AttractorSim.Awareness awareness = AttractorSim.Awareness.valueOf((String)jobj.get("awareness"));
        int behaviorId = getInt(jobj, "behavior");
        double influence = getDouble(jobj, "influence");

        // Lazy, so "location" is only read and checked against the mesh for awareness kinds that
        // use it.
        Supplier<TriPoint> getLoc = () -> {
            Point3d p = getPoint3d(jobj, "location");
            Tri tri = d_kb.getMesh().getTri(p);
            if (tri == null) {
                throw new RuntimeException(String.format("Could not find triangle for %s", format(p)));
            }
            return new TriPoint(tri, p);
        };

        Set<ANode> rooms = Collections.emptySet();
        double influenceRadius = 0.0;
        TriPoint loc = null;

        switch (awareness) {
        case ROOM_ONLY:
            loc = getLoc.get();
            break;
        case ROOMS:
            JSONArray jrooms = (JSONArray)jobj.get("rooms");
            rooms = new LinkedIdentityHashSet<>();
            for (int m = 0;m < jrooms.size();++m) {
                final int nodeIx = ((Number)jrooms.get(m)).intValue();
                rooms.add(nodes.get(nodeIx));
            }
            break;
        case LINE_OF_SIGHT:
            loc = getLoc.get();
            influenceRadius = getDouble(jobj, "radius");
            break;
        default:
            break;
        }

        AttractorSim result = new AttractorSim(id, name, null, awareness, loc, influenceRadius, influence, rooms);
        attrBehaviorAssignments.put(result, behaviorId);
        
        return result;
    }
    
    /**
     * The line is "ix:{...}"; the result is a function from attractor to susceptibility
     * distribution, stored under ix. JSON errors are rethrown as IOException.
     */
    private <T> void parseAttrSuscp( String line, Map<Integer, Function<AttractorSim, IDistributedVal<UnitDouble>>> attrRestrictionsMap, List<AttractorSim> attrList, List<IDistributedVal<?>> curves ) throws IOException {
        
        final int colix = line.indexOf(':');
        final int ix = Integer.parseInt(line.substring(0, colix));
        
        try {
            String jsonStr = line.substring(colix+1);
            Function<AttractorSim, IDistributedVal<UnitDouble>> suscp = parseAttrSuscp(jsonStr, (Class)IDistributedVal.class, attrList, curves);
            attrRestrictionsMap.put(ix, suscp);
        } catch (ParseException e) {
            throw new IOException(e);
        }
        
    }
    /**
     * type selects the result kind: Double for an occupant's own values, an IDistributedVal type
     * for profile values. A top-level "value" or "curve" gives one constant for every attractor;
     * otherwise "values" lists {"item", "value" or "curve"} per attractor position. "value" is
     * cast to Double, so it must be written as a decimal, since json-simple reads integer literals
     * as Long.
     */
    private <T> Function<AttractorSim, T> parseAttrSuscp( String jsonString, Class<T> type, List<AttractorSim> attrList, List<IDistributedVal<?>> curves ) throws ParseException {
        
        final boolean isOccType = Double.class.isAssignableFrom(type);
        final boolean isProfileType = IDistributedVal.class.isAssignableFrom(type);
        assert isProfileType || isOccType;
        
        Function<JSONObject, T> getValue = (jobj) -> {
            Double dval = (Double)jobj.get("value");
            if( dval != null ) {
                if( isProfileType ) {
                    // For profile values a plain number becomes a unitless constant curve.
                    return (T)new ConstantCurve(new UnitDouble(dval,Unit.ONE));
                } else {
                    return (T)dval;
                }
            } else {
                Long cix = (Long)jobj.get("curve");
                // "curve" counts only for profile values; for Double the getter returns null.
                if( cix != null ) {
                    assert isProfileType;
                    if( isProfileType ) {
                        return (T)curves.get(cix.intValue());
                    }
                }
            }
            return null;
        };
        JSONParser parser = new JSONParser();
        JSONObject json = (JSONObject)parser.parse(jsonString);
        T constVal = getValue.apply(json);
        if (constVal != null) {
            return new OccProfileSim.ConstFunction<T>(constVal);
        } else {
            Map<AttractorSim, T> values = new LinkedIdentityHashMap<>();
            Set<T> uniqueVals = new HashSet<T>();
            JSONArray array = (JSONArray)json.get("values");
            for( int i = 0; i < array.size(); ++i ) {
                JSONObject entry = (JSONObject)array.get(i);
                Long attrIx = (Long)entry.get("item");
                AttractorSim attr = attrList.get(attrIx.intValue());
                T val = getValue.apply(entry);
                // An entry with neither a usable value nor a curve fails the whole parse.
                if( val == null ) {
                    throw new ParseException(ParseException.ERROR_UNEXPECTED_EXCEPTION);
                }
                assert val != null;
                values.put(attr, val);
                uniqueVals.add(val);     
            }
            // An empty "values" array means no susceptibility at all.
            if( uniqueVals.isEmpty() ) {
                if( isProfileType ) {
                    return (Function<AttractorSim, T>)OccProfileSim.NO_SUSCEPTIBILITY;
                } else {
                    return (Function<AttractorSim, T>)Occupant.ZERO_SUSCP;
                }
            }
                
            final T zero = isProfileType ? (T)OccProfileSim.ZERO_PERCENT : (T)(Double)0.0;
            // Attractors not listed get zero. For example, with three attractors and values 0.5
            // for items 0 and 2, the set becomes {0.5, 0.0}, so a MappedFunction with default zero
            // is returned; if all three were 0.5 the set would be {0.5} and a ConstFunction would
            // do.
            if( values.size() != attrList.size() ) { // if this was only specified for some, everyone else gets zero
                uniqueVals.add( zero );
            }
            if( uniqueVals.size() == 1 ) {
                return new OccProfileSim.ConstFunction<T>(uniqueVals.iterator().next());
            } else {
                return new OccProfileSim.MappedFunction<T>(values, zero);
            }
        }    
    }

    /**
     * Bounds "min" and "max" are point strings split on parentheses, commas and spaces. "flowrate"
     * indexes the function list; "profiles", "behaviors" and "groupTemplates" index integer urns
     * that are mapped onto profiles, behaviors and the KB's group types. "groupTemplates" and
     * "enforceFlowrate" must be present; "component" is optional. A JSON syntax error prints a
     * trace and returns null.
     */
    private OccSource parseOccSource(String line, List<IFunction1d> functions, List<OccProfileSim> profiles, List<BehaviorSim> behaviors,
            List<IDistributedVal<?>> distributions) {
        
        try {
            JSONObject json = getJsonLine(line, true);
            String name = (String)json.get("name");
            if (name == null) {
                name = "";
            }
            JSONObject boundsJson = (JSONObject)json.get("bounds");
            Point3d min = parsePoint3d(new TokenIterator(getTokens((String)boundsJson.get("min"), "(), ", false)));
            Point3d max = parsePoint3d(new TokenIterator(getTokens((String)boundsJson.get("max"), "(), ", false)));
            AABox bounds = new AABox(min, max);
            long flowRateIxL = (Long)json.get("flowrate");
            int flowRateIx = (int)flowRateIxL;
            IFunction1d flowRate = functions.get(flowRateIx);

            int profileUrnId = (int)(long)(Long)json.get("profiles");
            IUrn<Integer> profileIndexUrn = (IUrn<Integer>)distributions.get(profileUrnId);
            IUrn<OccProfileSim> profUrn = toObjectUrn(profileIndexUrn, profiles);

            int behaviorUrnId = (int)(long)(Long)json.get("behaviors");
            IUrn<Integer> behaviorIndexUrn = (IUrn<Integer>)distributions.get(behaviorUrnId);
            IUrn<BehaviorSim> behaviorUrn = toObjectUrn(behaviorIndexUrn, behaviors);
            
            boolean enforceFlowrate = (Boolean) json.get("enforceFlowrate");

            Object compIx = json.get("component");
            ANode component = null;
            if (compIx != null) {
                component = d_kb.getNodes().get((int)(long)(Long)compIx);
            }
            
            IUrn<OccGroupType> groupTemplateUrn = null;
            int groupTemplateUrnId = (int)(long)(Long)json.get("groupTemplates");
            IUrn<Integer> groupTemplateIndexUrn = (IUrn<Integer>)distributions.get(groupTemplateUrnId);
            groupTemplateUrn = toObjectUrn(groupTemplateIndexUrn, d_kb.getOccupantGroupTypes());

            return new OccSource(name, bounds, flowRate, profUrn, behaviorUrn, enforceFlowrate, component, groupTemplateUrn, d_kb);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Keeps each weight and replaces each integer key with indexList at that position. For
     * example, weights {0: 0.25, 2: 0.75} over [A, B, C] give {A: 0.25, C: 0.75}. Keys are
     * compared by identity, so if two indices name the same object the later weight replaces the
     * earlier one.
     */
    public static <T> IUrn<T> toObjectUrn( IUrn<Integer> urn, List<T> indexList ) {
        Map<Integer, Double> weights = urn.getWeights();
        Map<T, Double> urnMap = new LinkedIdentityHashMap<>();
        weights.forEach((k,v) -> {
            Double d = urnMap.put(indexList.get(k), v);
        });
        return UrnUtil.newUrn(urnMap);
    }
    
    /**
     * After the index prefix the first token is the initial value, so "0: 5" gives a counter
     * starting at 5.0; further tokens are ignored.
     */
    public Counter parseCounter(String line) {
        final TokenIterator toks = new TokenIterator(getTokens( line," ,=",true));
        
        double initValue = toks.nextDouble();
        return new Counter( initValue );
    }
    
    /**
     * The line is "id:{...}". "maxDistance" and "slowdownTime" are cast to Double and so must be
     * decimals; "respectSocialDist" defaults to false and "name" to empty. With isGroupType a
     * dynamic OccGroupType is built, otherwise a static OccGroup. A JSON syntax error prints a
     * trace and returns null.
     */
    private IOccGroup parseOccGroup(String line, List<IDistributedVal<?>> distributions, List<OccProfileSim> profiles, boolean isGroupType) {
        final int colix = line.indexOf(':');
        int groupID = Integer.parseInt(line.substring(0, colix));
        JSONParser parser = new JSONParser();
        try {
            Object obj = parser.parse( line.substring( colix + 1 ) );
            JSONObject json = (JSONObject)obj;
            double maxDistance = (Double)json.get( "maxDistance" );
            double slowdownTime = (Double)json.get( "slowdownTime" );
            boolean requiresLeader = (Boolean)json.get( "requiresLeader" );
            boolean respectSocialDist = (Boolean)(json.getOrDefault("respectSocialDist", false));
            
            String name = "";
            if (json.containsKey("name")) {
                name = (String)json.get("name");
            }
            java.awt.Color color = parseJSONColor(json.get("color"));
            
            IOccGroup group;
            if (isGroupType) {
                // Assume Dynamic Group
                boolean allowSmallerGroups = (Boolean)json.get( "allowSmallerGroups" );
                // The minimum member curve is read only when smaller groups are allowed; otherwise
                // it stays null.
                ICurve minNumberOfMembers = null;
                if( allowSmallerGroups ) {
                    int minNumberOfMembersID = (int)(long)(Long)json.get( "minNumberOfMembers" );
                    minNumberOfMembers = (ICurve)distributions.get( minNumberOfMembersID );
                } 
                int prefNumberOfMembersID = (int)(long)(Long)json.get( "prefNumberOfMembers" );
                ICurve prefNumberOfMembers = (ICurve)distributions.get( prefNumberOfMembersID );
                boolean useExactCalc = (Boolean)json.get( "exactDistanceCalculation" );
                
                // The height multiplier is only read for the approximate distance calculation;
                // exact calculation uses 0.0.
                double heightMultiplier = !useExactCalc ? (Double)json.get( "heightMultiplier" ) : 0.0;
                
                Object leaderProfID = json.get( "leaderProfile" );
                OccProfileSim leaderProf = null;
                if( leaderProfID != null ) {
                    leaderProf = profiles.get((int)(long)(Long)leaderProfID);
                }
                boolean restrictRoom = (Boolean)json.get( "restrictRoom" );
                boolean specifyProfiles = (Boolean)json.get( "specifyProfiles" );
                // With "specifyProfiles" each profile gets its own size settings; a profile listed
                // twice keeps its last entry.
                Map<OccProfileSim, OccGroupType.GroupCreationData> profMap = null;
                if( specifyProfiles ) {
                    profMap = new LinkedIdentityHashMap<>();
                    JSONArray profArray = (JSONArray)json.get("profiles");
                    for( Object o : profArray ) {
                        JSONObject profJson = (JSONObject)o;
                        boolean allowSmallerGroupsProf = (Boolean)profJson.get("allowSmallerGroups");
                        
                        ICurve minNumberOfMembersProf = null;
                        if (allowSmallerGroupsProf) {
                            minNumberOfMembersProf = (ICurve)distributions.get((int)((long)(Long)profJson.get("minNumberOfMembers")));
                        }
                        ICurve prefNumberOfMembersProf = (ICurve)distributions.get((int)((long)(Long)profJson.get("prefNumberOfMembers")));
                        OccProfileSim prof = profiles.get((int)((long)(Long)(profJson.get("profile"))));
                        OccGroupType.GroupCreationData data = new OccGroupType.GroupCreationData(prefNumberOfMembersProf, allowSmallerGroupsProf, minNumberOfMembersProf);
                        profMap.put( prof, data );
                    }
                }
                
                boolean isNoGroupType = (Boolean)json.get("ungrouped");
                
                group = new OccGroupType(groupID, name, maxDistance, slowdownTime, requiresLeader, minNumberOfMembers, prefNumberOfMembers, allowSmallerGroups, useExactCalc, heightMultiplier, specifyProfiles, profMap, leaderProf, restrictRoom, color, isNoGroupType, respectSocialDist);
            } else {
                // Assume Static Group
                Color templateColor = parseJSONColor(json.get("templateColor"));
                group = new OccGroup(groupID, name, maxDistance, slowdownTime, requiresLeader, respectSocialDist, color, templateColor);
            }
            return group;
        } catch( ParseException e ) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Adds the "members" and "leader" listed by occupant id to a group built earlier, which is why
     * it runs only after all occupants are added. Non-integer member entries are skipped, and a
     * parse error is printed and ignored.
     */
    private void finishParsingOccGroup( String line, OccGroup occGroup ) {
        try {
            JSONObject json = getJsonLine(line, true);
            JSONArray initMembersAr = (JSONArray)json.get("members");
            if( initMembersAr != null ) {
                for( Object idObj : initMembersAr ) {
                    if( !(idObj instanceof Long) ) {
                        continue;
                    }
                    int id = (int)(long)(Long)idObj;
                    Occupant occ = d_kb.getOccs().get(id);
                    occGroup.addOccOnInit(occ);
                }
            }

            Object leader = json.get("leader");
            if( leader != null ) {
                int leaderId = (int)(long)(Long)leader;
                occGroup.addLeaderOnInit( d_kb.getOccs().get(leaderId) );
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * After the "id:" prefix the tokens are read as key and value pairs split on spaces, commas
     * and equals signs. For example, "2: goals=1|4 name=Team" gives id 2, goals [1, 4] and name
     * "Team"; "goals=NA" gives no goals. An unknown key is warned about and skipped as a single
     * token, so its value is then warned about as well.
     */
    public AssistedEvacTeam parseAssistedEvacData(String line){
        
        final String tokens[] = getTokens( line, " ,=", true );
        
        final int colix = line.indexOf(':');
        final int id = Integer.parseInt(line.substring(0, colix));
        ArrayList<Integer> teamGoals = new ArrayList<>();
        String teamName = null;
        
        for( int index=0; index < tokens.length; index++){
            switch(tokens[index] ){
                case "goals": {
                    final String goalsTokens[] = getTokens( tokens[++index], "|", false );
                    
                    if( goalsTokens[0].equals("NA") ){
                        break;
                    }
                    for( int i=0; i < goalsTokens.length; i++){
                        teamGoals.add(Integer.parseInt(goalsTokens[i]));
                    }
                }
                break;
                
                case "name": {
                    teamName = tokens[++index];
                }
                break;
                
                default: {
                    System.err.printf( "warning: %s \"%s\" (ignored)\n",
                            "unknown assisted evacuation parameter",
                            tokens[index] );
                    break;
                }
            }
        }
        
        return new AssistedEvacTeam(teamName, teamGoals, id);
    }

    public int parseVersion( final String line )
    {
        return Integer.parseInt(line);
    }

    /**
     * Images are resolved against the input directory. Before version 10 the line is "ix: image
     * width height"; ambient is redirected to diffuse and the image, if it loads, is used as a
     * repeated diffuse texture on "uvset". From version 10 the line is JSON with width, height and
     * material attributes; any failure is logged and null is returned, so later material indices
     * stay aligned.
     */
    public Material parseMat( final String line )
    {
        final File inputDir = new File(d_absolutePath);
        final Function<String, IImage> imgLoader = (String imgName) -> {
            final File file = FilenameManager.resolveFile(inputDir, imgName, false);
            return ImageManager.getImage( file.getAbsolutePath(), 3, 0 );
        };
        if (d_version < 10)
        {
            final String[] tokens = getTokens(line, true);
            final String imgName = tokens[0];
            final double width = Double.parseDouble(tokens[1]);
            final double height = Double.parseDouble(tokens[2]);

            MatAttrs nattrs = new MatAttrs();
            nattrs = nattrs.applyRedirect(MatChannel.AMBIENT, MatChannel.DIFFUSE);
            if (imgName != null)
            {
                final IImage img = imgLoader.apply(imgName);
                if (img != null)
                {
                    final Texture tex = Texture.repeated(img, "uvset");
                    nattrs = nattrs.applyTexture(MatChannel.DIFFUSE, tex);
                }
            }
            return new Material(nattrs, width, height);
        }
        else
        {
            try {
                JSONObject jobj = getJsonLine( line, true );
                double width = getDouble(jobj, "width");
                double height = getDouble(jobj, "height");
                final IMatAttrs attrs = IMatAttrs.fromJson(jobj, imgLoader);
                return new Material(attrs,width,height);
            } catch (Throwable t) {
                TeciLogging.log(LOGGER, Level.SEVERE, t);
                return null;
            }
        }
    }

    /**
     * "const" needs a decimal "val"; "pw" needs decimal "x" and "y" arrays and a boolean
     * "extrapolate". An unknown type or a JSON error returns null, which keeps the function list
     * positions aligned.
     */
    public IFunction1d parseFunction(String line) throws IOException {
        
        try {
            JSONObject json = getJsonLine(line, true);
            String type = (String)json.get("type");
            if( type.equalsIgnoreCase("const") ) {
                double val = (Double)json.get("val");
                return new ConstFunction1d(val);
            } else if( type.equalsIgnoreCase("pw") ) {
                JSONArray xj = (JSONArray)json.get("x");
                JSONArray yj = (JSONArray)json.get("y");
                boolean extrapolate = (Boolean)json.get("extrapolate");
                
                double[] x = new double[xj.size()];
                for( int i = 0; i < x.length; ++i ) {
                    x[i] = (Double)xj.get(i);
                }
                double[] y = new double[yj.size()];
                for( int i = 0; i < y.length; ++i ) {
                    y[i] = (Double)yj.get(i);
                }
                
                return new PiecewiseFunction1d(x, y, extrapolate);
            } else {
                assert false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The presence of an "urn" key selects a discrete urn, and otherwise a curve. The line is
     * parsed once here and again by the chosen parser; a JSON error gives null.
     */
    public static IDistributedVal<?> parseDistribution(String line, boolean hasHeader) throws IOException {
        
        try {
            JSONObject json = getJsonLine(line, hasHeader);
            Object urn = json.get("urn");
            return (urn != null) ? parseOrderedUrn(line, hasHeader) : parseCurve(line, hasHeader);
        } catch (IOException e) {
             e.printStackTrace();
             return null;
        }
    }
    
    /**
     * Values are unit strings parsed with US locale, so the decimal separator is a point. "cc" is
     * a constant; "logNorm" and "stdNorm" need mean, stDev, min and max; "unif" needs min and max.
     * Type names ignore case, and an unknown type or bad value returns null.
     */
    public static ICurve parseCurve(String line, boolean hasHeader) throws IOException {
        
        try {
            JSONObject json = getJsonLine(line, hasHeader);
            String type = (String)json.get("type");
            if( type.equalsIgnoreCase("cc") ) {
                UnitDouble val = Global.parseUnitDouble( (CharSequence)json.get("val"), null, Locale.US );
                return new ConstantCurve( val );
            } else if( type.equalsIgnoreCase("logNorm") ) {
                UnitDouble mean = Global.parseUnitDouble( (CharSequence)json.get("mean"), null, Locale.US );
                UnitDouble stDev = Global.parseUnitDouble( (CharSequence)json.get("stDev"), null, Locale.US );
                UnitDouble min = Global.parseUnitDouble( (CharSequence)json.get("min"), null, Locale.US );
                UnitDouble max = Global.parseUnitDouble( (CharSequence)json.get("max"), null, Locale.US );
                return new LogNormCurve(min, max, mean, stDev);
            } else if( type.equalsIgnoreCase("stdNorm") ) {
                UnitDouble mean = Global.parseUnitDouble( (CharSequence)json.get("mean"), null, Locale.US );
                UnitDouble stDev = Global.parseUnitDouble( (CharSequence)json.get("stDev"), null, Locale.US );
                UnitDouble min = Global.parseUnitDouble( (CharSequence)json.get("min"), null, Locale.US );
                UnitDouble max = Global.parseUnitDouble( (CharSequence)json.get("max"), null, Locale.US );
                return new StdNormCurve(min, max, mean, stDev);
            } else if( type.equalsIgnoreCase("unif") ) {
                UnitDouble min = Global.parseUnitDouble( (CharSequence)json.get("min"), null, Locale.US );
                UnitDouble max = Global.parseUnitDouble( (CharSequence)json.get("max"), null, Locale.US );
                return new UniformCurve(min, max);
            } else {
                assert false;
            }
        } catch( IOException e ) {
            e.printStackTrace();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Removes one pair of surrounding double quotes. The rest is tokenized with no delimiters and
     * with backslash as the escape character, so it comes back as one token with CSVLineParser's
     * escape handling applied; an empty name stays empty.
     */
    private String unescapeName(String name) {
        if (name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length()-1);
        }
        if (name.isEmpty()) {
            return "";
        } else {
            final String[] toks = getTokens(name, "", false, true, false, false);
            assert toks.length == 1;
            return toks[0];
        }
    }
    /**
     * Tokens are split on spaces, commas and equals signs, with quoted and parenthesized groups
     * kept whole. The line gives a name, an unused node type and an animation id; from version 11
     * a results id and an annotated name follow, otherwise the results id is -1 and the annotated
     * name equals the name. Optional "tags", "count" and "dens" pairs follow, and a later capacity
     * replaces an earlier one.
     */
    public void parseNode(final String line, TagGenerator tags) throws IOException {
        final TokenIterator toks = new TokenIterator(getTokens(line, " ,=", true, true, true, true));

        final String name = unescapeName(toks.next());
        toks.next(); // node type (not used)

        int animationId = Integer.parseInt(toks.next());
        long resultsId = -1;
        
        String annotatedName = name;
        if (d_version >= 11)
        {
            resultsId = Long.parseLong(toks.next());
            annotatedName = unescapeName(toks.next());
        }

        final ANode n = new ANode(name, annotatedName);
        n.setAnimationId(animationId);
        n.setResultsID(resultsId);
        // Nodes are appended, so this line's position in the nodes section is the node index used
        // by doors, edges, triangles and goals.
        d_kb.addNode(n);

        while (toks.hasMore())
        {
            final String param = toks.next();
            // An unknown key consumes only itself, so its value token is then read as the next
            // key.
            switch (param.toLowerCase())
            {
            case "tags":
                final String tagStr = toks.next(); // will come as quoted CSV most of the time
                // but could just be a space delimited set of tags (as in '0 0 0')
                // the call to getTags() is generous to handle both these cases
                final Set<Tag> ntags = getTags( tagStr, tags, false );
                // An empty tag set leaves the node's tags as they were.
                if( !ntags.isEmpty() ) {
                    n.setTags( new ArrayList<>(ntags) );
                }
                break;
            case "count":
                final int count = toks.nextInt();
                n.setCapacity(new ANode.Count(count));
                break;
            case "dens":
                final double density = toks.nextDouble();
                n.setCapacity(new ANode.Density(density, n));
                break;
            }
        }
    }

    /**
     * A cursor over a token list. next returns the current token and advances; curr peeks without
     * advancing. Reading past the end throws IndexOutOfBoundsException from the list, and rewind
     * moves the cursor back by count.
     */
    private static class TokenIterator
    {
        public final List<String> tokens;

        public int tix;

        public TokenIterator(final String[] tokens)
        {
            this(Arrays.asList(tokens), 0);
        }

        public TokenIterator(final String[] tokens, final int tix)
        {
            this(Arrays.asList(tokens), tix);
        }

        public TokenIterator(final List<String> tokens)
        {
            this(tokens, 0);
        }

        public TokenIterator(final List<String> tokens, final int tix)
        {
            this.tokens = tokens;
            this.tix = tix;
        }

        public String curr()
        {
            return tokens.get(tix);
        }

        public String next()
        {
            return tokens.get(tix++);
        }

        public int nextInt()
        {
            return Integer.parseInt(next());
        }

        public double nextDouble()
        {
            return Double.parseDouble(next());
        }

        public float nextFloat()
        {
            return Float.parseFloat(next());
        }

        public long nextLong()
        {
            return Long.parseLong(next());
        }

        public boolean nextBoolean()
        {
            return Boolean.parseBoolean(next());
        }

        public boolean hasMore()
        {
            return tix < tokens.size();
        }

        public int getRemaining()
        {
            return tokens.size() - tix;
        }

        public void rewind(final int count)
        {
            tix -= count;
        }
    }

    /**
     * A hyphen stands for a missing room, flow rate, direction or wait time. For example, "4: 12
     * 0.9 3 - 1.3 dir+ 2" gives door node 12, effective width 0.9, first room node 3, no second
     * room, a fixed flow rate of 1.3, positive direction and the wait time from distribution 2.
     */
    public void parseDoor(final String line, List<IDistributedVal<?>> distributions) throws IOException
    {
        final TokenIterator tokens = new TokenIterator(getTokens(line, true));
        // nodeid width r1 r2 flowrate [dir] twait
        final int ixNode = tokens.nextInt();
        final ANode n = d_kb.getNodes().get(ixNode);
        final double effWid = tokens.nextDouble();

        final String strR1 = tokens.next();
        ANode r1 = null;
        if (!strR1.equals("-"))
        {
            final int ixR1 = Integer.parseInt(strR1);
            r1 = d_kb.getNodes().get(ixR1);
        }
        final String strR2 = tokens.next();
        ANode r2 = null;
        if (!strR2.equals("-"))
        {
            final int ixR2 = Integer.parseInt(strR2);
            r2 = d_kb.getNodes().get(ixR2);
        }
        final IDoorFlowrate flowrate = parseFlowrate(tokens);
        final DoorDir onewayDir = parseDoorDir(tokens);
        final String wt = tokens.next();
        IDistributedVal<UnitDouble> waitTime;
        if( wt.equals("-") ) {
            waitTime = null;
        } else {
            waitTime = (IDistributedVal<UnitDouble>)distributions.get(Integer.parseInt(wt));
        }
        
        n.createDoorQueueData(d_kb, getParam(), r1, r2, flowrate, effWid, waitTime);
        n.setDoorDir(onewayDir);
    }

    /**
     * "Infinity" parses to an infinite double and gives the unlimited flow rate; any finite number
     * gives a fixed rate.
     */
    private IDoorFlowrate parseFlowrate(final TokenIterator tokens) throws IOException
    {
        final String frStr = tokens.next();
        if (frStr.equals("-"))
        {
            return null;
        }

        final Double val = Double.parseDouble(frStr);
        return Double.isInfinite(val) ? IDoorFlowrate.UNLIMITED : new IDoorFlowrate.Fixed(val);
    }

    /**
     * Only "dir+", "dir-", "-" or no token are accepted; anything else throws IOException with the
     * text.
     */
    private DoorDir parseDoorDir(final TokenIterator tokens) throws IOException
    {
        if (!tokens.hasMore())
        {
            return null; // compatibility with parsing doors format lacking direction token
        }
        final String dirStr = tokens.next();
        if (dirStr.equals("-"))
        {
            return null;
        }
        if (dirStr.equals("dir+"))
        {
            return DoorDir.POSITIVE;
        }
        if (dirStr.equals("dir-"))
        {
            return DoorDir.NEGATIVE;
        }
        throwexc("Unknown door direction: %s", dirStr);
        assert false;
        return null;
    }

    /**
     * Marks node tokens[0] as a stair with the given rise and tread.
     */
    public void parseStair(String line)
    {
        final String[] tokens = getTokens(line, true);
        final int ixNode = Integer.parseInt(tokens[0]);
        final ANode n = d_kb.getNodes().get(ixNode);
        final double rise = Double.parseDouble(tokens[1]);
        final double tread = Double.parseDouble(tokens[2]);
        n.createStairData(d_kb, rise, tread);
    }

    private static ICurve cc( final double val, final Unit u )
    {
        return new ConstantCurve(new UnitDouble(val, u));
    }

    /**
     * Reads key and value tokens in any order; unknown keys and unknown anim values are skipped. A
     * "poly" type reads a point count and then x y z triples, e.g. "type poly 3 0 0 0 1 0 0 0 1
     * 0". If a diameter or diameter distribution is given a cylinder shape results, and otherwise
     * a polygon body whose height is the average of the height curve, so a polygon shape must give
     * height or heightdist.
     */
    public OccProfileSim.IShapeGen parseOccShape(String line, List<IDistributedVal<?>> distributions) {
        final TokenIterator tokens = new TokenIterator(getTokens(line, " ,=", true));

        String type = "";
        String name = "";
        ICurve shoulderWidth = null;
        Double geomWidth = null;
        ICurve height = null;
        Point3d[] points = new Point3d[0];
        List<Point3d> attachments = Collections.emptyList();
        VehicleBody.AnimType atype = VehicleBody.AnimType.NORMAL;
        String model = null;
        boolean lateral = false;

        // Each coordinate is read in its own statement, which keeps the x, y, z token order.
        Supplier<Point3d> parsePoint = () -> {
            final double x = tokens.nextDouble();
            final double y = tokens.nextDouble();
            final double z = tokens.nextDouble();
            return new Point3d(x, y, z);
        };
        Supplier<Point3d[]> parsePointList = () -> {
            final int pcount = tokens.nextInt();
            final Point3d[] p = new Point3d[pcount];
            for (int m = 0;m < pcount;++m) {
                p[m] = parsePoint.get();
            }
            return p;
        };

        Point3d occAvatarOffset = GeomConstants.PNT3D_ORIGIN;
        Point3d origin = GeomConstants.PNT3D_ORIGIN;

        while (tokens.hasMore()) {
            final String tstr = tokens.next();
            switch (tstr.toLowerCase()) {
            case "name":
                name = tokens.next();
                break;
            case "type":
                type = tokens.next().toLowerCase();
                switch (type) {
                case "poly":
                    points = parsePointList.get();
                    break;
                }
                break;
            case "diameter":
                shoulderWidth = cc( tokens.nextDouble(),SI.METER );
                break;
            case "diameterdist":
                shoulderWidth = (ICurve)distributions.get( tokens.nextInt() );
                break;
            case "height":
                height = cc( tokens.nextDouble(),SI.METER );
                break;
            case "geomdiameter":
                geomWidth = tokens.nextDouble();
                break;
            case "heightdist":
                height = (ICurve)distributions.get( tokens.nextInt() );
                break;
            case "attachedagentspositions":
                attachments = Arrays.asList(parsePointList.get());
                break;
            case "anim":
                final String animtype = tokens.next();
                switch (animtype.toLowerCase()) {
                case "wheelchair":
                    atype = VehicleBody.AnimType.WHEELCHAIR;
                    break;
                case "bed":
                    atype = VehicleBody.AnimType.BED;
                    break;
                }
                break;
            case "model":
                model = tokens.next();
                // The "<shape>" model becomes an empty model name.
                if (model.equals("<shape>")) {
                    model = "";
                }
                break;
            case "occavataroffset":
                occAvatarOffset = parsePoint.get();
                break;
            case "origin":
                origin = parsePoint.get();
                break;
            case "lateral":
                lateral = tokens.nextBoolean();
                break;
            }
        }

        if (shoulderWidth != null) {
            return new OccProfileSim.CylShapeGen( shoulderWidth, geomWidth != null ? new UnitDouble(geomWidth,LENGTH_UNIT) : null, height );
        } else {
            if (!(height instanceof ConstantCurve)) {
                System.err.println("WARNING: Polygon height not specified as a constant - using average instead.");
            }
            double polyHeight = height.getAvg().get(LENGTH_UNIT);
            if (name.isEmpty()) {
                name = "Polygon";
            }
            final VehicleBody vbody = new VehicleBody(name, origin, points, polyHeight, lateral, attachments, atype,
                    occAvatarOffset, model);
            return new OccProfileSim.PolyShapeGen(vbody);
        }
    }
    
    /**
     * A number, or a string holding a number, in the occupant JSON overrides the profile.
     * Otherwise the profile's comfort distance is drawn with the given random source and seed for
     * an occupant of the given radius in meters.
     */
    private float getComfortDist( JSONObject json, Random rnd, long seed,  OccProfileSim parentProfile, double occRadius ) {
        Object ret = json.get( "comfortDist" );
        if( ret instanceof Number ) {
            return ((Number)ret).floatValue();
        } else if( ret instanceof String ) {
            return Float.parseFloat( (String)ret );
        } else {
            return (float)parentProfile.getComfortDistance(rnd, seed, new UnitDouble(occRadius, LENGTH_UNIT) ).get(LENGTH_UNIT);
        }
    }
    
    /**
     * Resolves one occupant property. A value in the occupant JSON wins; when it is absent the
     * value comes from the parent profile, sampled with the given random source and seed when the
     * property is distributed. An optional parser then converts the result to the requested class.
     */
    private static class OccPropParser {
        public final KB kb;
        public final List<AttractorSim> attractors;
        public OccPropParser( KB kb, List<AttractorSim> attractors ) {
            this.kb = kb;
            this.attractors = attractors;
        }
        private Object getOccProp( JSONObject json, Random rnd, long seed, String name, OccProfileSim parentProfile, OccProfileSim.Prop<?> prop, Class<?> targetClass ) {
            return getOccProp(json, rnd, seed, name, parentProfile, prop, targetClass, null);
        }
        private Object getOccProp( JSONObject json, Random rnd, long seed, OccProfileSim parentProfile, OccProfileSim.Prop<?> prop, Class<?> targetClass ) {
            return getOccProp(json, rnd, seed, prop.key.toString(), parentProfile, prop, targetClass);
        }
        /**
         * The unit only applies to UnitDouble values taken from the profile; inline JSON values
         * are taken as already in that unit.
         */
        private Object getOccProp( JSONObject json, Random rnd, long seed, String name, OccProfileSim parentProfile, OccProfileSim.Prop<?> prop, Class<?> targetClass, Unit unit ) {
            Object ret = json.get(name);
            return getOccProp(ret, rnd, seed, parentProfile, prop, targetClass != null ? (jsonVal -> parseValue(jsonVal, targetClass)) : null, unit);
        }
        private Object getOccProp( Object ret, Random rnd, long seed, OccProfileSim parentProfile, OccProfileSim.Prop prop, Function<Object, Object> parser, Unit unit ) {
            // With a null prop an absent JSON value stays null.
            if( ret == null && prop != null ) {
                Object profileProp;
                if( prop.isDistributed() ) {
                   profileProp = parentProfile.getDistVal(prop, rnd, seed);
                } else if( prop == OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE || prop == OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK ) {
                    profileProp = OccProfileSim.getDistAttractorSusceptibility(kb, prop, (Function)parentProfile.getProperty(prop), attractors, seed, true);
                } else {
                    profileProp = parentProfile.getProperty(prop);
                }

                if (prop == OccProfileSim.PROP_PRINT_EXTRA_OUTPUT)
                {
                    // The profile stores this flag as Boolean, but occupants read it as an
                    // Integer, so it becomes 1 or 0.
                    profileProp = (Boolean) profileProp ? 1 : 0;
                }
                else if (profileProp instanceof OccProfileSim.Spacing)
                {
                    // A Spacing property is replaced by a value sampled from it.
                    profileProp = parentProfile.getSpacingVal(rnd, seed);
                }
                if (profileProp instanceof UnitDouble) {
                    profileProp = unit != null ? ((UnitDouble) profileProp).getValue(unit) : ((UnitDouble) profileProp).getValueNoUnit();
                }
                ret = profileProp;
            }
            if( parser != null ) {
                // A parser result of null falls back to the unconverted value.
                Object v = parser.apply(ret);
                if( v != null ) {
                    return v;
                }
            }
            return ret;
        }
    }
    
    /**
     * Returns the value unchanged when it is null or already of the target class. Strings are
     * parsed and other numbers converted, so Long 3 becomes 3.0 as Double and "0.5" becomes 0.5. A
     * Point3f comes from a string such as "(0.2, 0.4, 1)", and an enum from its exact constant
     * name.
     */
    private static <T> T parseValue( Object ret, Class<T> targetClass ) {
        if( ret == null || targetClass.equals(ret.getClass()) ) {
            return (T)ret;
        } else {
            final boolean retString = ret.getClass().equals(String.class);
            if (targetClass.equals(Double.class))
            {
                return retString ? (T) Double.valueOf(Double.parseDouble((String) ret)) : (T) Double.valueOf(((Number) ret).doubleValue());
            }
            if (targetClass.equals(Float.class))
            {
                return retString ? (T) Float.valueOf(Float.parseFloat((String) ret)) : (T) Float.valueOf(((Number) ret).floatValue());
            }
            if (targetClass.equals(Integer.class))
            {
                return retString ? (T) Integer.valueOf(Integer.parseInt((String) ret)) : (T) Integer.valueOf(((Number) ret).intValue());
            }
            if (targetClass.equals(Long.class))
            {
                return retString ? (T) Long.valueOf(Long.parseLong((String) ret)) : (T) Long.valueOf(((Number) ret).longValue());
            }
            if (targetClass.equals(Boolean.class))
            {
                return retString ? (T) Boolean.valueOf(Boolean.parseBoolean((String) ret)) : (T) ret;
            }
            if (targetClass.equals(Point3f.class))
            {
                final StringTokenizer st = new StringTokenizer((String) ret, "(), ");
                return (T) new Point3f(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()));
            }
            if(Enum.class.isAssignableFrom(targetClass) && ret instanceof String ) {
                return (T)Enum.valueOf((Class)targetClass, (String)ret);
            }
            assert false;
            return null;
        }
    }
    /**
     * An absent key gives defVal; a key present with a null value gives null.
     */
    private static <T> T parseValue( JSONObject obj, String key, T defVal, Class<T> targetClass ) {
        if( !obj.containsKey(key) ) {
            return defVal;
        } else {
            return parseValue(obj.get(key), targetClass);
        }
    }
    
    /**
     * Maps each index in the array to items at that position, collapsing repeats by identity.
     */
    private <T> Set<T> parseUnorderedSet( JSONArray array, List<T> items ) {
        Set<T> restrictedComps = new IdentityHashSet<>();
        for( int i = 0; i < array.size(); ++i ) {
            restrictedComps.add(items.get((int)(long)((Long)array.get(i))));
        }
        return restrictedComps;
    }
    
    /**
     * Both an absent key and a null value give defVal.
     */
    private static <T> T getCustomOccProp( JSONObject json, String key, Class<T> targetClass, T defVal ) {
        Object jsonVal = json.get(key);
        if( jsonVal == null ) {
            return defVal;
        } else {
            return parseValue(jsonVal, targetClass);
        }
    }
    
    /**
     * The occupant line is JSON giving a profile index, behavior index, name, space separated
     * location "x y z" and optional overrides. Missing seeds are drawn at random, and the
     * orientation seed defaults to the main seed. OccAdder may reject the occupant, which returns
     * null; otherwise each property is taken from the JSON or from the profile. Stair and ramp
     * settings are finally packed into pooled SlopeSpeed objects.
     */
    public Occupant parseOccFromJson( KB kb, String line, OccAdder adder, Random seedGen, Random priorityGen, List<OccProfileSim> profiles, List<BehaviorSim> behaviors,
                                    List<IFunction1d> functions, List<OccProfileSim.IShapeGen> occShapes, HashMap<Integer, String> aeTeamNameMap, List<AttractorSim> attractors, Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap, Map<Integer, Function<AttractorSim, IDistributedVal<UnitDouble>>> attrSuscpMap) throws IOException {
        
        OccPropParser opp = new OccPropParser(kb, attractors);
        try {
            JSONObject json = getJsonLine(line, true);
            // Unseeded, but every profile draw below passes an explicit seed along with it.
            final Random rnd = new Random();
            OccProfileSim parentProfile = profiles.get( (int)(long)((Long)json.get("profile")) );
            Long rseed = (Long)json.get("rseed");
            if( rseed == null ) {
                rseed = theUtil.randomSeed(rnd);
            }
            final long frseed = rseed;
            Long orientSeed = (Long)json.get("orientSeed");
            if( orientSeed == null ) {
                orientSeed = rseed;
            }
            
            String name = (String)json.get("name");
            int behaviorIx = (int)(long)((Long)json.get("behavior"));
            BehaviorSim behavior = behaviors.get(behaviorIx);
            String ptString = (String)json.get("loc");
            StringTokenizer st = new StringTokenizer(ptString, " ");
            Point3d pt = new Point3d(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()));

            IFunction1d fundamental = KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;
            IFunction1d stairFracUp = KnownFuncs.SFPE_STAIR_FUNCTION;
            IFunction1d stairFundUp = null;

            IFunction1d stairFracDown = KnownFuncs.SFPE_STAIR_FUNCTION;
            IFunction1d stairFundDown = null;
            
            IFunction1d rampFracUp = KnownFuncs.SFPE_RAMP_FUNCTION;
            IFunction1d rampFundUp = null;

            IFunction1d rampFracDown = KnownFuncs.SFPE_RAMP_FUNCTION;
            IFunction1d rampFundDown = null;
            
            // Returns null when the adder rejects the occupant, e.g. for its location; none of the
            // properties below are read then.
            Occupant occ = adder.add(name, rseed, orientSeed, parentProfile, behavior, pt, d_kb);
            if (occ == null) {
                return null;
            }

            String modelid = (String) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_OCCMODEL.key, parentProfile, OccProfileSim.PROP_OCCMODEL, String.class);
            // The "<null>" model id means the occupant has no avatar.
            occ.avatar = modelid.equals("<null>") ? null : modelid;
            
            occ.maxVel = (Float) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_MAXVEL.key, parentProfile, OccProfileSim.PROP_MAXVEL, Float.class, VEL_UNIT);
            // Stored as the reciprocal of the acceleration time, so 0.5 s gives 2.0 per second.
            occ.accelFactor = 1f / (Float) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_ACCEL_TIME.key, parentProfile, OccProfileSim.PROP_ACCEL_TIME, Float.class, TIME_UNIT);
            
            Double occDiameter = getCustomOccProp(json, INLINE_PROP_DIAMETER, Double.class, null);
            if( occDiameter != null ) {
                Double geomDiam = getCustomOccProp(json, INLINE_PROP_GEOM_DIAMETER, Double.class, occDiameter);
                Double height = getCustomOccProp(json, INLINE_PROP_HEIGHT, Double.class, 1.8288);
                // Diameters are halved into radii: a 0.5 m diameter gives a 0.25 m radius; the
                // geometric diameter defaults to the diameter and the height to 1.8288 m.
                occ.bodyShape = new CylinderShape(pt, occDiameter * 0.5, geomDiam * 0.5, height, occ.orient, occ.id);
            } else {
                Object bodyShapeProp = opp.getOccProp(json, rnd, rseed, parentProfile, OccProfileSim.PROP_SHAPE, null);
                OccProfileSim.IShapeGen bodyShape;
                if (bodyShapeProp instanceof OccProfileSim.IShapeGen) {
                    bodyShape = (OccProfileSim.IShapeGen)bodyShapeProp;
                } else {
                    // A profile shape comes either as a built generator or as an index into the
                    // parsed shape list.
                    bodyShape = occShapes.get(((Number)bodyShapeProp).intValue());
                }
                occ.bodyShape = bodyShape.generateShape(occ, rnd, rseed, d_kb);
            }
            
            Object speedInSmokeParseProp = opp.getOccProp(json, rnd, rseed, parentProfile, OccProfileSim.PROP_SPEED_IN_SMOKE, null);
            if (speedInSmokeParseProp instanceof SpeedInSmokeSim) {
                occ.smokeSpeed = (SpeedInSmokeSim)speedInSmokeParseProp;
            } else {
                assert speedInSmokeParseProp instanceof JSONObject;
                // A JSON speed-in-smoke value is parsed here; a value that is already a
                // SpeedInSmokeSim is used as is.
                occ.smokeSpeed = parseSpeedInSmokeJson(speedInSmokeParseProp, functions);
            }

            Point3f c = (Point3f) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_COLOR.key, parentProfile, OccProfileSim.PROP_COLOR, Point3f.class);
            // Color components are converted to bytes and pooled, so occupants of equal color
            // share one Color3b.
            occ.visColor = finalizeColor(new Color3b(theUtil.toCCb(c.x), theUtil.toCCb(c.y), theUtil.toCCb(c.z)));
            
            occ.reacTime = (Float) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_REAC_TIME.key, parentProfile, null, Float.class, TIME_UNIT);
            
            double priority = (Double) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_PRIORITY_LEVEL.key, parentProfile, OccProfileSim.PROP_PRIORITY_LEVEL, Double.class);

            occ.minSqueezeFactor = (Float) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST.key, parentProfile, OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST, Float.class, Unit.ONE);
            
            occ.persistTime = (Float) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_PERSIST_TIME.key, parentProfile, OccProfileSim.PROP_PERSIST_TIME, Float.class, TIME_UNIT);
            occ.collisionResponseTime = (Float) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_COLLISION_RESPONSE_TIME.key, parentProfile, OccProfileSim.PROP_COLLISION_RESPONSE_TIME, Float.class, TIME_UNIT);
            
            // Uses the body radius, so it must follow the body shape.
            occ.comfortDist = getComfortDist(json, rnd, rseed, parentProfile, occ.bodyShape.getOccRadius());
            
            occ.socialDist = (Float) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_SOCIAL_DIST.key, parentProfile, OccProfileSim.PROP_SOCIAL_DIST, Float.class, LENGTH_UNIT);
            occ.slowFactor = (Float) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_SLOW_FACTOR.key, parentProfile, OccProfileSim.PROP_SLOW_FACTOR, Float.class, Unit.ONE);
            occ.reqAssistedBy = (Boolean) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_ASSIST.key, parentProfile, OccProfileSim.PROP_ASSIST, Boolean.class);
            occ.requiresAssistance = (Boolean) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_REQUIRES_ASSISTANCE.key, parentProfile, OccProfileSim.PROP_REQUIRES_ASSISTANCE, Boolean.class);
            occ.obeyOnewayDoors = (Boolean) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_OBEY_ONEWAY_DOORS.key, parentProfile, OccProfileSim.PROP_OBEY_ONEWAY_DOORS, Boolean.class);
            occ.movingTerrainPref = (EscalatorPreference)opp.getOccProp(json, rnd, rseed, (String)OccProfileSim.PROP_ESCALATOR_PREF.key, parentProfile, OccProfileSim.PROP_ESCALATOR_PREF, EscalatorPreference.class);
            
            occ.localQueueTimeFactor = (Double) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR.key, parentProfile, OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR, Double.class, Unit.ONE);
            occ.localTravelTimeFactor = (Double) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR.key, parentProfile, OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR, Double.class, Unit.ONE);
            occ.tailTimeFactor = (Double) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_TAIL_TIME_FACTOR.key, parentProfile, OccProfileSim.PROP_TAIL_TIME_FACTOR, Double.class, Unit.ONE);
            occ.currDoorFactor = (Double) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_CURR_DOOR_PREF.key, parentProfile, OccProfileSim.PROP_CURR_DOOR_PREF, Double.class, Unit.ONE);
            occ.distTravelledFactor = (Double) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_CURRENT_ROOM_DIST_PENALTY.key, parentProfile, null, Double.class, LENGTH_UNIT);
            occ.boundaryLayer = (Float) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_BOUNDARY_LAYER.key, parentProfile, OccProfileSim.PROP_BOUNDARY_LAYER, Float.class, LENGTH_UNIT);

            occ.outputTimeHistory = (Integer)opp.getOccProp(json, rnd, rseed, (String)OccProfileSim.PROP_PRINT_EXTRA_OUTPUT.key, parentProfile, OccProfileSim.PROP_PRINT_EXTRA_OUTPUT, Integer.class, Unit.ONE);

            // A number indexes the restriction map, a profile value may already be a
            // CompRestrictions, and anything else leaves the occupant's field unchanged.
            Object compRest = opp.getOccProp(json, rnd, rseed, (String)OccProfileSim.PROP_RESTRICTED_COMPONENTS.key, parentProfile, OccProfileSim.PROP_RESTRICTED_COMPONENTS, null);
            if( compRest instanceof Number ) {
                occ.compRestrictions = compRestrictionsMap.get(((Number)compRest).intValue());
            } else if( compRest instanceof OccProfileSim.CompRestrictions ) {
                occ.compRestrictions = (OccProfileSim.CompRestrictions)compRest;
            }
            
            // A profile value comes back as a function and passes through; an inline value is a
            // JSON string parsed with Double values against every attractor the KB holds, with no
            // curve list.
            Function<OccProfileSim.OccProp<Function<AttractorSim, IDistributedVal<UnitDouble>>>, Function<AttractorSim, Double>> getAttrSuscp = (prop) -> (Function<AttractorSim, Double>)opp.getOccProp(json.get(prop.key.toString()), rnd, frseed, parentProfile, prop, jsonVal -> {
                if( jsonVal instanceof Function ) {
                    return jsonVal;
                }
                assert jsonVal instanceof String;
                    
                try {
                    return parseAttrSuscp(jsonVal.toString(), Double.class, kb.getAllAttractors(), Collections.emptyList());
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }, Unit.ONE);

            occ.attractorSuscSeek = getAttrSuscp.apply(OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK);
            occ.attractorSuscIdle = getAttrSuscp.apply(OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE);
                       
            double elevatorWaitTime = (Double) opp.getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_ELEVATOR_WAIT_TIME.key, parentProfile, OccProfileSim.PROP_ELEVATOR_WAIT_TIME, Double.class);
            occ.elevatorWaitTime = new OccProfileSim.ElevatorWaitTime(elevatorWaitTime);
            
            // Each function is taken from the occupant's own function index first and otherwise
            // from the profile; stair and ramp fundamentals in the profile are functions of the
            // profile and are applied to it.
            fundamental = safeGetFunc(functions, json.get((String) OccProfileSim.PROP_FUNDAMENTAL.key));
            if( fundamental == null ) {
                fundamental = (IFunction1d) parentProfile.getProperty(OccProfileSim.PROP_FUNDAMENTAL);
            }
            stairFracUp = safeGetFunc(functions, json.get((String) OccProfileSim.PROP_STAIR_SPEED_UP.key));
            if( stairFracUp == null ) {
                stairFracUp = (IFunction1d) parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP);
            }
            stairFundUp = safeGetFunc(functions, json.get((String) OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP.key));
            if( stairFundUp == null ) {
                stairFundUp = ((OccProfileSim.IProfileFunction)parentProfile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP)).apply(parentProfile);
            }
            stairFracDown = safeGetFunc(functions, json.get((String) OccProfileSim.PROP_STAIR_SPEED_DOWN.key));
            if( stairFracDown == null ) {
                stairFracDown = (IFunction1d) parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN);
            }
            stairFundDown = safeGetFunc(functions, json.get((String) OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN.key));
            if( stairFundDown == null ) {
                stairFundDown = ((OccProfileSim.IProfileFunction)parentProfile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN)).apply(parentProfile);
            }
            
            rampFracUp = safeGetFunc(functions, json.get((String) OccProfileSim.PROP_RAMP_SPEED_UP.key));
            if( rampFracUp == null ) {
                rampFracUp = (IFunction1d) parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP);
            }
            rampFundUp = safeGetFunc(functions, json.get((String) OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP.key));
            if( rampFundUp == null ) {
                rampFundUp = ((OccProfileSim.IProfileFunction)parentProfile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP)).apply(parentProfile);
            }
            rampFracDown = safeGetFunc(functions, json.get((String) OccProfileSim.PROP_RAMP_SPEED_DOWN.key));
            if( rampFracDown == null ) {
                rampFracDown = (IFunction1d) parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN);
            }
            rampFundDown = safeGetFunc(functions, json.get((String) OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN.key));
            if( rampFundDown == null ) {
                rampFundDown = ((OccProfileSim.IProfileFunction)parentProfile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN)).apply(parentProfile);
            }
           
            // An inline "x y z" string sets the orientation directly; otherwise an angle is drawn
            // from the profile with the orientation seed and the unit X vector is rotated by it
            // about the origin.
            String orientString = (String)json.get((String) OccProfileSim.PROP_INIT_ORIENT.key);
            if( orientString != null ) {
                st = new StringTokenizer(orientString, " ");
                occ.orient = new Vector3d(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()));
            } else {
                double angleRad = ((UnitDouble)parentProfile.getDistVal(OccProfileSim.PROP_INIT_ORIENT, rnd, orientSeed)).getValue(SI.RADIAN);
                Vector3d orient = new Vector3d(1, 0, 0);
                Inter.rotateTuple2D(orient, (float)angleRad, new Point3d(0, 0, 0));
                occ.orient = orient;
            }


            // A stair or ramp fundamental that is still null falls back to the general fundamental
            // diagram.
            if( stairFundUp == null ) {
                stairFundUp = fundamental;
            }
            if( stairFundDown == null ) {
                stairFundDown = fundamental;
            }
            if( rampFundUp == null ) {
                rampFundUp = fundamental;
            }
            if( rampFundDown == null ) {
                rampFundDown = fundamental;
            }
            occ.fundamental = fundamental;
            occ.stairSpeed = finalizeSlopeSpeed(new SlopeSpeed(stairFracUp, stairFundUp, stairFracDown, stairFundDown));
            occ.rampSpeed = finalizeSlopeSpeed(new SlopeSpeed(rampFracUp, rampFundUp, rampFracDown, rampFundDown));
            
            // A NaN priority is replaced by a value drawn from the shared priority generator, so
            // it depends on occupant order in the file.
            if( Double.isNaN(priority) ) {
                priority = OccPriority.init(0, priorityGen.nextDouble());
            }
            occ.priority = priority;
            
            return occ;
        } catch (IOException e) {
            throw new IOException(e);
        } 
    }
    /**
     * A null index means no inline function; otherwise it must be a Long indexing the function
     * list.
     */
    private IFunction1d safeGetFunc(List<IFunction1d> functions, Object index) {
        if (index == null) {
            return null;
        } else {
            return functions.get((int)(long)((Long)index));
        }
    }
    private SlopeSpeed finalizeSlopeSpeed( SlopeSpeed speed ) {
        return finalizePoolItem(d_slopeSpeedPool, speed);
    }
    private Color3b finalizeColor( Color3b color ) {
        return finalizePoolItem(d_colorPool, color);
    }
    /**
     * putIfAbsent returns the instance already stored for an equal key, so the first instance seen
     * is the one handed out. For example, a second occupant with the same color gets the first
     * occupant's Color3b.
     */
    private <T> T finalizePoolItem( Map<T, T> pool, T item ) {
        T eitem = pool.putIfAbsent(item, item);
        return eitem != null ? eitem : item;
    }
    /**
     * Scales a 0 to 1 fraction and truncates: 0.5 gives 127; 1.0 gives 255, which as a signed byte
     * reads -1.
     */
    private static byte parseColorComp( final String val )
    {
        final float fval = Float.parseFloat(val);
        return (byte)(int)(fval * 255f);
    }

    /**
     * Vertex positions in pList are the indices that mesh triangles and edges use.
     */
    public Point3d parseVert(final String line)
    {
        final String[] tokens = getTokens(line, true);
        return new Point3d(Double.parseDouble(tokens[0]), Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2]));
    }

    /**
     * The line is "ix: node type v1 v2 v3", where type is open, stair or ramp, ignoring case; any
     * other type passes a null terrain. Accepted triangles get the next file-order number, and the
     * builder refusing one prints a message and returns false.
     */
    public boolean parseMeshTri(final MeshBuilder mb, final String line)
    {
        final String[] tokens = getTokens(line, true);
        final String strNode = tokens[0];
        final String type = tokens[1];
        Tri.Terrain terrain = null;
        if (type.equalsIgnoreCase("open"))
        {
            terrain = Tri.Terrain.OPEN;
        }
        else if (type.equalsIgnoreCase("stair"))
        {
            terrain = Tri.Terrain.STAIR;
        }
        else if (type.equalsIgnoreCase("ramp"))
        {
            terrain = Tri.Terrain.RAMP;
        }
        final int iv1 = Integer.parseInt(tokens[2]);
        final int iv2 = Integer.parseInt(tokens[3]);
        final int iv3 = Integer.parseInt(tokens[4]);
        final int nodeIx = Integer.parseInt(strNode);
        final ANode node = d_kb.getNodes().get(nodeIx);
        final MeshBuilder.MTri mtri = mb.addTri(node, terrain, iv1, iv2, iv3, null);
        if (mtri != null)
        {
            d_triFileOrder.put(d_triFileOrder.size(), mtri);
            return true;
        }
        else
        {
            // The number printed is the count of accepted triangles, i.e. the number this triangle
            // would have taken.
            System.err.printf("[SimpleParser.parseMeshTri()] unable to add triangle %s%n", d_triFileOrder.size());
            return false;
        }
    }

    private Point3d parsePoint3d(final TokenIterator tokens) throws IOException
    {
        return new Point3d(tokens.nextDouble(), tokens.nextDouble(), tokens.nextDouble());
    }
    
    private Vector3d parseVector3d(final TokenIterator tokens) throws IOException {
        return new Vector3d(tokens.nextDouble(), tokens.nextDouble(), tokens.nextDouble());
    }

    private Point2d parsePoint2d(final TokenIterator tokens) throws IOException
    {
        return new Point2d(tokens.nextDouble(), tokens.nextDouble());
    }
    
    private Vector2d parseVector2d(final TokenIterator tokens) throws IOException {
        return new Vector2d(tokens.nextDouble(), tokens.nextDouble());
    }

    private double[] parseDoubles(TokenIterator tokens, int count) throws IOException {
        double[] result = new double[count];
        for (int m = 0;m < count;++m) {
            result[m] = tokens.nextDouble();
        }
        return result;
    }

    /**
     * Parentheses, spaces and commas all split, so "(1, 2, 3)" gives the point (1, 2, 3).
     */
    private static Point3d parsePoint3d(final String str)
    {
        return parsePoint3d(str, "() ,");
    }

    private static Point3d parsePoint3d(final String str, final String delimiters)
    {
        final List<String> tokens = CSVLineParser.parse(str, delimiters, "");
        return new Point3d(Double.parseDouble(tokens.get(0)), Double.parseDouble(tokens.get(1)), Double.parseDouble(tokens.get(2)));
    }
    
    private static Vector3d parseVector3d( final String str, final String delimiters ) {
        final List<String> tokens = CSVLineParser.parse(str, delimiters, "");
        return new Vector3d(Double.parseDouble(tokens.get(0)), Double.parseDouble(tokens.get(1)), Double.parseDouble(tokens.get(2)));
    }

    /**
     * Always throws; since Java cannot tell that it never returns, callers still put a return
     * after it.
     */
    private static void throwexc( String format, Object ... args ) throws IOException {
        throw new IOException( String.format(format, args) );
    }
    
    /**
     * "nearest" or "any", in any case, gives null. Otherwise the node indices in the string are
     * resolved in order into a collection that cannot be modified.
     */
    private Collection<ANode> parseNodeList(final String str)
    {
        if (str.equalsIgnoreCase("nearest") || str.equalsIgnoreCase("any"))
        {
            return null;
        }
        final List<String> tokens = CSVLineParser.parse(str, "() ,", "");

        Collection<ANode> allowedExits = new ArrayDeque<>();

        for (String node : tokens)
        {
            final int ixGoal = Integer.parseInt(node);
            final ANode exit = d_kb.getNodes().get(ixGoal);
            allowedExits.add(exit);
        }

        return Collections.unmodifiableCollection(allowedExits);
    }

    private static String format(Point3d p)
    {
        return String.format("(%.2f, %.2f, %.2f)", p.x, p.y, p.z);
    }
    
    /**
     * Adds goal lookup tables to the profile tables. changeBehaviorIdMap starts empty and is
     * filled by parseGoal with each ChangeBehaviorGoal's urn index for finalizeBehavior.
     */
    private static class ParseGoalInfo extends ParseProfileInfo
    {

        public final List<AssistedEvacTeam> teams;
        
        public final List<Counter> counters;
        
        public final TagGenerator tags;

        public final List<OccGroup> groups;

        public final List<OccGroupType> groupTypes;
        
        public final List<OccTarget> occTargets;

        public final Map<ChangeBehaviorGoal, Integer> changeBehaviorIdMap;
        
        public ParseGoalInfo( ParseProfileInfo ppi, List<AssistedEvacTeam> teams, List<Counter> counters, TagGenerator tags, List<OccGroup> groups, List<OccGroupType> groupTypes, List<OccTarget> occTargets) {
            super(ppi.functions, ppi.distributions, ppi.occShapes, ppi.aeTeamNameMap, ppi.compRestrictionsMap, ppi.attrRestrictionsMap);
            this.counters = counters;
            this.teams = teams;
            this.tags = tags;
            this.groups = groups;
            this.groupTypes = groupTypes;
            this.occTargets = occTargets;
            
            changeBehaviorIdMap = new HashMap<>();
        }
    }

    /**
     * Maps tag names to tags, starting with the KB's predefined tags. getTag creates a
     * non-predefined tag, named and described by the name, for any unknown name.
     */
    private static class TagGenerator {

        public final Map<String,Tag> tags;
        
        public TagGenerator( final KB kb ) {
            tags = new LinkedHashMap<>();
            for( PredefTag ptag : PredefTag.values() ) {
                final Tag tag = kb.getPredefTag(ptag);
                add(tag);
            }
        }
        public void add( final Tag tag ) {
            tags.put(tag.name, tag);
        }
        private static final Function<String,Tag> s_newTag = (final String name) -> new Tag(name, name, false);
        public Tag getTag( final String name ) {
            return tags.computeIfAbsent(name, s_newTag);
        }
        /**
         * Only non-predefined tags are handed to the KB.
         */
        public void finish( final KB kb ) {
            kb.addTags(theUtil.filter(tags.values(), t->!t.predefined));
        }
    }
    
    /**
     * Drops one pair of enclosing parentheses, then splits on spaces and commas with quote and
     * parenthesis grouping and backslash escapes, so "(exit1, exit2)" gives the tags exit1 and
     * exit2. Unknown names create new tags, and a predefined tag throws IOException unless
     * predefAllowed, which node tags pass as false and goal tags as true.
     */
    private static Set<Tag> getTags( String tagStr, final TagGenerator tagGen, final boolean predefAllowed ) throws IOException {
        
        if( tagStr.startsWith("(") && tagStr.endsWith(")") ) { //strip leading and trailing parens if they exist
            tagStr = tagStr.substring(1, tagStr.length()-1);
        }
        final TokenIterator tagToks = new TokenIterator(CSVLineParser.parse( new ArrayList<>(), tagStr, " ,", "\"\"()", null, '\\', 0 ));
        final Set<Tag> tags = new LinkedHashSet<>();
        while( tagToks.hasMore() ) {
            final String stag = tagToks.next();
            final Tag tag = tagGen.getTag(stag);
            if( tag.predefined && !predefAllowed ) {
                throwexc("May not used pre-defined tag: %s", tag.name);
            }
            tags.add(tag);
        }
        return tags;
    }
    
    /**
     * The goal keyword is matched ignoring case, and the tokens after it depend on it. Quotes and
     * parentheses group, which is why GOTO POINT can read its whole point from one token. Objects
     * named by index must already be parsed, except CHANGE_BEHAVIOR targets, which are resolved
     * later. currGoals is the behavior's list of goals parsed so far.
     */
    private IGoal parseGoal(String goalStr, final ParseGoalInfo pgi, List<IGoal> currGoals, List<OccProfileSim> profiles, List<IDistributedVal<?>> distributions) throws IOException {
        
        TokenIterator toks = new TokenIterator(CSVLineParser.parse( new ArrayList<>(), goalStr, " ,", "()\"\"", null, '\\', 3 ));
        JSONParser jsonParser = new JSONParser();
        String tok = toks.next();
        switch (tok.toUpperCase())
        {
        case "GOTO": {
            tok = toks.next();
            switch (tok.toUpperCase())
            {
            case "POINT": {
                final Point3d pt = parsePoint3d(toks.next());
                final double r = toks.nextDouble();
                final Tri tri = d_kb.getMesh().getTri(pt);
                if (tri == null) {
                    // A point off the navigation mesh fails the behavior with a localized message.
                    throwexc(Intl.intl("GOTO POINT, %s, is not located on navigation mesh."), format(pt));
                }
                return new PointGoal(new TriPoint(tri, pt), r);
            }
            case "OCCUPANT": {
                final int occId = toks.nextInt();
                final double r = toks.nextDouble();
                // The target follows the occupant with this id, within radius r.
                return new PointGoal(new ITpSource.AgentTpSource(d_kb, occId), r);
            }
            case "EXIT":
                final Collection<ANode> nodes = parseNodeList(toks);
                return new ExitGoal(nodes);
            case "ROOM":
                final Collection<ANode> rooms = parseNodeList(toks);
                return new RoomGoal(rooms);
            case "ELEVATOR": {
                // curr only peeks, so "ANY" is not consumed; otherwise every remaining token is an
                // elevator index.
                final boolean anyElev = toks.curr().equalsIgnoreCase("ANY");
                List<IElevator> elevs;
                if (anyElev) {
                    elevs = d_kb.getElevatorModel().getElevators();
                }
                else {
                    elevs = new ArrayList<>();
                    while (toks.hasMore()) {
                        int index = toks.nextInt();
                        IElevator elevator = d_kb.getElevatorModel().getElevator(index);
                        elevs.add(elevator);
                    }
                    elevs = Collections.unmodifiableList(elevs);
                }
                return new ElevatorGoal(d_kb, anyElev, elevs);
            }
            case "QUEUE": {
                final int qIx = Integer.parseInt(toks.next());

                QMetaQueue q;
                // One index runs over base queues and then meta queues: with 3 base queues, index
                // 4 names meta queue 1.
                if (qIx >= d_kb.getBaseQueueSize()) {
                    q = d_kb.getMetaQueues().get(qIx - d_kb.getBaseQueueSize());
                }
                else {
                    q = d_kb.getBaseQueues().get(qIx);
                }

                return new QueueGoal(q);
            }
            case "OCCTARGETS": {
                // Both preferences must be exact enum names; the remaining tokens index occupant
                // targets.
                OccTargetGoal.DistancePref distPref = OccTargetGoal.DistancePref.valueOf(toks.next());
                OccTargetGoal.PriorityPref priorityPref = OccTargetGoal.PriorityPref.valueOf(toks.next());
                Set<OccTarget> locs = new LinkedIdentityHashSet<>();
                while (toks.hasMore()) {
                    locs.add(pgi.occTargets.get(toks.nextInt()));
                }
                if (locs.isEmpty()) {
                    locs = Collections.emptySet();
                }
                return new OccTargetGoal(locs, distPref, priorityPref);
            }
            default:
                // Without a keyword the token itself is the node list, such as "nearest" or "(1,
                // 2)".
                final Collection<ANode> nodes2 = parseNodeList(tok);
                return new ExitGoal(nodes2);
            }
        }
        case "WAIT": {
            // The token is only peeked here. A plain WAIT skips one label when two or more tokens
            // remain and reads the duration from the next, so "WAIT X 12.5" waits 12.5; "WAIT
            // CURVE 3" waits a time drawn from distribution 3.
            tok = toks.curr();
            if (tok.equalsIgnoreCase("POINT")) {
                toks.next();
                toks.next();
            }
            if (tok.equalsIgnoreCase("CURVE")) {
                toks.next();
                return new WaitGoal( (IDistributedVal<UnitDouble>)pgi.distributions.get(toks.nextInt()) );
            }
            else
            {
                if( toks.getRemaining() >= 2 ) {
                    toks.next();
                }
                final double t = toks.nextDouble();
                return new WaitGoal(t);
            }
        }
        case "WAIT_UNTIL":
            tok = toks.curr();
            if (tok.equalsIgnoreCase("IWaitUntilSrc.SIMPLE")) {
                toks.next();
                ICurve waitCurve = (ICurve)pgi.distributions.get( toks.nextInt() );
                return new WaitUntilGoal( new IWaitUntilSrc.SimpleWaitUntilSrc(waitCurve) );
            } else if (tok.equalsIgnoreCase("IWaitUntilSrc.CYCLE")) {
                toks.next();
                ICurve firstWait = (ICurve)pgi.distributions.get( toks.nextInt() );
                ICurve interval = (ICurve)pgi.distributions.get( toks.nextInt() );
                return new WaitUntilGoal( new IWaitUntilSrc.CycledWaitUntilSrc(firstWait, interval) );
            } else if (tok.equalsIgnoreCase("IWaitUntilSrc.LIST")) {
                // The first curve index is read right after the source token, so at least one
                // index is required; every remaining token is another index.
                List<ICurve> curves = new ArrayList<>();
                // skip the source type token
                String next = toks.next();
                next = toks.next();
                Integer nextInt = Integer.parseInt(next);
                while ( nextInt != null || toks.hasMore() ) {
                    
                    int ixCurve = nextInt != null ? nextInt : toks.nextInt();
                    nextInt = null;
                    
                    ICurve curve = (ICurve)pgi.distributions.get( ixCurve );
                    curves.add( curve );
                }
                return new WaitUntilGoal( new IWaitUntilSrc.ListedWaitUntilSrc(curves) );
            }
            break;
        case "WAIT_INTERVAL": {
            final double t = toks.nextDouble();
            return new WaitIntervalGoal(t);
        }
        case "WAIT_UNTIL_INSIDE": {
            // Every remaining token is a node index.
            final Collection<ANode> rooms = new ArrayList<>();
            while (toks.hasMore()) {
                int ixNode = toks.nextInt();
                ANode room = d_kb.getNodes().get(ixNode);
                rooms.add(room);
            }
            return new WaitUntilInsideGoal(rooms);
        }
        case "TAG":
            final String tagStr = toks.next();
            Set<Tag> tags = getTags(tagStr, pgi.tags, true);
            return new ChangeTagGoal(ChangeTagGoal.Op.TAG, tags);
        case "UNTAG":
            final String tagStr2 = toks.next();
            Set<Tag> tags2 = getTags(tagStr2, pgi.tags, true);
            return new ChangeTagGoal(ChangeTagGoal.Op.UNTAG, tags2);
        case "WAIT_UNTIL_ALL_TAGGED":
            final String tagStr3 = toks.next();
            Set<Tag> tags3 = getTags(tagStr3, pgi.tags, true);
            // The wait needs at least one tag; it accepts every occupant source and every
            // occupant.
            if (tags3.isEmpty()) {
                throw new IOException("No tags specified");
            }
            final Predicate<Tag> tagFilter = Filters.accept(tags3);
            Predicate<OccSource> occSourceFilter = Predicates.alwaysTrue();
            Predicate<inferno.sim.OccAgent> occFilter = Predicates.alwaysTrue();
            return new WaitUntilTaggedGoal(occSourceFilter,occFilter,tagFilter);
        case "WAIT_COUNTER":
            // Operators must be written exactly as shown. BigDecimal.valueOf goes through the
            // double's shortest string form, so 0.1 compares as exactly 0.1.
            final Counter counter = pgi.counters.get(toks.nextInt());
            final String op = toks.next();
            final double rval = toks.nextDouble();
            ComparePredicate.Type type;
            switch (op) {
            case "<":
                type = ComparePredicate.Type.LESS;
                break;
            case "<=":
                type = ComparePredicate.Type.LEQUAL;
                break;
            case ">":
                type = ComparePredicate.Type.GREATER;
                break;
            case ">=":
                type = ComparePredicate.Type.GEQUAL;
                break;
            case "==":
                type = ComparePredicate.Type.EQUAL;
                break;
            default:
                throw new IOException(String.format("Unknown counter condition: %s", op));
            }
            final ComparePredicate<BigDecimal, BigDecimal> condition = new ComparePredicate<>(type, BigDecimal.valueOf(rval));
            return new WaitForCounterGoal(counter,condition);
        case "CHANGE_COUNTER":
            final Counter counter2 = pgi.counters.get(toks.nextInt());
            final String op2 = toks.next();
            final double rval2 = toks.nextDouble();
            BigDecimalOp.Type type2;
            // Operators ignore case and may be a symbol or a word.
            switch (op2.toLowerCase()) {
            case "+":
            case "add":
                type2 = BigDecimalOp.Type.ADD;
                break;
            case "-":
            case "sub":
            case "subtract":
                type2 = BigDecimalOp.Type.SUBTRACT;
                break;
            case "*":
            case "mul":
            case "multiply":
                type2 = BigDecimalOp.Type.MULTIPLY;
                break;
            case "/":
            case "div":
            case "divide":
                type2 = BigDecimalOp.Type.DIVIDE;
                break;
            default:
                throw new IOException(String.format("Unknown counter op: %s", op2));
            }
            return new ChangeCounterGoal(counter2, new BigDecimalOp(type2, BigDecimal.valueOf(rval2)));
        case "SET_PROP":
            // The property name must be a known profile property that an occupant can change. The
            // value is a JSON object such as {"val": 1.2}, converted as a profile value would be.
            final String name = toks.next();
            final String sval = toks.next();
            final IPropertySet.Prop<?> prop = OccProfileSim.PROP_TYPES_MAP.get(name);
            if (prop == null) {
                throw new IOException(String.format("Unknown profile property: %s", name));
            }
            if( !(prop instanceof OccProfileSim.IOccProp) ) {
                throwexc("Profile property cannot be changed: %s", name);
            }
          
            try {
                JSONObject jobj = (JSONObject)jsonParser.parse(sval);
                Object jsonVal = jobj.get("val");
                Object val = parseProfileProp(prop, jsonVal, pgi);
                return new SetOccPropGoal( (OccProfileSim.IOccProp)prop, val );
            } catch (ParseException e) {
                throw new IOException(e);
            }
        case "DETACH_ASSISTANTS": {
            // Takes the teams of the last GET_ASSISTANCE goal before this one, as seen through
            // Util.reverseStream; with none, every assistant is detached.
            Collection<AssistedEvacTeam> prevTeams = Util.reverseStream(currGoals).filter(g->g instanceof WaitForAssistanceGoal).map(g->((WaitForAssistanceGoal)g).teams).findFirst().orElse(Collections.emptySet());
            if( prevTeams.isEmpty() ) {
                return DetachGoal.DETACH_ALL;
            } else {
                return new DetachGoal(prevTeams);
            }
        }
        case "ASSIST": {
            int teamId = toks.nextInt();
            // The token is a position in the teams list, which follows file order.
            AssistedEvacTeam team = pgi.teams.get(teamId);
            return new AssistOccupantsGoal(team);
        }
        case "GET_ASSISTANCE": {
            List<AssistedEvacTeam> teams = new ArrayList<>();
            while( toks.hasMore() ) {
                teams.add( pgi.teams.get(toks.nextInt()) );
            }
            return new WaitForAssistanceGoal(theUtil.toArray(teams,AssistedEvacTeam.class));
        }
        case "FILL_ROOM":
            return FillRoomGoal.ALWAYS;
        case "FILL_ROOM_IF_NECESSARY":
            return FillRoomGoal.ONLY_IF_NECESSARY;
        case "JOIN_GROUP": {
            int groupId = toks.nextInt();
            OccGroup group = pgi.groups.get(groupId);
            return new JoinOccGroupGoal(group);
        }
        case "JOIN_GROUP_TYPE": {
            int groupTypeId = toks.nextInt();
            OccGroupType groupType = pgi.groupTypes.get(groupTypeId);
            return new JoinOccGroupGoal(groupType);
        }
        case "CHANGE_BEHAVIOR":{
            // Only the urn index is recorded now; finalizeBehavior sets the behavior urn once
            // every behavior exists.
            int urnId = toks.nextInt();
            
            ChangeBehaviorGoal changeBehaviorGoal = new ChangeBehaviorGoal();
            pgi.changeBehaviorIdMap.put(changeBehaviorGoal, urnId);
            
            return changeBehaviorGoal;
        }
        case "CHANGE_PROFILE": {
            int urnId = toks.nextInt();
            // Profiles are already parsed, so the profile urn is resolved at once.
            IUrn<Integer> profileIndexUrn = (IUrn<Integer>)distributions.get(urnId);
            IUrn<OccProfileSim> profUrn = toObjectUrn(profileIndexUrn, profiles);
            
            ChangeProfileGoal changeProfileGoal = new ChangeProfileGoal(ChangeProfileGoal.UI_PROP_FILTER);
            changeProfileGoal.init(profUrn);
            return changeProfileGoal;
        }
        case "REMOVE_SELF":
            return RemoveSelfGoal.INSTANCE;
        case "ABANDON_OCC_LOCS":
            String whichStr = toks.next();
            AbandonOccTargetsGoal.Which which = AbandonOccTargetsGoal.Which.valueOf(whichStr);
            return new AbandonOccTargetsGoal(which);
        default:
            throw new IOException(String.format("Unknown goal: %s", tok));
        }

        // an unrecognized WAIT_UNTIL source is read as a wait interval
        final double t = toks.nextDouble();
        return new WaitIntervalGoal(t);
    }
    
    /**
     * Needs a result type with an accessible no-argument constructor; any failure, including from
     * fromJson, becomes an IOException.
     */
    private static <T,CollT extends Collection<T>> CollT fromJsonArray( JSONArray arr, Class<CollT> resultType, Function<Object, T> fromJson ) throws IOException {
        try {
            CollT result = resultType.newInstance();
            for( Object obj : arr ) {
                result.add( fromJson.apply(obj) );
            }
            return result;
        } catch( Throwable t ) {
            throw new IOException(t);
        }
    }
    
    /**
     * Consumes the first token; "nearest" or "any" give null and leave any later tokens unread.
     * Otherwise that token and every remaining one are node indices, so "EXIT 3 7" gives nodes 3
     * and 7.
     */
    private Collection<ANode> parseNodeList( TokenIterator toks ) {
        
        final String next = toks.next();
        if( next.equalsIgnoreCase("nearest") || next.equalsIgnoreCase("any") ) {
            return null;
        }
        Integer nextInt = Integer.parseInt(next);
        
        Collection<ANode> nodes = new ArrayList<>();
        while ( nextInt != null || toks.hasMore() ) {
            
            int ixNode = nextInt != null ? nextInt : toks.nextInt();
            nextInt = null;
            final ANode node = d_kb.getNodes().get(ixNode);
            nodes.add(node);
        }
        return nodes;
    }
    
    /**
     * The text after the index prefix is one JSON token with "name", "script" and optional
     * "color". The script is split on ';' into goal strings, each parsed with the goals before it,
     * e.g. "GOTO EXIT nearest;WAIT_UNTIL 30". Any failure is wrapped in IOException.
     */
    public BehaviorSim parseBehavior( final String line, ParseGoalInfo pgi, List<OccProfileSim> profiles, List<IDistributedVal<?>> distributions ) throws IOException {
        
        try {
            String[] tokens = getTokens( line, "", true, true, true );
            JSONParser jsonp = new JSONParser();
            JSONObject json = (JSONObject)jsonp.parse(tokens[0]);
            String name = (String)json.get("name");
            String script = (String)json.get("script");
            Color color = parseJSONColor(json.get("color"));
            String[] scriptTokens = getTokens( script, ";", false, true, true );
            
            ArrayList<IGoal> goals = new ArrayList<>();
            for( String strGoal : scriptTokens ) {
                goals.add( parseGoal(strGoal, pgi, goals, profiles, distributions) );
            }
            goals.trimToSize();
            return new BehaviorSim( name, color, Collections.unmodifiableList(goals) );
        } catch( Exception e ) {
            throw new IOException(e);
        }
    }
    
    public Tag parseTag(String line) throws IOException {
        JSONObject json = getJsonLine(line, true);
        // "predefined" must be a JSON boolean, since unboxing a missing value throws.
        return new Tag( (String)json.get("name"), (String)json.get("desc"), (Boolean)json.get("predefined") );
    }
    
        /**
         * Lookup tables shared by profile parsing; ParseGoalInfo copies them so goals can parse
         * profile values too.
         */
        private static class ParseProfileInfo {
        
        public final List<IFunction1d> functions;
        public final List<IDistributedVal<?>> distributions;
        public final List<OccProfileSim.IShapeGen> occShapes;
        public final HashMap<Integer,String> aeTeamNameMap;
        public final Map<Integer,OccProfileSim.CompRestrictions> compRestrictionsMap;
        public final Map<Integer, Function<AttractorSim, IDistributedVal<UnitDouble>>> attrRestrictionsMap;
        public ParseProfileInfo( List<IFunction1d> functions, List<IDistributedVal<?>> distributions, List<OccProfileSim.IShapeGen> occShapes, HashMap<Integer,String> aeTeamNameMap,
                Map<Integer,OccProfileSim.CompRestrictions> compRestrictionsMap, Map<Integer, Function<AttractorSim, IDistributedVal<UnitDouble>>>  attrRestrictionsMap ) 
        {
            this.functions = functions;
            this.distributions = distributions;
            this.occShapes = occShapes;
            this.aeTeamNameMap = aeTeamNameMap;
            this.compRestrictionsMap = compRestrictionsMap;
            this.attrRestrictionsMap = attrRestrictionsMap;
        }
    }
    
    /**
     * Starts from a default profile and sets only the properties whose key appears in the JSON;
     * other JSON keys are ignored.
     */
    public OccProfileSim parseProfile(String line, ParseProfileInfo ppi) throws IOException {
        
        JSONObject json = getJsonLine(line, true);
        OccProfileSim occProfile = new OccProfileSim();
        Map<Object, IPropertySet.Prop<?>> allProps = OccProfileSim.PROP_TYPES_MAP;
        for( Map.Entry<Object, IPropertySet.Prop<?>> entry : allProps.entrySet() ) {
            Object prop = json.get(entry.getKey());
            if( prop == null ) {
                continue;
            }
            Object val = parseProfileProp( entry.getValue(), prop, ppi );
            occProfile.setProperty((Object)entry.getValue(), val);
        }
        return occProfile;
    }
    
    /**
     * Takes a "(r, g, b)" string or an array of three decimals; null gives null.
     */
    private static Point3f parseJSONColorP3f( Object jsonVal ) {
        if( jsonVal instanceof String ) {
            StringTokenizer st = new StringTokenizer((String)jsonVal, "(), ");
            return new Point3f( 
                    Float.parseFloat(st.nextToken()),
                    Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()) );
        } else if( jsonVal instanceof JSONArray ) {
            JSONArray arr = (JSONArray)jsonVal;
            Double r = (Double)arr.get(0);
            Double g = (Double)arr.get(1);
            Double b = (Double)arr.get(2);
            return new Point3f( r.floatValue(), g.floatValue(), b.floatValue() );
        } else {
            assert jsonVal == null;
            return null;
        }
    }
    /**
     * Takes a string of four space separated floats or an array of four decimals, each from 0 to
     * 1, so "1 0 0 1" is opaque red. AWT rejects components outside that range with
     * IllegalArgumentException.
     */
    private static java.awt.Color parseJSONColor( Object jsonVal ) {
        if( jsonVal == null ) {
            return null;
        }
        if( jsonVal instanceof String ) {
            StringTokenizer st = new StringTokenizer((String)jsonVal, " ");
            return new java.awt.Color( 
                    Float.parseFloat(st.nextToken()),
                    Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()) );
        } else if( jsonVal instanceof JSONArray ) {
            JSONArray color = (JSONArray)jsonVal;
            Double r = (Double)color.get(0);
            Double g = (Double)color.get(1);
            Double b = (Double)color.get(2);
            Double a = (Double)color.get(3);
            return new java.awt.Color( r.floatValue(), g.floatValue(), b.floatValue(), a.floatValue() );
        } else {
            assert false;
            return null;
        }
    }
    /**
     * Branch order matters: color first, then the "null" string for nullable properties, then
     * strings, decimals and booleans, which pass through unchanged. Only other values reach the
     * branches below, so a Long such as 4 becomes function 4, distribution 4 or shape 4 depending
     * on the property kind. A case with no result returns the property's default value.
     */
    private Object parseProfileProp( IPropertySet.Prop<?> prop, Object jsonVal, ParseProfileInfo ppi ) {
        
        if( prop == OccProfileSim.PROP_COLOR ) {
            return parseJSONColorP3f( jsonVal );
        } else if( jsonVal instanceof String && prop instanceof OccProfileSim.NullableProp && "null".equals(jsonVal) ) {
            return ((OccProfileSim.NullableProp)prop).nullValue;
        } else if( jsonVal instanceof String ) {
            return jsonVal;
        } else if( jsonVal instanceof Double ) {
            return jsonVal;
        } else if( jsonVal instanceof Boolean ) {
            return jsonVal;
        } else if( prop instanceof IFunction1d || prop instanceof OccProfileSim.Function1dProp ) {
            long propL = (Long)jsonVal;
            return ppi.functions.get((int)propL);
        } else if( prop instanceof OccProfileSim.ProfileFunctionProp ) {
            long propL = (Long)jsonVal;
            return new OccProfileSim.ConstProfileFunction(ppi.functions.get((int)propL));
        } else if( prop instanceof OccProfileSim.Prop && (((OccProfileSim.Prop)prop).isAssignableFrom(ICurve.class) || ((OccProfileSim.Prop)prop).isAssignableFrom(IUrn.class) ) ) {
            long propL = (Long)jsonVal;
            return ppi.distributions.get((int)propL);
        } else if( prop instanceof OccProfileSim.UnitDoubleOccProp ) {
            double propD = (Double)jsonVal;
            return new UnitDouble(propD, ((OccProfileSim.UnitDoubleOccProp)prop).defaultUnit);
        } else if( prop instanceof OccProfileSim.Prop && ((OccProfileSim.Prop)prop).isAssignableFrom(OccProfileSim.IShapeGen.class) ) {
            if (jsonVal != null) {
                long propL = (Long)jsonVal;
                return ppi.occShapes.get((int)propL);
            }
        } else if(prop.equals(OccProfileSim.PROP_SPACING)) {
            try {
                // The JSON object's text is parsed again as a spacing entry; a failure prints a
                // trace and falls through to the default.
                OccProfileSim.Spacing spacing = parseSpacingCurve(jsonVal.toString());
                return spacing;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if( prop.equals(OccProfileSim.PROP_SPEED_IN_SMOKE) ) {
            return parseSpeedInSmokeJson(jsonVal, ppi.functions);
        } else if( prop.equals(OccProfileSim.PROP_RESTRICTED_COMPONENTS) ) {
            return ppi.compRestrictionsMap.get((int)(long)(Long)jsonVal);
        } else if( prop.equals(OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE) || prop.equals(OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK) ) {
            return ppi.attrRestrictionsMap.get((int)(long)(Long)jsonVal);
        }
        return prop.defVal;
    }
    
    /**
     * Each missing key keeps the value from SpeedInSmokeSim.DEFAULT; the threshold is in meters
     * and the custom function is an index into functions. A value that is not a JSON object throws
     * with its class name.
     */
    private static SpeedInSmokeSim parseSpeedInSmokeJson( Object jsonVal, List<IFunction1d> functions ) {
        
        if (jsonVal instanceof JSONObject) {
            JSONObject json = (JSONObject)jsonVal;
            SpeedInSmoke.Mode mode = json.containsKey("mode") ? SpeedInSmoke.Mode.valueOf((String)json.get("mode")) : SpeedInSmokeSim.DEFAULT.mode;
            UnitDouble customFuncVisThreshold = json.containsKey("customFuncVisThreshold") ? new UnitDouble((double)(Double)json.get("customFuncVisThreshold"), SI.METER) : SpeedInSmokeSim.DEFAULT.customFuncVisThreshold;
            SpeedInSmoke.FuncType customFuncVisType = json.containsKey("customFuncVisType") ? SpeedInSmoke.FuncType.valueOf((String)json.get("customFuncVisType")) : SpeedInSmokeSim.DEFAULT.customFuncVisType;
            IFunction1d customFuncVis = json.containsKey("customFuncVis") ? functions.get((int)(long)(Long)json.get("customFuncVis")) : SpeedInSmokeSim.DEFAULT.customFuncVis;
            return new SpeedInSmokeSim(mode, customFuncVisThreshold, customFuncVisType, customFuncVis);
        } else {
            throw new IllegalArgumentException(jsonVal.getClass().getName());
        }
    }
    
    /**
     * Expects {"type": spacing type name, "val": curve object}; the curve object is turned back
     * into text and parsed as a curve. A failure prints a trace and returns null.
     */
    private static OccProfileSim.Spacing parseSpacingCurve(String line) throws IOException {
        try {      
            JSONObject json = getJsonLine(line, false);
            OccProfileSim.SpacingType spacingType = OccProfileSim.SpacingType.valueOf((String)json.get("type"));
            String curveString = json.get("val").toString();
            ICurve curve = parseCurve(curveString, false);
            return new OccProfileSim.Spacing(spacingType, curve);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private static IUrn<?> parseOrderedUrn(String line, boolean hasHeader) throws IOException {
        
        try {
            JSONObject json = getJsonLine(line, hasHeader);
            JSONArray array = (JSONArray)json.get("urn");
            String type = (String)json.get("type");
            return parseOrderedUrn( array, type );
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Each array entry is a one-key object mapping a value to its weight, typed by "int", "bool",
     * "ud" or "string". For example, [{"0": 0.3}, {"2": 0.7}] as "int" gives {0: 0.3, 2: 0.7}.
     * Insertion order is kept, a repeated key keeps its last weight, and an empty array returns
     * null.
     */
    private static IUrn<?> parseOrderedUrn(JSONArray jsonArray, String type) {

        if (jsonArray.size() == 0) {
            return null;
        }

        BiConsumer<JSONArray, Map<String, Double>> fillMap = (array, map) -> {
            for (int i = 0; i < array.size(); ++i) {
                JSONObject obj = (JSONObject) array.get(i);
                assert obj.keySet().size() == 1;
                String key = (String) obj.keySet().iterator().next();
                Double val = (Double) obj.get(key);
                map.put(key, val);
            }
        };
        
        BiConsumer<JSONArray, Map<Integer, Double>> fillIntMap = (array, map) -> {
            for (int i = 0; i < array.size(); ++i) {
                JSONObject obj = (JSONObject) array.get(i);
                assert obj.keySet().size() == 1;
                String key = (String) obj.keySet().iterator().next();
                Integer ikey = Integer.parseInt(key);
                Double val = (Double) obj.get(key);
                map.put(ikey, val);
            }
        };
        
        BiConsumer<JSONArray, Map<Boolean, Double>> fillBoolMap = (array, map) -> {
            for (int i = 0; i < array.size(); ++i) {
                JSONObject obj = (JSONObject) array.get(i);
                assert obj.keySet().size() == 1;
                String key = (String) obj.keySet().iterator().next();
                // parseBoolean gives true only for "true" in any case; every other key becomes
                // false.
                Boolean bkey = Boolean.parseBoolean(key);
                Double val = (Double) obj.get(key);
                map.put(bkey, val);
            }
        };
        
        BiConsumer<JSONArray, Map<UnitDouble, Double>> fillUdMap = (array, map) -> {
            for (int i = 0; i < array.size(); ++i) {
                JSONObject obj = (JSONObject) array.get(i);
                assert obj.keySet().size() == 1;
                String key = (String) obj.keySet().iterator().next();
                try {
                    UnitDouble udkey = Global.parseUnitDouble(key, null, Locale.US);
                    Double val = (Double) obj.get(key);
                    map.put(udkey, val);
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
            }
        };
        
        Map<?, Double> map = null;
        if( type.equals("int") ) {
            Map<Integer, Double> intMap = new LinkedHashMap<>();
            fillIntMap.accept(jsonArray, intMap);
            map = intMap;
        } else if( type.equals("bool") ) {
            Map<Boolean, Double> boolMap = new LinkedHashMap<>();
            fillBoolMap.accept(jsonArray, boolMap);
            map = boolMap;
        } else if( type.equals("ud") ) {
            Map<UnitDouble, Double> udMap = new LinkedHashMap<>();
            fillUdMap.accept(jsonArray, udMap);
            map = udMap;
        } else if( type.equals("string") ) {
            Map<String, Double> strMap = new LinkedHashMap<>();
            fillMap.accept(jsonArray, strMap);
            map = strMap;
        } else {
            assert false;
        }

        return UrnUtil.newUrn(map);
    }
    
    /**
     * The discharge line gives node, open time, close delay, squeeze factor and maximum density.
     * The paired JSON line, without an index prefix, sets name, double deck, call distance and
     * initial floor; otherwise the name is empty, the elevator is single deck, the call distance
     * comes from the KB params and it starts at the discharge node. Elevators are numbered in the
     * order they are added.
     */
    public void parseElevatorDischarge(final String line, String elevatorLine) throws IOException {
        final String[] tokens = getTokens(line, true);

        final int dischargeNodeId = Integer.parseInt(tokens[0]);
        final ANode dischargeNode = d_kb.getNodes().get(dischargeNodeId);
        final double openTime = Double.parseDouble(tokens[1]);
        final double closeDelay = Double.parseDouble(tokens[2]);
        final double szFactor = Double.parseDouble(tokens[3]);
        final double maxDensity = Double.parseDouble(tokens[4]);

        String name = "";
        boolean isDoubleDeck = false;
        double callDistance = d_kb.getParams().elevator_call_distance;
        ANode initNode = dischargeNode;

        if (elevatorLine != null) {
            try {
                final JSONObject json = getJsonLine(elevatorLine, false);
                name = (String) json.get("name");
                isDoubleDeck = (Boolean) json.get("double_deck");
                callDistance = (Double) json.get("call_distance");
                int initNodeId = (int) (long) (Long) json.get("initial_floor");
                initNode = d_kb.getNodes().get(initNodeId);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final EvacElevator elev = new EvacElevator(name, dischargeNode, openTime, closeDelay, szFactor, maxDensity, initNode, callDistance, isDoubleDeck);
        d_kb.getElevatorModel().addElevator(elev);
    }

    /**
     * No index prefix. Seven or more tokens add open and close times after the level id; with six
     * they are both 0. For example, "0 12 3 4 2 10" gives elevator 0, pickup node 12, level 3,
     * pickup time 4, discharge time 2 and first available at 10. A first available time of
     * "Infinity" disables the level.
     */
    public void parseElevatorLevelData(final String line) throws IOException {
        final String[] tokens = getTokens(line, false);

        final int elevatorId = Integer.parseInt(tokens[0]);
        final int pickupNodeId = Integer.parseInt(tokens[1]);
        final ANode pickupNode = d_kb.getNodes().get(pickupNodeId);
        final int levelId = Integer.parseInt(tokens[2]);
        int tokix = 3;
        double openTime, closeTime;
        if (tokens.length >= 7) {
            openTime = Double.parseDouble(tokens[tokix++]);
            closeTime = Double.parseDouble(tokens[tokix++]);
        }
        else {
            closeTime = openTime = 0;
        }
        final double pickupTime = Double.parseDouble(tokens[tokix++]);
        final double dischargeTime = Double.parseDouble(tokens[tokix++]);
        final double tFirstAvailable = Double.parseDouble(tokens[tokix++]);
        final boolean isEnabled = tFirstAvailable != Double.POSITIVE_INFINITY;

        final IElevator elev = d_kb.getElevatorModel().getElevator(elevatorId);
        final ElevatorLevel elevLvl = new ElevatorLevel(levelId, pickupNode, openTime, closeTime, pickupTime, dischargeTime, tFirstAvailable, isEnabled);
        elev.addLevel(elevLvl);
    }

    /**
     * Every elevator id on the line joins one linked set, in line order.
     */
    public void parseElevatorLink(final String line) throws IOException {
        final String[] tokens = getTokens(line, false);
        final ElevatorModel elevModel = d_kb.getElevatorModel(); 

        final Deque<IElevator> linkedElevs = new ArrayDeque<>();

        for (String elevIdStr : tokens) {
            final int elevId = Integer.parseInt(elevIdStr);
            final IElevator elev = elevModel.getElevator(elevId);
            linkedElevs.add(elev);
        }

        d_kb.getElevatorModel().linkElevators(linkedElevs);
    }

    /**
     * The first token is the elevator and the rest are its top-priority floor ids, in order.
     */
    public void parseElevatorPriority(final String line) {
        final String[] tokens = getTokens(line, false);

        final int elevId = Integer.parseInt(tokens[0]);
        final List<Integer> priorityFloorIds = new ArrayList<>();
        for (int i = 1;i < tokens.length;++i) {
            final String tok = tokens[i];
            priorityFloorIds.add(Integer.parseInt(tok));
        }
        final IElevator elev = d_kb.getElevatorModel().getElevator(elevId);
        elev.setTopPriorityFloors(priorityFloorIds);
    }
    
    public void parseBaseQueues(final String line, final List<IDistributedVal<?>> distributions, final List<OccProfileSim> allProfiles ) throws IOException{
        parseBaseQueues(d_kb, line, distributions, allProfiles);
    }  
    
    /**
     * The JSON starts at the first '{', so any prefix is skipped. A missing "restrictedProfs"
     * allows every profile by name. Service points give a point string and a time distribution;
     * path points must all lie on the mesh or IOException is thrown. The queue is added to the KB,
     * so its position is its base queue index; a JSON syntax error prints a trace and returns
     * null.
     */
    public static QBaseQueue parseBaseQueues( final KB kb, final String line, final List<IDistributedVal<?>> distributions, final List<OccProfileSim> allProfiles ) throws IOException {        
        final int colix = line.indexOf('{');
        JSONParser parser = new JSONParser();
        
        try {
            Object obj = parser.parse(line.substring(colix));
            JSONObject json = (JSONObject)obj;
            String name = json.getOrDefault("name", Intl.intl("Queue")).toString();
            Color color = parseJSONColor(json.get("color"));
            
            List<String> qProfs = new ArrayList<>();
            JSONArray qProfsJSON = (JSONArray)json.get("restrictedProfs");
            if( qProfsJSON == null ) {
                for( OccProfileSim p : allProfiles ) {
                    qProfs.add(p.getName());
                }
            } else {
                for( Object s : qProfsJSON ) {
                    qProfs.add(s.toString());
                }
            }
            
            final String sortType = json.get("sorting").toString();
            final QMetaQueue.QBalancingType bType = QMetaQueue.QBalancingType.getTypeForString(sortType);
            
            final String sIx = json.get("sortindex").toString();
            final IUrn<Integer> sUrn;
            // A sort urn is only used for "dist" sorting; "null" or any other sorting gives none.
            if( sIx.equals("null") ){
                sUrn = null;
            } else if( "dist".equals(sortType) ) {
                sUrn = (IUrn<Integer>)distributions.get( Integer.parseInt( sIx ) );
            } else {
                sUrn = null;
            }
            final ArrayList<QServicePoint> services = new ArrayList<>();
            final JSONArray serviceObjects = (JSONArray) json.get("services");
            for (Object service : serviceObjects) {
                final JSONObject jService = (JSONObject) service;
                final String servName = (String) jService.get("name");
                final Point3d serviceP3d = parsePoint3d(jService.get("point").toString());
                final TriPoint serviceTP = new TriPoint(kb.getMesh().getTri(serviceP3d),serviceP3d);

                final int timeNum = Integer.parseInt(jService.get("distindex").toString());
                final QServicePoint qServicePoint = new QServicePoint(servName, serviceTP, (IDistributedVal<UnitDouble>) distributions.get(timeNum));

                services.add(qServicePoint);
            }
            final ArrayList<QPath> queues = new ArrayList<>();
            final JSONArray queueObjects = (JSONArray) json.get("paths");
            for (Object queueObj : queueObjects) {
                final JSONObject jQueue = (JSONObject) queueObj;
                final String pathName = (String) jQueue.get("name");
                final List<String> pointNames = new ArrayList<>();
                for( Object nodeName : (JSONArray)jQueue.get("pointNames")) {
                    pointNames.add((String) nodeName);
                }
                final boolean followPath = (Boolean)jQueue.get("followpath");
                final ArrayList<TriPoint> qPoints = new ArrayList<>();
                for (Object point : (JSONArray) jQueue.get("points")) {
                    Point3d p = parsePoint3d(point.toString());
                    Tri tri = kb.getMesh().getTri(p);
                    if( tri == null ){
                        throw new IOException(String.format( Intl.intl("Queue %s does not lie completely on the navigation mesh."), name));
                    }
                    qPoints.add(new TriPoint(tri, p ));
                }
                List<String> pathProfs = new ArrayList<>();
                JSONArray pathProfsJSON = (JSONArray)jQueue.get("restrictedProfs");
                if( pathProfsJSON == null ) {
                    for( OccProfileSim p : allProfiles ) {
                        pathProfs.add(p.getName());
                    }
                } else {
                    for( Object s : pathProfsJSON ) {
                        pathProfs.add(s.toString());
                    }
                }
                
                final QPath occQ = new QPath(pathName, kb, qPoints, pointNames);
                occQ.setFollowPath(followPath);
                occQ.setRestrictedProfiles( pathProfs );
                queues.add(occQ);
            }
            
            final QBaseQueue newUnit = new QBaseQueue( name, color, qProfs, services, queues, null, bType, sUrn );
            if( json.containsKey("resultsid") ) {
                newUnit.setResultsID(Long.parseLong(json.get("resultsid").toString()));
            }
            kb.addBaseQueue( newUnit );
            return newUnit;
        } catch( ParseException e ) {
            e.printStackTrace();
            return null;
        }
    }
    
    public void parseMetaQueues(final String line, final List<IDistributedVal<?>> distributions){
        parseMetaQueues(d_kb, line, distributions);
    } 
        
    /**
     * Children below the base queue count are base queues; the others are meta queues at index
     * minus that count, which must already be added. With 3 base queues, child 3 is meta queue 0.
     * Each child gets the new queue as parent.
     */
    public static QMetaQueue parseMetaQueues( final KB kb, final String line, final List<IDistributedVal<?>> distributions ) {        
        final int colix = line.indexOf('{');
        JSONParser parser = new JSONParser();
        
        try {
            Object obj = parser.parse(line.substring(colix));
            JSONObject json = (JSONObject)obj;
            final QMetaQueue.QBalancingType bType = QMetaQueue.QBalancingType.getTypeForString(json.get("sorting").toString());
            final QMetaQueue newMeta = new QMetaQueue(bType, null);
            final JSONArray childIndices = (JSONArray) json.get("children");
            
            final int subNum = kb.getBaseQueues().size();
            for( Object child : childIndices) {
                int ix = Integer.parseInt( child.toString() );
                
                if(ix>=subNum) {
                    newMeta.addChild(kb.getMetaQueues().get(ix-subNum));
                    kb.getMetaQueues().get(ix-subNum).setParent( newMeta );
                }
                else {
                    newMeta.addChild( kb.getBaseQueues().get(ix) );
                    kb.getBaseQueues().get(ix).setParent( newMeta );
                }
            }            
            kb.addMetaQueue( newMeta );
            return newMeta;
        } catch( ParseException e ) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads up to count integers, fewer if the tokens run out; Integer.MAX_VALUE reads all that
     * remain.
     */
    private static int[] parseIndexes(final TokenIterator tokens, final int count)
    {
        final int tcnt = Math.min(tokens.getRemaining(), count);
        final int[] ixes = new int[tcnt];
        for (int m = 0;m < tcnt;++m)
        {
            ixes[m] = tokens.nextInt();
        }
        return ixes;
    }

    /**
     * White at 0.3 alpha, kept when a blockage gives no color.
     */
    private static final Color4f DEFAULT_BLKG_COLOR = new Color4f(1, 1, 1, 0.3f);

    /**
     * Before version 4 the line is a name and triangle ids; versions 4 to 12 add a material index
     * after the name. From version 13 a display type follows the name, matched ignoring case and
     * NONE when unknown; SIMPLE adds a material and RGBA color, and CAD_GEOM a geometry id. For
     * example, "0: Wall simple 2 1 1 1 0.5 10 11" gives material 2, color (1, 1, 1, 0.5) and
     * triangles 10 and 11.
     */
    public void parseBlockage(final String line, final List<Material> mats)
            throws IOException {
        final TokenIterator tokens = new TokenIterator(getTokens(line, true));

        final String blkgName = tokens.next();

        int matIx = -1;
        long cadGeomId = -1;
        Color4f color = DEFAULT_BLKG_COLOR;
        Blockage.DisplayType type;
        if (d_version < 13) {
            type = Blockage.DisplayType.SIMPLE;
            if (d_version >= 4) {
                matIx = tokens.nextInt();
            }
        } else {
            final String stype = tokens.next();
            type = Stream.of(Blockage.DisplayType.values()).filter(dt -> dt.name.equalsIgnoreCase(stype)).findFirst()
                    .orElse(Blockage.DisplayType.NONE);
            switch (type) {
            case SIMPLE:
                matIx = tokens.nextInt();
                color = new Color4f(tokens.nextFloat(), tokens.nextFloat(), tokens.nextFloat(), tokens.nextFloat());
                break;
            case CAD_GEOM:
                cadGeomId = tokens.nextLong();
                break;
            default:
                // no further display data to parse
                break;
            }
        }

        // Triangle ids are kept in file order here and rewritten to builder indices by
        // finishParsing.
        final int[] triIds = parseIndexes(tokens, Integer.MAX_VALUE);
        getTris(triIds); // throws on invalid tri indices
        final Material mat;
        if (matIx == -1) {
            mat = null;
        } else {
            mat = mats.get( matIx );
        }
        // The id is the blockage count before adding, so ids follow file order.
        final int blkgId = getKB().getBlockages().size();
        final Blockage blkg = new Blockage(blkgId, blkgName, triIds, type, mat, color, cadGeomId);
        getKB().addBlockage( blkg );
    }

    public void parseCamera(String line) throws IOException {
        // Parentheses are delimiters too, so points and vectors arrive as plain numbers. The line
        // gives name, "2D" for orthographic (anything else is perspective), field of view,
        // location, reference point, up vector, zoom, zoom location and a controllable flag.
        final TokenIterator tokens = new TokenIterator(getTokens(line, " ,()", true));
        final Camera camera = new Camera(getKB().getCameras().size());
        camera.set(Camera.PROP_NAME, tokens.next());
        final Camera.Type type = tokens.next().equals("2D") ? Camera.Type.ORTHO : Camera.Type.PERSPECTIVE;
        camera.set(Camera.PROP_TYPE, type);
        camera.set(Camera.PROP_FOV, tokens.nextDouble());
        camera.set(Camera.PROP_LOC, parsePoint3d(tokens));
        camera.set(Camera.PROP_REF, parsePoint3d(tokens));
        camera.set(Camera.PROP_UP, parseVector3d(tokens));
        camera.set(Camera.PROP_ZOOM, tokens.nextDouble());
        camera.set(Camera.PROP_ZOOM_LOC, parsePoint2d(tokens));
        final boolean controllable = tokens.nextInt() != 0;
        camera.set(Camera.PROP_SECURITY, controllable);
        // Only a nonzero flag reads PTZ orientation and pan, tilt and zoom specs, each of three
        // numbers.
        if (controllable) {
            camera.set(Camera.PROP_PTZ_ORIENT, parseVector3d(tokens));
            camera.set(Camera.PROP_PAN_INFO, parsePTZSpec(tokens));
            camera.set(Camera.PROP_TILT_INFO, parsePTZSpec(tokens));
            camera.set(Camera.PROP_ZOOM_INFO, parsePTZSpec(tokens));
        }
        getKB().addCamera(camera);
    }

    private static Camera.PTZSpec parsePTZSpec(final TokenIterator tokens) {
        return new Camera.PTZSpec(tokens.nextDouble(), tokens.nextDouble(),
                tokens.nextDouble());
    }

    /**
     * Stores the raw line.
     */
    public void parseMeta(final String line) {
        getKB().addMetaData(line);
    }

    /**
     * The line is "time command arguments"; time is a double. Quoted tokens are flagged, and the
     * blockage reference is token 2, so quotedVals.get(2) tells whether it was written in quotes.
     */
    public void parseEvent(String line) throws IOException {
        final BitSet quotedVals = new BitSet();
        final List<String> tokList = CSVLineParser.parse(line, " ,", "\"", quotedVals);
        final TokenIterator tokens = new TokenIterator(tokList);

        double t = tokens.nextDouble();
        final String cmd = tokens.next();
        if (cmd.equalsIgnoreCase(CMD_ADD_BLOCKAGE)) {
            final String blkgId = tokens.next();
            final List<Blockage> blockages = findBlockages(blkgId, quotedVals.get(2));
            for (final Blockage blockage : blockages) {
                d_kb.addEvent(t, new EngineOp.AddBlockage(blockage));
            }
        } else if (cmd.equalsIgnoreCase(CMD_REMOVE_BLOCKAGE)) {
            final String blkgId = tokens.next();
            final List<Blockage> blockages = findBlockages(blkgId, quotedVals.get(2));
            for (final Blockage blockage : blockages) {
                d_kb.addEvent(t, new EngineOp.RemoveBlockage(blockage));
            }
        } else if (cmd.equalsIgnoreCase(CMD_SET_BLOCKAGE_SPEED_MOD)) {
            final String blkgId = tokens.next();
            final List<Blockage> blockages = findBlockages(blkgId, quotedVals.get(2));
            final SpeedModifier.Type type = SpeedModifier.Type.valueOf(tokens.next().toUpperCase());
            final double value = tokens.nextDouble();
            for (final Blockage blockage : blockages) {
                d_kb.addEvent(t, new EngineOp.SetBlockageSpeedModifier(blockage, new SpeedModifier(type, value)));
            }
        } else if (cmd.equalsIgnoreCase(CMD_OPEN_DOOR)) {
            final int doorNodeIx = tokens.nextInt();
            final ANode node = d_kb.getNodes().get(doorNodeIx);
            d_kb.addEvent(t, EngineOp.SetDoorState.openDoor(node));
        } else if (cmd.equalsIgnoreCase(CMD_CLOSE_DOOR)) {
            final int doorNodeIx = tokens.nextInt();
            final double reopenTime = tokens.nextDouble();
            final ANode node = d_kb.getNodes().get(doorNodeIx);
            // A reopen time of -1 means the door stays closed; any other value, e.g. 120, is the
            // reopen estimate.
            final ITimeEstimate tEst = reopenTime != -1.0 ? new ITimeEstimate.Specific(reopenTime)
                    : ITimeEstimate.FOREVER;
            d_kb.addEvent(t, EngineOp.SetDoorState.closeDoor(node, tEst));
        } else if (cmd.equalsIgnoreCase(CMD_CHANGE_DOOR_DIR)) {
            // The direction vector comes before the door node index.
            final Vector2d dir = parseVector2d(tokens);
            final int doorNodeIx = tokens.nextInt();
            final ANode node = d_kb.getNodes().get(doorNodeIx);
            d_kb.addEvent(t, EngineOp.SetDoorState.openAndSetDirection(node, dir));
        } else if (cmd.equalsIgnoreCase(CMD_SET_SPEED_MOD)) {
            final String typeName = tokens.next();
            final double value = tokens.nextDouble();
            final SpeedModifier.Type type = SpeedModifier.Type.valueOf(typeName.toUpperCase());
            final SpeedModifier mod = new SpeedModifier(type, value);
            // Before version 12 the modifier lists triangle ids and is applied once to each
            // distinct node they belong to; later versions give a single node index.
            if (d_version < 12) {
                final int[] tixes = parseIndexes(tokens, Integer.MAX_VALUE);
                final List<Tri> tris = getTris(tixes);
                final Set<ANode> nodes = new LinkedIdentityHashSet<>();
                tris.stream().forEach(tri -> nodes.add(tri.node));
                for (final ANode node : nodes) {
                    d_kb.addEvent(t, new EngineOp.SetSpeedModifier(node, mod));
                }
            } else {
                final int nodeIx = tokens.nextInt();
                final ANode node = d_kb.getNodes().get(nodeIx);
                d_kb.addEvent(t, new EngineOp.SetSpeedModifier(node, mod));
            }
        } else {
            throw new IllegalArgumentException("Unknown Command: " + cmd);
        }
    }

    public void parseJSON(String line) throws IOException {
        parseJSON(d_kb, line);
    }
    
    /**
     * Handles three optional keys. "density-regions" adds named boxes from "(x, y, z)" min and max
     * strings. "custom-scripts" decodes each base64 source with the platform default charset.
     * "smv_pl3d" names a results file and then requires "sensors", whose quantities must match a
     * known quantity by either name or IllegalArgumentException is thrown.
     */
    public static void parseJSON( final KB kb, String line ) throws IOException {
        JSONObject lineData = (JSONObject)JSONValue.parse(line);

        //parse density regions
        Object densRegions = lineData.get("density-regions");
        if( densRegions != null ) {
            JSONArray regions = (JSONArray)densRegions;
            for( Object regionObj : regions ) {
                JSONObject region = (JSONObject)regionObj;
                String name = (String)region.get("name");
                String minStr = (String)region.get("min");
                String maxStr = (String)region.get("max");
                
                Point3d min = parsePoint3d(minStr);
                Point3d max = parsePoint3d(maxStr);
                kb.addDensityRegion(new Region(name, new AABox(min, max)));
            }
        }

        Object customScripts = lineData.get("custom-scripts");
        if( customScripts != null ) {
            JSONArray scripts = (JSONArray)customScripts;
            for( Object scriptObj : scripts ) {
                JSONObject scriptJson = (JSONObject)scriptObj;
                String srcEncoded = (String)scriptJson.get("src_base64");
                byte[] decodedString = Base64.getDecoder().decode(srcEncoded);
                kb.addScript(new String(decodedString));
            }
        }
        
        Object smvLinkObj = lineData.get("smv_pl3d");
        if( smvLinkObj != null ) {
            String smvFn = (String)smvLinkObj;
            File smvFile = new File(smvFn);
            
            DataFinder smvDataFinder = new DataFinderSmvPlot3d(smvFile);
            
            DataInquisitor inquisitor = new DataInquisitor(smvDataFinder);
            KbLink smvLink = new KbLink(inquisitor);
            
            DataFinder.Quantity[] knownQuantities = inquisitor.getQuantities();
            
            JSONArray sensors = (JSONArray)lineData.get("sensors");
            for( Object sensorObj : sensors ) {
                JSONObject sensor = (JSONObject)sensorObj;
                String pl3dQuantity = (String)sensor.get("pl3d_quantity");
                String label = (String)sensor.get("label");
                
                DataFinder.Quantity q = null;
                for( DataFinder.Quantity knownQuantity : knownQuantities ) {
                    if( knownQuantity.fdsName.equals(pl3dQuantity) || knownQuantity.friendlyName.equals(pl3dQuantity) ) {
                        q = knownQuantity;
                        break;
                    }
                }
                if( q == null ) {
                    throw new IllegalArgumentException("Unknown Quantity: " + pl3dQuantity );
                }
                smvLink.addSensor(new KbLink.SensorInfo(q, label));
            }
            kb.setFdsOutputData(smvLink);
        }
    }

    /**
     * A quoted reference is always a name. An unquoted number below the blockage count is an
     * index; anything else, including "5" when only 3 blockages exist, is looked up as a name.
     */
    private List<Blockage> findBlockages(final String blkgId, final boolean quoted) {
        if (quoted) {
            return d_kb.getBlockages(blkgId);
        } else {
            try {
                final int id = Integer.parseInt(blkgId);
                if (id >= d_kb.getBlockages().size()) {
                    throw new NumberFormatException();
                }
                return Arrays.asList(d_kb.getBlockages().get(id));
            } catch (final NumberFormatException e) {
                return d_kb.getBlockages(blkgId);
            }
        }
    }
    
    /**
     * Every id must lie in 0 to the triangle count minus one; the first id outside that range
     * throws IOException.
     */
    private List<Tri> getTris(final int[] triids) throws IOException
    {
        final Tri[] mtris = d_kb.getMesh().getTris();
        final List<Tri> tris = new ArrayList<>(triids.length);
        for (final int triid : triids)
        {
            if (triid < mtris.length && triid >= 0)
            {
                tris.add(mtris[triid]);
            }
            else
            {
                final String msg = String.format(Intl.intl("Invalid tri index: %d"), triid);
                throw new IOException(msg);
            }
        }
        return tris;
    }

    /**
     * "door" and "exit_door" give a node index and two vertex indices, "boundary" two vertex
     * indices, all ignoring case; any other kind throws RuntimeException.
     */
    public void parseEdge(final MeshBuilder mb, final String line)
    {
        final String[] tokens = getTokens(line, true);
        if (tokens[0].equalsIgnoreCase("door"))
        {
            final ANode node = d_kb.getNodes().get(Integer.parseInt(tokens[1]));
            final int ixVert1 = Integer.parseInt(tokens[2]);
            final int ixVert2 = Integer.parseInt(tokens[3]);
            mb.addDoorEdge(node, ixVert1, ixVert2);
        }
        else if (tokens[0].equalsIgnoreCase("exit_door"))
        {
            final ANode node = d_kb.getNodes().get(Integer.parseInt(tokens[1]));
            final int ixVert1 = Integer.parseInt(tokens[2]);
            final int ixVert2 = Integer.parseInt(tokens[3]);
            mb.addExitDoorEdge(node, ixVert1, ixVert2);
        }
        else if (tokens[0].equalsIgnoreCase("boundary"))
        {
            final int ixVert1 = Integer.parseInt(tokens[1]);
            final int ixVert2 = Integer.parseInt(tokens[2]);
            mb.addBoundaryEdge(ixVert1, ixVert2);
        }
        else
        {
            throw new RuntimeException("unknown edge type: " + tokens[0]);
        }
    }

    /**
     * No index prefix: the first token is the key and the second the value; more tokens are
     * ignored.
     */
    public void parseParam(String line)
    {
        final String[] tokens = getTokens(line, false);
        d_param.set(tokens[0], tokens[1], d_absolutePath);
    }

    private String[] getTokens(final String str, final String delims, final boolean hasIndex)
    {
        return getTokens(str, delims, hasIndex, true, false);
    }

    private String[] getTokens(final String str, final String delims, final boolean hasIndex, final boolean allowEscapeChar,
            final boolean keepAll)
    {
        return getTokens(str, delims, hasIndex, allowEscapeChar, keepAll, false);
    }

    /**
     * With hasIndex the text up to the first colon is dropped, and the whole string is used if
     * there is none. keepAll sets option bits 3 for CSVLineParser, and grouping adds parentheses
     * to double quotes as grouping marks.
     */
    private String[] getTokens(String str, final String delims, final boolean hasIndex, final boolean allowEscapeChar,
            final boolean keepAll, boolean grouping)
    {
        if (hasIndex)
        {
            final int colix = str.indexOf(':');
            str = str.substring(colix + 1);
        }
        final Character escapeChar = allowEscapeChar ? '\\' : null;
        int options = 0;
        if (keepAll)
        {
            options |= 3;
        }
        String quote = grouping ? "\"\"()" : "\"";
        List<String> tokList = CSVLineParser.parse(new ArrayList<>(), str, delims, quote, null, escapeChar, options);
        String[] toks = new String[tokList.size()];
        toks = tokList.toArray(toks);
        return toks;
    }

    /**
     * Spaces and commas are the default delimiters.
     */
    private String[] getTokens(final String str, final boolean hasIndex)
    {
        return getTokens(str, " ,", hasIndex);
    }

    /**
     * Keeps every non-empty string, in order.
     */
    private String[] removeEmpty(final String[] strArr)
    {
        final List<String> nonEmpty = new ArrayList<>();
        for (final String s : strArr)
        {
            if (s.length() > 0)
            {
                nonEmpty.add(s);
            }
        }
        return nonEmpty.toArray(new String[nonEmpty.size()]);
    }
}
