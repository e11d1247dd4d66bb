/*
 * Steers toward the nearest reachable point on one stretch of a door, given by two edge endpoints,
 * and falls back to a fixed backup point when that point is blocked. The constructor fixes the
 * crossing direction once. Callers run updateSeekPt and then updateVisibility, which checks the
 * path to the new point and may swap it for the backup. getSeekPt and getObstructionDist return
 * what those two calls stored. getPredictDir lazily derives and caches a unit vector across the
 * door.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class DoorSeek implements IPathSeek, Serializable {
	private static final long serialVersionUID = 1L;
	
	public final ANode door;
	private final Mesh.DoorSegmentEndpoint[] endpoints;
	public final DoorDir dir;
	private final TriPoint backupPt;
	private final Predicate<WingedEdge> edgeFilter; 

	private TriPoint currPt;
	private Vector3d d_seekDir;
	private boolean d_seekDirCalced = false;
	
	private TriPoint currEdgeSeek;
	private double obstDist;

	public final boolean isVirtual;	

	/**
	 * An exit door supplies its own direction; any other door takes it from the door and the
	 * backup point's triangle. The seek point starts as backupPt so getSeekPt has a value before
	 * any update, and the obstruction distance stays infinite until updateVisibility runs.
	 */
	public DoorSeek(ANode door, Mesh.DoorSegmentEndpoint[] endpoints, TriPoint backupPt, Predicate<WingedEdge> edgeFilter, boolean isVirtual) {
		this.door = door;
		this.endpoints = endpoints;
		this.isVirtual = isVirtual;
		Supplier<DoorDir> getExitDir = () -> {
			if (door.isExitDoor())
				return door.getExitDir();
			else
				return DoorDir.get(door, backupPt.tri);
		};
		this.dir = getExitDir.get();
		this.backupPt = backupPt;
		this.edgeFilter = edgeFilter;
		this.obstDist = Double.POSITIVE_INFINITY;
		currEdgeSeek = backupPt;
	}

	/**
	 * Field-by-field copy, so the clone shares the endpoints, filter and TriPoint objects; returns
	 * null if cloning is refused.
	 */
	public DoorSeek clone() {
		try {
			return (DoorSeek) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	public TriPoint updateSeekPt(TriPoint currLoc, double radius, Mesh mesh) {
		currEdgeSeek = getIdealSeekPt(currLoc, radius, mesh);
		return currEdgeSeek;
	}
	
	public TriPoint getSeekPt() {
		return currEdgeSeek;
	}

	public boolean updateVisibility(TriPoint currLoc, double radius, Mesh mesh) {
		// A missing seek point counts as zero clearance.
		obstDist = currEdgeSeek != null
				? mesh.getPathObstructionDist(currLoc, currEdgeSeek, radius, edgeFilter)
				: 0;
		// When the ideal point fails the visibility test, the backup point replaces it and its
		// distance is measured, so the returned flag reflects the backup.
		if (!isVisible()) {
			currEdgeSeek = backupPt;
			obstDist = mesh.getPathObstructionDist(currLoc, currEdgeSeek, radius, edgeFilter);
		}
		return isVisible();
	}

	public double getObstructionDist() {
		return obstDist;
	}

	private TriPoint getIdealSeekPt(TriPoint currLoc, double radius, Mesh mesh) {
		
		List<WingedEdge> doorEdges = door.getDoorEdges();
		
		// TODO ensure nearest is taken on forward half

		Point3d nearestPt = null;
		WingedEdge nearestEdge = null;
		double nearestDistSq = Double.MAX_VALUE;
		
		// Edges endpoints[0].edgeIx through endpoints[1].edgeIx inclusive are scanned; for indices
		// 2 and 4 this gives 3 edges: 2, 3 and 4.
		int nedges = endpoints[1].edgeIx - endpoints[0].edgeIx + 1;
		for (int m=0; m<nedges; m++) {
			final int edgeIx = endpoints[0].edgeIx + m;
			final WingedEdge edge = doorEdges.get(edgeIx);
			// Only the first and last edges are clipped at their endpoint parameters; middle edges
			// are used whole.
			Point3d p1 = (m==0)? edge.get(endpoints[0].t) : edge.p1();
			Point3d p2 = (m==nedges-1)? edge.get(endpoints[1].t) : edge.p2();
			Point3d nearpt = Inter3D.nearestPointOnLineSeg(p1, p2, currLoc.p);
			double distSq = nearpt.distanceSquared(currLoc.p);
			// The strict comparison keeps the earlier edge when two are equally near.
			if (distSq < nearestDistSq) {
				nearestDistSq = distSq;
				nearestPt = nearpt;
				nearestEdge = edge;
			}
		}
		
		// The point is placed in the triangle on the dir side of the nearest edge.
		Tri tri = nearestEdge.getDestTri(dir);

		currPt = new TriPoint(tri, nearestPt, nearestEdge);
		return currPt;
	}

	@Override
	public Vector3d getPredictDir() {
		// The flag caches the result even when it is null, so a null direction is not recomputed.
		if (!d_seekDirCalced) {
			List<WingedEdge> doorEdges = door.getDoorEdges().subList(endpoints[0].edgeIx, endpoints[1].edgeIx+1);
			d_seekDir = calcDoorPredictDir(door, doorEdges, backupPt.tri, true);
			d_seekDirCalced = true;
		}
		return d_seekDir;
	}
	
	/** 
	 * @param triIsNext whether tri is the next destination
	 */
	public static Vector3d calcDoorPredictDir(ANode door, List<WingedEdge> doorEdges, Tri tri, boolean triIsNext) {
		// For edges whose unit directions differ beyond 1e-9, no single crossing direction exists
		// and null is returned.
		if (doorEdges.size() > 1) {
			if (!theUtil.isUniform(theUtil.map(doorEdges, WingedEdge::getDirN), (v1,v2)->v1.epsilonEquals(v2, 1e-9)))
				return null;
		}
		for (WingedEdgeUse eu : tri.eu) {
			if (eu.wedge.getDoorNode() == door) {
				Vector3d triNorm = tri.normal;
				// A triangle normal with near-zero z is replaced by +Z before the cross product.
				if (theUtil.eq0(triNorm.z, 1e-6))
					triNorm = GeomConstants.VEC3D_ZPOS;
				Vector3d edgeDir = eu.edgeDir();
				// Swapping the cross-product operands flips the result, so it points into tri when
				// tri is the next destination and away from it otherwise.
				Vector3d seekDir = triIsNext ? Util3D.cross(triNorm, edgeDir) : Util3D.cross(edgeDir, triNorm);
				seekDir.normalize();
				return seekDir;
			}
		}
		assert(false);	// didn't find door in tri
		return null;
	}

	public boolean isVirtual(ANode node) {
		// A node counts as virtual only for a virtual seek whose door is absent from that node's
		// doors.
		if (!isVirtual)
			return false;
		return !node.getDoors().contains(door);
	}
	
	public Pair<ANode, DoorDir> getTargetDoor() {
		return new Pair<>(door, dir);
	}

}
