/*
 * Gives each mesh vertex a unit direction towards the vertex recorded as its sink, then blends the
 * three directions of a query point's triangle using that triangle's interpolator and renormalizes
 * the result. The TriPoint overload finds the triangle first and returns null when none contains
 * the point.
 */
package inferno.geom;

import inferno.data2.TriPoint;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.TriInterpolator3d;
import thunderheadeng.geometry.Util3D;

public class VectorFld implements Serializable, IValueField<Vector3d> {
	static final long serialVersionUID = 1L;

	public final ConnectedMesh mesh;
	public final TriInterpolator3d[] triInterp;
	/**
	 * Indexed by vertex id; each entry is the id of that vertex's sink vertex in mesh.verts.
	 */
	public final int[] vertSinks;

	public VectorFld(ConnectedMesh mesh, TriInterpolator3d[] triInfo, int[] vertSinks) {
		this.mesh = mesh;
		this.triInterp = triInfo;
		this.vertSinks = vertSinks;
	}

	@Override
	public Vector3d getValue(TriPoint tp) {
		ConnectedMesh.Tri tri = mesh.find(tp.p);
		if (tri == null) {
			return null;
		}
		return getValue(tri, tp.p);
	}

	// Unit direction from the vertex towards its sink vertex
	private Vector3d getMinDir(ConnectedMesh.Vertex vert) {
		int adjId = vertSinks[vert.id];
		ConnectedMesh.Vertex sinkVert = mesh.verts[adjId];
		Vector3d v = Util3D.vector(vert.p, sinkVert.p);
		Util3D.safeNormalize(v, 0.0);
		return v;
	}

	public Vector3d getValue(ConnectedMesh.Tri tri, Point3d p) {
		Vector3d[] vvals = new Vector3d[3];
		for (int i = 0; i < 3; i++) {
			ConnectedMesh.Vertex v = tri.verts[i];
			vvals[i] = getMinDir(v);
		}
		TriInterpolator3d interp = triInterp[tri.id];
		// One parameter set is computed and reused for the x, y and z components, so each
		// component gets the same weighting.
		double[] params = interp.getParams(p);
		Vector3d result = new Vector3d(interp.interpolate(params, vvals[0].x, vvals[1].x, vvals[2].x),
				interp.interpolate(params, vvals[0].y, vvals[1].y, vvals[2].y),
				interp.interpolate(params, vvals[0].z, vvals[1].z, vvals[2].z));
		// Blending unit vectors usually yields a shorter vector, so the result is normalized
		// again.
		Util3D.safeNormalize(result, 0.0);
		return result;
	}
}
