/*
 * Pairs a triangle with a winged edge as a value object, so equal pairs match in hash-based
 * collections; direction queries hand both parts to EdgeDir.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.Objects;

public class TriEdge implements Serializable {
	
	public final Tri tri;
	public final WingedEdge edge;
	
	static final long serialVersionUID = 1L;
	
	public TriEdge(Tri tri, WingedEdge edge) {
		this.tri = tri;
		this.edge = edge;
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(tri) + Objects.hashCode(edge);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) { return true; }
		if (!(obj instanceof TriEdge)) { return false; }
		TriEdge edge = (TriEdge)obj;
		return Objects.equals(tri, edge.tri) && Objects.equals(this.edge, edge.edge);
	}
	
	public EdgeDir getDirTo() {
		return EdgeDir.getTo(edge, tri);
	}
	
	public EdgeDir getDirFrom() {
		return EdgeDir.getFrom(edge, tri);
	}
	
	public Tri getValidTri() {
		// A null tri is allowed here; the edge is then asked for an adjacent triangle, with null
		// as the argument.
		return tri == null ? edge.getAdjTri(null) : tri;
	}
}
