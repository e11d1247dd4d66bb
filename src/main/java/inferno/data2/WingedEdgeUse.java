/*
 * Views a shared winged edge in one of two directions: POS keeps its stored vertex order and NEG
 * reverses it. Endpoints, the direction vector, points along the edge and side tests all follow
 * that orientation, so two uses of one edge agree geometrically but differ in sign.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

public class WingedEdgeUse implements Serializable {
	
	static final long serialVersionUID = 1L;
	
	public static final byte POS = 1;
	public static final byte NEG = -1;
	
	public final WingedEdge wedge;
	public final byte dir;
	
	public WingedEdgeUse(WingedEdge wedge, byte dir) {
		this.wedge = wedge;
		this.dir = dir;
	}
	
	public Vertex n1() {
		return dir == POS ? wedge.base.n1 : wedge.base.n2;
	}
	
	public Vertex n2() {
		return dir == POS ? wedge.base.n2 : wedge.base.n1;
	}
	
	public Vector3d edgeDir() {
		return dir == POS ? Util3D.vector(wedge.base.n1.p, wedge.base.n2.p) : 
				 			Util3D.vector(wedge.base.n2.p, wedge.base.n1.p);
	}
	
	public double whichSide(Point3d p, double eps) {
		double side = wedge.whichSide(p, eps);
		// Flipping the sign keeps the side relative to this traversal: a point at +1 for the edge
		// reads -1 for a NEG use.
		return dir == POS ? side : -side;
	}
	
	public double whichSide(Vector3d v, double eps) {
		double side = wedge.whichSide(v, eps);
		return dir == POS ? side : -side;
	}
	
	public Point3d get(double t) {
		switch (dir) {
		case POS:
			return wedge.get(t);
		// Any dir other than POS is treated as reversed, so t runs from n2 toward n1.
		default:
			return Util3D.linesegPoint(wedge.base.n2.p, wedge.base.n1.p, t);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof WingedEdgeUse)) { return false; }
		WingedEdgeUse eu = (WingedEdgeUse)obj;
		return wedge == eu.wedge && eu.dir == dir;
	}
	
	@Override
	public int hashCode() {
		return wedge.hashCode() + (int)dir;
	}
}
