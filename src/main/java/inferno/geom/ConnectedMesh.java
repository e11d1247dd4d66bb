package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** A plain triangle mesh over which fields are interpolated: vertices and tris by index. */
public class ConnectedMesh implements Serializable {

	static final long serialVersionUID = 1L;

	public static class Vertex implements Serializable {
		static final long serialVersionUID = 1L;

		public final int id;
		public final Point3d p;

		public Vertex(int id, Point3d p) {
			this.id = id;
			this.p = p;
		}
	}

	public static class Tri implements Serializable {
		static final long serialVersionUID = 1L;

		public final int id;
		public final Vertex[] verts;

		public Tri(int id, Vertex v0, Vertex v1, Vertex v2) {
			this.id = id;
			this.verts = new Vertex[] { v0, v1, v2 };
		}
	}

	public final Vertex[] verts;
	public final Tri[] tris;

	/** @param faces three vertex indices per tri */
	public ConnectedMesh(Point3d[] points, int[] faces) {
		verts = new Vertex[points.length];
		for (int m = 0; m < points.length; m++)
			verts[m] = new Vertex(m, points[m]);
		tris = new Tri[faces.length / 3];
		for (int m = 0; m < tris.length; m++)
			tris[m] = new Tri(m, verts[faces[3 * m]], verts[faces[3 * m + 1]], verts[faces[3 * m + 2]]);
	}

	/** the tri containing p in x-y (on its edges included) whose surface is nearest p vertically, or null */
	public Tri find(Point3d p) {
		Tri best = null;
		double bestDz = Double.POSITIVE_INFINITY;
		for (Tri t : tris) {
			Point3d a = t.verts[0].p, b = t.verts[1].p, c = t.verts[2].p;
			double det = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
			if (det == 0)
				continue;
			double u = ((b.x - p.x) * (c.y - p.y) - (b.y - p.y) * (c.x - p.x)) / det;
			double v = ((c.x - p.x) * (a.y - p.y) - (c.y - p.y) * (a.x - p.x)) / det;
			double w = 1 - u - v;
			double eps = -1e-9;
			if (u < eps || v < eps || w < eps)
				continue;
			double dz = Math.abs(u * a.z + v * b.z + w * c.z - p.z);
			if (dz < bestDz) {
				bestDz = dz;
				best = t;
			}
		}
		return best;
	}
}
