package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/** Seeks a fixed point of a path (a corner or an edge crossing). */
public class WaypointSeek implements IPathSeek, Serializable {
	private static final long serialVersionUID = 1L;

	private final TriPoint d_pt;
	private final Predicate<WingedEdge> d_edgeFilter;
	private final boolean d_virtual;
	private double d_obstDist = Double.POSITIVE_INFINITY;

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
		return d_pt;
	}

	@Override
	public TriPoint getSeekPt() {
		return d_pt;
	}

	@Override
	public boolean updateVisibility(TriPoint currPos, double radius, Mesh mesh) {
		d_obstDist = mesh.getPathObstructionDist(currPos, d_pt, radius, d_edgeFilter);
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
