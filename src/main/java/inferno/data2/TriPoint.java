/*
 * Holds a point on a triangle plus an optional edge it lies on, and serves as a fixed steering
 * source. The edge is either given at construction or found on demand by searching the triangle's
 * edge uses for the nearest one within a tolerance.
 */
package inferno.data2;

import inferno.sim.steering.ITpSource;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;

public class TriPoint implements Serializable, ITpSource {
	
	static final long serialVersionUID = 1L;
	
	public final Tri tri;
	public final Point3d p;
	/**
	 * Separates a supplied edge, which may be null, from one that must be searched for.
	 */
	private final boolean edgeKnown;
	private final WingedEdge edge;

	public TriPoint(Tri tri, Point3d p) {
		this(tri, p, null, false);
	}
	
	public TriPoint(Tri tri, Point3d p, WingedEdge edge) {
		this(tri, p, edge, true);
	}
	
	private TriPoint(Tri tri, Point3d p, WingedEdge edge, boolean edgeKnown) {
		this.tri = tri;
		this.p = p;
		this.edge = edge;
		this.edgeKnown = edgeKnown;
		
		// When an edge and a triangle are both supplied, the edge must border that triangle.
		assert !edgeKnown || edge == null || tri == null || edge.isAdjacent(tri);
	}

	@Override
	public int hashCode() {
		// Only the point counts for hashing and equality, so points with the same coordinates on
		// different triangles are equal; tolEquals also compares triangles.
		return p.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		return (obj == this || (obj instanceof TriPoint && ((TriPoint)obj).p.equals(p)));
	}
	
	@Override
	public boolean isEqual(ITpSource src) {
		return equals(src);
	}
	
	public TriPoint setToAdjacentTri(Tri tri) {
		return tri == this.tri ? this : new TriPoint(tri, p, edge, edgeKnown);
	}
	
	public WingedEdge getEdge() {
		return getEdge(1e-6);
	}
	
	public WingedEdge getEdge(double tol) {
		if (edgeKnown)
			return edge;
		
		// The squared tolerance starts as the bound and shrinks to each closer hit, so the nearest
		// edge wins; tol 1e-6 accepts squared distances up to 1e-12.
		double nearDistSq = tol * tol;
		WingedEdge nearEdge = null;
		for (WingedEdgeUse eu : tri.eu) {
			double distSq = Inter3D.distSqToNearestPtOnLineSeg(eu.wedge.p1(), eu.wedge.p2(), p);
			
			if (distSq <= nearDistSq) {
				nearEdge = eu.wedge;
				nearDistSq = distSq;
			}
		}
		
		return nearEdge;
	}

	@Override
	public TriPoint getTriPoint() { return this; }
	
	@Override
	public boolean isStatic() {
		return true;
	}
	
	public boolean tolEquals(TriPoint tp, double distTolSq) {
		if (tp == null) return false;

		return tri == tp.tri && p.distanceSquared(tp.p) <= distTolSq;
	}
	
	@Override
	public String toString() {
		return p.toString();
	}
}
