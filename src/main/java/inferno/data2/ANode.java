package inferno.data2;

import inferno.sim.DoorQueue;
import inferno.sim.ElevatorModel;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * A node of the model's graph: a room (or stair, or elevator car) made of mesh tris, or a door made of mesh edges
 * between two rooms (one room for an exit door). Keeps occupancy, usage statistics and door state.
 */
public class ANode implements Serializable {

	static final long serialVersionUID = 1L;

	/** limit on the number of occupants of a room */
	public interface Capacity extends Serializable {
		int getMaxOccCount();
	}

	public static class Count implements Capacity {
		static final long serialVersionUID = 1L;

		private final int d_count;

		public Count(int count) {
			d_count = count;
		}

		@Override
		public int getMaxOccCount() {
			return d_count;
		}
	}

	/** occupants per unit area of the room */
	public static class Density implements Capacity {
		static final long serialVersionUID = 1L;

		private final double d_density;
		private final ANode d_node;

		public Density(double density, ANode node) {
			d_density = density;
			d_node = node;
		}

		public double getDensity() {
			return d_density;
		}

		@Override
		public int getMaxOccCount() {
			return (int) Math.floor(d_density * d_node.getArea() + 1e-9);
		}
	}

	/** a door's edges as one polyline, parameterized by length from 0 to 1 */
	public static class DoorGeom implements Serializable {
		static final long serialVersionUID = 1L;

		private final List<WingedEdge> d_edges;
		private final double[] d_cumLen;
		public final double length;

		public DoorGeom(List<WingedEdge> edges) {
			d_edges = edges;
			d_cumLen = new double[edges.size() + 1];
			for (int m = 0; m < edges.size(); m++)
				d_cumLen[m + 1] = d_cumLen[m] + edges.get(m).base.length();
			length = d_cumLen[edges.size()];
		}

		/** the point at t, with the index of its edge */
		public Pair<Integer, Point3d> get(double t) {
			double s = Math.max(0, Math.min(1, t)) * length;
			int m = 0;
			while (m < d_edges.size() - 1 && d_cumLen[m + 1] < s)
				m++;
			double elen = d_cumLen[m + 1] - d_cumLen[m];
			double et = elen == 0 ? 0 : (s - d_cumLen[m]) / elen;
			return new Pair<>(m, pointOn(m, et));
		}

		/** the door parameter of the point of the door nearest p, with the index of its edge (edgeHint first) */
		public Pair<Integer, Double> get(Point3d p, int edgeHint) {
			int best = -1;
			double bestDist = Double.POSITIVE_INFINITY, bestT = 0;
			for (int k = -1; k < d_edges.size(); k++) {
				int m = k < 0 ? edgeHint : k;
				if (m < 0 || m >= d_edges.size() || (k >= 0 && m == edgeHint))
					continue;
				double et = paramOn(m, p);
				double dist = pointOn(m, et).distanceSquared(p);
				if (dist < bestDist - 1e-18) {
					best = m;
					bestDist = dist;
					bestT = et;
				}
			}
			double s = d_cumLen[best] + bestT * (d_cumLen[best + 1] - d_cumLen[best]);
			return new Pair<>(best, length == 0 ? 0 : s / length);
		}

		// door edges run end to end, but each may point either way: follow the polyline's direction
		private boolean forward(int m) {
			WingedEdge e = d_edges.get(m);
			if (d_edges.size() == 1)
				return true;
			if (m == 0) {
				WingedEdge next = d_edges.get(1);
				return e.v2() == next.v1() || e.v2() == next.v2();
			}
			WingedEdge prev = d_edges.get(m - 1);
			return e.v1() == prev.v1() || e.v1() == prev.v2();
		}

		private Point3d pointOn(int m, double et) {
			return d_edges.get(m).get(forward(m) ? et : 1 - et);
		}

