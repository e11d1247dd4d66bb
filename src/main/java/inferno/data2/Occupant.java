/*
 * Holds one occupant's mutable simulation state: its place on the mesh, its velocity, its body,
 * its movement and behaviour parameters, and its links to a group, a leader and a target. The
 * constructor puts the occupant on a triangle, takes the node from that triangle, and builds a
 * round cylinder body at the starting point. Two seeds keep draws reproducible, and getSeed keeps
 * the initial orientation on a seed of its own.
 */
package inferno.data2;

import common.data.EscalatorPreference;

import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KnownFuncs;
import inferno.sim.OccGroup;
import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.function.Function;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.IPropertySet;

/**
 * The state and the drawn properties of one simulated occupant. Its profile fills in the properties (see
 * OccProfileSim.applyToOcc); the constructor gives the values of a default profile.
 */
public class Occupant implements Serializable {

	static final long serialVersionUID = 1L;

	/** attractor susceptibility of an occupant no attractor draws */
	public static final Function<AttractorSim, Double> ZERO_SUSCP = (Function<AttractorSim, Double> & Serializable) a -> 0.0;

	/**
	 * The diameter is halved in the constructor to give the cylinder's radius; the height is used
	 * as given.
	 */
	private static final double DEFAULT_DIAMETER = 0.4572, DEFAULT_HEIGHT = 1.8288;

	public final int id;
	public String name;
	/**
	 * getSeed hands out this seed for every drawn property except the initial orientation.
	 */
	public final long rseed;
	public final long orientSeed;
	/** time the occupant entered the simulation */
	public final double tCreated;
	/**
	 * This is a copy of the starting point, so later changes to loc leave it unchanged.
	 */
	public final TriPoint initLoc;

	public OccProfileSim parentProfile;
	public BehaviorSim behavior;
	public final Deque<BehaviorSim.BehaviorInProgress> behaviorStack = new ArrayDeque<>();

	// where the occupant is
	public Tri tri;
	/**
	 * Set from tri.node at construction, so it starts out matching the starting triangle.
	 */
	public ANode curNode;
	public Point3d loc;
	/**
	 * Starts facing +x; the constructor passes this vector to the cylinder body.
	 */
	public Vector3d orient = new Vector3d(1, 0, 0);
	public Vector3d vel = new Vector3d();
	public double totalDistanceMeters;

	// body and movement
	public IAgentBodyShape bodyShape;
	public float maxVel = 1.19f;
	/**
	 * Computed in double and stored as a float; 1 / 1.1 is about 0.909.
	 */
	public float accelFactor = (float) (1 / 1.1);
	public float minSqueezeFactor = 0.7f;
	public IFunction1d fundamental = KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;
	public SlopeSpeed stairSpeed = KnownFuncs.SFPE_STAIR_SPEED;
	public SlopeSpeed rampSpeed = KnownFuncs.SFPE_RAMP_SPEED;
	public SpeedInSmokeSim smokeSpeed = SpeedInSmokeSim.DEFAULT;
	public EscalatorPreference movingTerrainPref = EscalatorPreference.WALK;

	// behaviour parameters
	public float reacTime;
	public float persistTime = 1.0f;
	public float collisionResponseTime = 1.5f;
	public float comfortDist = 0.08f;
	public float socialDist;
	public float slowFactor = 0.1f;
	public float boundaryLayer = 0.15f;
	public double localQueueTimeFactor = 1;
	public double localTravelTimeFactor = 1;
	public double tailTimeFactor = 1;
	public double currDoorFactor = 0.5;
	public double distTravelledFactor;
	public double priority;
	public boolean obeyOnewayDoors = true;
	public boolean reqAssistedBy;
	public boolean requiresAssistance;
	public boolean removeWhenFinished = true;
	public boolean isPassive;
	public OccProfileSim.CompRestrictions compRestrictions = new OccProfileSim.CompRestrictions();
	public OccProfileSim.ElevatorWaitTime elevatorWaitTime = new OccProfileSim.ElevatorWaitTime(Double.POSITIVE_INFINITY);
	/**
	 * Both susceptibilities start as ZERO_SUSCP, so no attractor draws the occupant until a
	 * profile replaces them.
	 */
	public Function<AttractorSim, Double> attractorSuscSeek = ZERO_SUSCP;
	public Function<AttractorSim, Double> attractorSuscIdle = ZERO_SUSCP;

	// groups and targets
	public OccGroup occupantGroup;
	public IFormationLeaderAgent formationLeader;
	public OccTarget mostRecentOccTarget;

	// output and display
	public String avatar;
	public Color3b visColor = new Color3b((byte) 102, (byte) 102, (byte) 255);
	public int outputTimeHistory;
	/** debug values by name, null unless debugging */
	public Map<String, Object> dbgProps;

	public Occupant(int id, String name, long rseed, long orientSeed, OccProfileSim profile, BehaviorSim behavior,
			Tri tri, Point3d loc, double t) {
		this.id = id;
		this.name = name;
		this.rseed = rseed;
		this.orientSeed = orientSeed;
		this.parentProfile = profile;
		this.behavior = behavior;
		this.tri = tri;
		this.curNode = tri.node;
		// loc and initLoc each get their own copy of the caller's point, so neither shares it with
		// the caller or with the other.
		this.loc = new Point3d(loc);
		this.initLoc = new TriPoint(tri, new Point3d(loc));
		this.tCreated = t;
		// Both horizontal radii are the same, so the default body is round in plan.
		double r = DEFAULT_DIAMETER / 2;
		this.bodyShape = new CylinderShape(loc, r, r, DEFAULT_HEIGHT, orient, id);
	}

	/** seed for drawing a property of this occupant (the orientation has its own) */
	public long getSeed(IPropertySet.Prop<?> prop) {
		// Example: passing PROP_INIT_ORIENT returns orientSeed, and passing any other property
		// returns rseed.
		return prop == OccProfileSim.PROP_INIT_ORIENT ? orientSeed : rseed;
	}

	public Function<AttractorSim, Double> getAttractorSusceptibility(boolean idling) {
		return idling ? attractorSuscIdle : attractorSuscSeek;
	}

	public AABox getBoundingBox(boolean tight) {
		// Measured at the current loc; the overload below measures the same body at another point.
		return bodyShape.getBoundingBox(loc, tight);
	}

	public AABox getBoundingBox(Point3d at, boolean tight) {
		return bodyShape.getBoundingBox(at, tight);
	}

	@Override
	public String toString() {
		return name;
	}
}
