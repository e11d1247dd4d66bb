package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** Undirected mesh edge between two vertices, used as the base of a winged edge. */
public class Edge implements Serializable {

	static final long serialVersionUID = 1L;

	public final Vertex n1, n2;

	public Edge(Vertex n1, Vertex n2) {
		this.n1 = n1;
		this.n2 = n2;
	}

	/** Point at parameter t (0 at n1, 1 at n2). */
	public Point3d get(double t) {
		Point3d a = n1.p, b = n2.p;
		return new Point3d(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
	}

	public double length() {
		return n1.p.distance(n2.p);
	}

	public Point3d midpoint() {
		return get(0.5);
	}

	@Override
	public String toString() {
		return "Edge[" + n1.p + " -> " + n2.p + "]";
	}
}
