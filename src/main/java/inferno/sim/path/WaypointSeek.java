package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

import thunderheadeng.util.Pair;

/**
 * Seeks a fixed point of a path (a corner or an edge crossing). At a door crossing, a walker that already touches the
 * door opening seeks the nearest point of the opening instead, so it crosses where it stands: walking along the door
 * to the planned point would run into the crowd that a closed door or a queue gathered there.
 */
public class WaypointSeek implements IPathSeek, Serializable {
	private static final long serialVersionUID = 1L;

	private final TriPoint d_pt;
	private final Predicate<WingedEdge> d_edgeFilter;
	private final boolean d_virtual;
	private double d_obstDist = Double.POSITIVE_INFINITY;
	private TriPoint d_cur;

	public WaypointSeek(TriPoint pt, Predicate<WingedEdge> edgeFilter) {
		this(pt, edgeFilter, false);
	}

	/** @param isVirtual whether the door crossed at this point is only a virtual (planning) door */
	public WaypointSeek(TriPoint pt, Predicate<WingedEdge> edgeFilter, boolean isVirtual) {
		d_pt = pt;
		d_edgeFilter = edgeFilter;
		d_virtual = isVirtual;
	}

	@Override
	public WaypointSeek clone() {
		try {
			return (WaypointSeek) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public TriPoint updateSeekPt(TriPoint currPos, double radius, Mesh mesh) {
		d_cur = null;
		WingedEdge e = d_pt.getEdge();
		if (e != null && e.isDoor() && radius > 0)
			d_cur = nearestDoorPt(e.getDoorNode(), currPos.p, radius);
		return getSeekPt();
	}

	/** The point of the door's opening (a radius in from its ends) nearest p if p is within a radius of it, else null. */
	private TriPoint nearestDoorPt(ANode door, Point3d p, double radius) {
		List<WingedEdge> edges = door.getDoorEdges();
		TriPoint best = null;
		double bestDist = radius;
		for (WingedEdge e : edges) {
			Vector3d ab = Util3D.vector(e.p1(), e.p2());
			double len = ab.length();
			// an end shared with another edge of the door is no end of the opening
			double lo = shared(edges, e, e.v1()) ? 0 : radius / len, hi = shared(edges, e, e.v2()) ? 1 : 1 - radius / len;
			if (lo > hi)
				continue;
			double t = Math.max(lo, Math.min(hi, Util3D.vector(e.p1(), p).dot(ab) / (len * len)));
			Point3d q = e.get(t);
			if (q.distance(p) < bestDist) {
				bestDist = q.distance(p);
				best = new TriPoint(e.t1 != null && e.t1.node == d_pt.tri.node ? e.t1 : e.t2, q, e);
			}
		}
		return best;
	}

	private static boolean shared(List<WingedEdge> edges, WingedEdge edge, Vertex v) {
		for (WingedEdge e : edges)
			if (e != edge && (e.v1() == v || e.v2() == v))
				return true;
		return false;
	}

	@Override
	public TriPoint getSeekPt() {
		return d_cur != null ? d_cur : d_pt;
	}

	@Override
	public boolean updateVisibility(TriPoint currPos, double radius, Mesh mesh) {
		d_obstDist = mesh.getPathObstructionDist(currPos, getSeekPt(), radius, d_edgeFilter);
		return isVisible();
	}

	@Override
	public double getObstructionDist() {
		return d_obstDist;
	}

	@Override
	public boolean isVirtual(ANode node) {
		if (!d_virtual)
			return false;
		WingedEdge e = d_pt.getEdge();
		return !node.getDoors().contains(e.getDoorNode());
	}

	@Override
	public Vector3d getPredictDir() {
		return null; // the direction follows from the next points
	}

	@Override
	public Pair<ANode, DoorDir> getTargetDoor() {
		WingedEdge e = d_pt.getEdge();
		if (e == null || !e.isDoor())
			return null;
		ANode door = e.getDoorNode();
		return new Pair<>(door, DoorDir.get(door, d_pt.tri));
	}
}