		private double paramOn(int m, Point3d p) {
			WingedEdge e = d_edges.get(m);
			Point3d a = forward(m) ? e.p1() : e.p2(), b = forward(m) ? e.p2() : e.p1();
			double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z, len2 = dx * dx + dy * dy + dz * dz;
			return len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / len2));
		}
	}

	private static final ITimeEstimate OPEN = new ITimeEstimate.Specific(Double.NEGATIVE_INFINITY);

	public final String name;
	public final String annotatedName;

	public DoorQueue doorQueue;
	public StairData stairData;

	private int d_animId = -1;
	private long d_resultsId = -1;
	private Color d_color;
	private Material d_material;
	private List<Tag> d_tags = Collections.emptyList();
	private double d_area;
	private Capacity d_capacity;
	private double d_maxOccDensity = Double.POSITIVE_INFINITY;
	private int d_maxOccs = Integer.MAX_VALUE;
	private Double d_radiusModifier;
	private SpeedModifier d_speedMod = SpeedModifier.IDENTITY;
	private DoorDir d_doorDir;
	private ITimeEstimate d_closedUntil;
	private Matrix4d d_animXform;
	private ElevatorLevel d_elevatorLevel;

	// usage statistics
	private double d_tFirstEntered = Double.NaN;
	private double d_tLastExited = Double.NaN;
	private String d_nameLastExited;
	private int d_totalUsage;
	private final int[] d_dirUsage = new int[2];
	private int d_exitedVia;

	// references to other nodes and to the mesh: written by writeSelfRefData
	private transient List<Tri> d_tris = new ArrayList<>();
	private transient List<WingedEdge> d_doorEdges = Collections.emptyList();
	private transient DoorGeom d_doorGeom;
	private transient ANode d_room1, d_room2;
	private transient List<ANode> d_doors = new ArrayList<>();
	private transient List<AttractorSim> d_attractors = new ArrayList<>();
	private transient Set<OccAgent> d_occs = new LinkedIdentityHashSet<>();
	private transient Set<OccAgent> d_entering = new LinkedIdentityHashSet<>();

	public ANode(String name, String annotatedName) {
		this.name = name;
		this.annotatedName = annotatedName;
	}

	// ---- mesh

	public void addMeshElem(Tri tri) {
		d_tris.add(tri);
	}

	/** the tris of a room (empty for a door) */
	public List<Tri> getMesh() {
		return d_tris;
	}

	void setDoorEdges(List<WingedEdge> edges) {
		d_doorEdges = edges;
		d_doorGeom = edges.isEmpty() ? null : new DoorGeom(edges);
	}

	/** a door's edges, end to end */
	public List<WingedEdge> getDoorEdges() {
		return d_doorEdges;
	}

	public DoorGeom getDoorGeom() {
		return d_doorGeom;
	}

	public Optional<DoorGeom> getOptionalDoorGeom() {
		return Optional.ofNullable(d_doorGeom);
	}

	public AABox getGeometryBounds() {
		List<Point3d> pts = new ArrayList<>();
		for (Tri t : d_tris) {
			for (Vertex v : t.v)
				pts.add(v.p);
		}
		for (WingedEdge e : d_doorEdges) {
			pts.add(e.p1());
			pts.add(e.p2());
		}
		return new AABox(pts.toArray(new Point3d[0]));
	}

	public double getArea() {
		return d_area;
	}

	public void setArea(double area) {
		d_area = area;
	}

	// ---- doors

	/** makes this node a door between r1 and r2 (either null for an exit door) */
	public void createDoorQueueData(KB kb, Param param, ANode r1, ANode r2, IDoorFlowrate flowrate, double effWidth,
			IDistributedVal<UnitDouble> waitTime) {
		d_room1 = r1;
		d_room2 = r2;
		if (r1 != null)
			r1.d_doors.add(this);
		if (r2 != null && r2 != r1)
			r2.d_doors.add(this);
		doorQueue = new DoorQueue(this, r1, r2, flowrate, effWidth, waitTime);
		kb.registerDoor(this);
	}

	public boolean isDoor() {
		return doorQueue != null;
	}

	public boolean isExitDoor() {
		return isDoor() && (d_room1 == null || d_room2 == null);
	}

	/** a door with the same room on both sides */
	public boolean isInternalDoor() {
		return isDoor() && d_room1 == d_room2;
	}

	/** the room reached going through this door in the given direction (null: outside), as DoorQueue.dest */
	public ANode getDestNode(DoorDir dir) {
		return dir == DoorDir.POSITIVE ? d_room1 : d_room2;
	}

	public DoorDir getExitDir() {
		return DoorDir.getExitDir(this);
	}

	/** the doors of a room */
	public List<ANode> getDoors() {
		return d_doors;
	}

	/** the rooms of a door, or the doors of a room */
	public List<ANode> getAdjacentNodes() {
		if (!isDoor())
			return d_doors;
		List<ANode> rooms = new ArrayList<>(2);
		if (d_room1 != null)
			rooms.add(d_room1);
		if (d_room2 != null && d_room2 != d_room1)
			rooms.add(d_room2);
		return rooms;
	}

	/** the one-way direction of a door, null if both ways are allowed */
	public DoorDir getOnewayDir() {
		return d_doorDir;
	}

	public DoorDir getSetDoorDir() {
		return d_doorDir;
	}

	public void setDoorDir(DoorDir dir) {
		d_doorDir = dir;
	}

	/** closes the door until the estimated time (null opens it); callers test for the FOREVER instance, so a copy read from a snapshot becomes it */
	public void setClosed(ITimeEstimate reopen) {
		d_closedUntil = reopen instanceof ITimeEstimate.Forever ? ITimeEstimate.FOREVER : reopen;
	}

	public boolean isPhysicallyClosed() {
		return d_closedUntil != null;
	}

	public ITimeEstimate getNextOpenTimeEst() {
		return d_closedUntil == null ? OPEN : d_closedUntil;
	}

	public double getNextOpenTime(KB kb, OccAgent agent) {
		return d_closedUntil == null ? kb.getCurrentSimTime() : d_closedUntil.getTime(kb, agent);
	}

	public boolean isClosed(KB kb, OccAgent agent) {
		return d_closedUntil != null && getNextOpenTime(kb, agent) > kb.getCurrentSimTime();
	}

	// ---- stairs and elevators

	public void createStairData(KB kb, double rise, double tread) {
		stairData = new StairData(rise, tread);
		kb.registerStair(this);
	}

	/** the elevator level whose pickup room this is, or null */
	public ElevatorLevel getElevatorLevel() {
		return d_elevatorLevel;
	}

	void setElevatorLevel(ElevatorLevel level) {
		d_elevatorLevel = level;
	}

	/** finds whether this room is the pickup room of an elevator level */
	public void calcElevatorRestrictions(ElevatorModel model) {
		d_elevatorLevel = null;
		for (IElevator elevator : model.getElevators()) {
			for (ElevatorLevel level : elevator.getLevels()) {
				if (level.pickupNode == this)
					d_elevatorLevel = level;
			}
		}
	}

	/** an elevator room */
	public boolean isTransportNode() {
		return d_elevatorLevel != null;
	}

	/** a door into an elevator room */
	public boolean isTransportDoor() {
		return getConnectedElevatorLevel().isPresent();
	}

	/** the elevator level of the room beyond this door, if any */
	public Optional<ElevatorLevel> getConnectedElevatorLevel() {
		for (ANode room : getAdjacentNodes()) {
			if (room.d_elevatorLevel != null)
				return Optional.of(room.d_elevatorLevel);
		}
		return Optional.empty();
	}

	/** the room of an elevator door that is not the elevator */
	public ANode getElevatorExitRoom() {
		return d_room1 != null && d_room1.isTransportNode() ? d_room2 : d_room1;
	}

	// ---- capacity

	public Capacity getCapacity() {
		return d_capacity;
	}

	public void setCapacity(Capacity capacity) {
		d_capacity = capacity;
	}

	/** sets the density limit (occupants per unit area); update recomputes the occupant limit now */
	public void setMaxOccDensity(double density, boolean update) {
		d_maxOccDensity = density;
		if (update)
			updateMaxOccCount(false);
	}

	/** recomputes the occupant limit from capacity and density limit; onlyLower keeps a smaller current limit */
	public void updateMaxOccCount(boolean onlyLower) {
		long max = d_capacity != null ? d_capacity.getMaxOccCount() : Integer.MAX_VALUE;
		if (d_maxOccDensity < Double.POSITIVE_INFINITY && !isDoor())
			max = Math.min(max, Math.max(1, (long) Math.floor(d_maxOccDensity * d_area + 1e-9)));
		d_maxOccs = onlyLower ? Math.min(d_maxOccs, (int) max) : (int) max;
	}

	public int getMaxOccupants() {
		return d_maxOccs;
	}

	/** change of agent radius inside this room, null if none */
	public Double getRadiusModifier() {
		return d_radiusModifier;
	}

	public SpeedModifier getSpeedModifier() {
		return d_speedMod;
	}

	public void setSpeedModifier(SpeedModifier mod) {
		d_speedMod = mod;
	}

	// ---- occupancy and usage

	/** an agent came into this room at time t */
	public void occEntered(KB kb, OccAgent agent, double t) {
		d_entering.remove(agent);
		if (d_occs.add(agent)) {
			d_totalUsage++;
			if (Double.isNaN(d_tFirstEntered))
				d_tFirstEntered = t;
		}
	}

	/** an agent left this room at time t */
	public void occExited(KB kb, OccAgent agent, double t) {
		if (d_occs.remove(agent)) {
			d_tLastExited = t;
			d_nameLastExited = agent.getOcc().name;
		}
	}

	/** an agent went through this door at time t (exit: out of the model), direction not known */
	public void occPassedDoor(OccAgent agent, double t, boolean exit) {
		occPassedDoor(agent, null, t, exit);
	}

	/** an agent went through this door in the given direction at time t (exit: out of the model) */
	public void occPassedDoor(OccAgent agent, DoorDir dir, double t, boolean exit) {
		if (Double.isNaN(d_tFirstEntered))
			d_tFirstEntered = t;
		d_tLastExited = t;
		d_nameLastExited = agent.getOcc().name;
		d_totalUsage++;
		if (dir != null)
			d_dirUsage[dir.ordinal()]++;
		if (exit)
			d_exitedVia++;
	}

	/** marks an agent as on its way into this room (queued at a door into it), or no longer */
	public void setEntering(OccAgent agent, boolean entering) {
		if (entering)
			d_entering.add(agent);
		else
			d_entering.remove(agent);
	}

	public Set<OccAgent> getEnteringAgents() {
		return d_entering;
	}

	/** occupants (as counted by their agents) on their way in */
	public int getEnteringCount() {
		int n = 0;
		for (OccAgent a : d_entering)
			n += a.getCorrespondingOccCount();
		return n;
	}

	public int getNumOccupants() {
		return d_occs.size();
	}

	/** occupants as counted by their agents (an agent may stand for several) */
	public int getCorrespondingNumOccupants() {
		int n = 0;
		for (OccAgent a : d_occs)
			n += a.getCorrespondingOccCount();
		return n;
	}

	public double getTimeFirstPersonEntered() {
		return d_tFirstEntered;
	}

	public double getTimeLastPersonExited() {
		return d_tLastExited;
	}

	public String getNameLastPersonExited() {
		return d_nameLastExited;
	}

	public int getTotalUsage() {
		return d_totalUsage;
	}

	/** crossings of this door in the direction */
	public int getTotalUsage(DoorDir dir) {
		return d_dirUsage[dir.ordinal()];
	}

	/** agents that left the model through this door */
	public int getExitedVia() {
		return d_exitedVia;
	}

	public void addAttractor(AttractorSim attractor) {
		d_attractors.add(attractor);
	}

	public List<AttractorSim> getAttractors() {
		return d_attractors;
	}

	// ---- display and ids

	public int getAnimationId() {
		return d_animId;
	}

	public void setAnimationId(int id) {
		d_animId = id;
	}

	/** current transform of an animated node (moving elevator, closing door), null if none */
	public Matrix4d getAnimXform() {
		return d_animXform;
	}

	public void setAnimXform(Matrix4d xform) {
		d_animXform = xform;
	}

	public long getResultsID() {
		return d_resultsId;
	}

	public void setResultsID(long id) {
		d_resultsId = id;
	}

	public Color getColor() {
		return d_color;
	}

	public void setColor(Color color) {
		d_color = color;
	}

	public Material getMaterial() {
		return d_material;
	}

	public void setMaterial(Material material) {
		d_material = material;
	}

	public List<Tag> getTags() {
		return d_tags;
	}

	public void setTags(List<Tag> tags) {
		d_tags = tags;
	}

	@Override
	public String toString() {
		return name;
	}

	// ---- serialization of the references to other nodes (KB writes these after all nodes)

	public void writeSelfRefData(ObjectOutputStream out) throws IOException {
		out.writeObject(new ArrayList<>(d_tris));
		out.writeObject(new ArrayList<>(d_doorEdges));
		out.writeObject(d_room1);
		out.writeObject(d_room2);
		out.writeObject(new ArrayList<>(d_doors));
		out.writeObject(new ArrayList<>(d_attractors));
		out.writeObject(new ArrayList<>(d_occs));
		out.writeObject(new ArrayList<>(d_entering));
	}

	@SuppressWarnings("unchecked")
	public void readSelfRefData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		d_tris = (List<Tri>) in.readObject();
		setDoorEdges((List<WingedEdge>) in.readObject());
		d_room1 = (ANode) in.readObject();
		d_room2 = (ANode) in.readObject();
		d_doors = (List<ANode>) in.readObject();
		d_attractors = (List<AttractorSim>) in.readObject();
		d_occs = new LinkedIdentityHashSet<>((List<OccAgent>) in.readObject());
		d_entering = new LinkedIdentityHashSet<>((List<OccAgent>) in.readObject());
		setClosed(d_closedUntil);
	}
}
