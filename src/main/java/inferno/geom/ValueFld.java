package inferno.geom;

import inferno.data2.TriPoint;

import java.io.Serializable;
import java.util.function.IntToDoubleFunction;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.TriInterpolator3d;

/**
 * An interpolation field based on vertex values and trinfo.
 *
 *
 */
public class ValueFld implements Serializable, IValueField<Double> {
	static final long serialVersionUID = 1L;

	/** The mesh ID to which this field corresponds. */
	public final int id;
	/** The vertex values */
	public final IntToDoubleFunction vertVals;
	/** The corresponding mesh */
	public final ConnectedMesh mesh;
	/** The per-triangle interpolation information. */
	public final TriInterpolator3d[] triInfo;

	/** The (min,max) range of the scalar data. */
	public final double[] dataBounds;

	/**
	 * Construct a value field of vertex-scalars using:
	 * <ul>
	 * <li>A unique id
	 * <li>A vertex-mesh associated with the given scalar field
	 * <li>A set of per-triangle interpolation information
	 * <li>The scalar field values (as per vertex rep)
	 * <li>The range of values contained therein.
	 * </ul>
	 */
	public ValueFld(int id, ConnectedMesh nodeMesh, TriInterpolator3d[] triInfo, float[] vertVals, float[] dataBounds) {
		this(id, nodeMesh, triInfo, new FloatVals(vertVals), new double[] { dataBounds[0], dataBounds[1] });
	}

	/**
	 * Construct a value field of vertex-scalars using:
	 * <ul>
	 * <li>A unique id
	 * <li>A vertex-mesh associated with the given scalar field
	 * <li>A set of per-triangle interpolation information
	 * <li>The scalar field values (as per vertex rep)
	 * <li>The range of values contained therein.
	 * </ul>
	 */
	public ValueFld(int id, ConnectedMesh mesh, TriInterpolator3d[] triInfo, double[] vertVals,
			double[] dataBounds) {
		this(id, mesh, triInfo, new DoubleVals(vertVals), dataBounds);
	}

	public ValueFld(int id, ConnectedMesh nodeMesh, TriInterpolator3d[] triInfo, IntToDoubleFunction vertVals,
			double[] dataBounds) {
		this.id = id;
		this.mesh = nodeMesh;
		this.triInfo = triInfo;
		this.vertVals = vertVals;
		this.dataBounds = dataBounds;
	}

	// Equality only concerns the ID
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ValueFld)) {
			return false;
		}
		return this.id == ((ValueFld) obj).id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public Double getValue(TriPoint tp) {
		ConnectedMesh.Tri tri = mesh.find(tp.p);
		if (tri == null) {
			return Double.NaN;
		}
		return getValue(tri, tp.p);
	}

	public double getValue(ConnectedMesh.Tri tri, Point3d p) {
		double v1 = vertVals.applyAsDouble(tri.verts[0].id);
		double v2 = vertVals.applyAsDouble(tri.verts[1].id);
		double v3 = vertVals.applyAsDouble(tri.verts[2].id);
		return triInfo[tri.id].interpolate(p, v1, v2, v3);
	}

	public static TriInterpolator3d[] calcTriInfo(ConnectedMesh mesh) {
		TriInterpolator3d[] tris = new TriInterpolator3d[mesh.tris.length];
		for (int i = 0; i < mesh.tris.length; i++) {
			ConnectedMesh.Tri t = mesh.tris[i];
			tris[i] = new TriInterpolator3d(t.verts[0].p, t.verts[1].p, t.verts[2].p);
		}
		return tris;
	}

	private static class FloatVals implements Serializable, IntToDoubleFunction {
		private static final long serialVersionUID = 7245856183704215791L;
		public final float[] vals;

		public FloatVals(float[] vals) {
			this.vals = vals;
		}

		@Override
		public double applyAsDouble(int value) {
			return vals[value];
		}
	}

	private static class DoubleVals implements Serializable, IntToDoubleFunction {
		private static final long serialVersionUID = 66883260137299143L;
		public final double[] vals;

		public DoubleVals(double[] vals) {
			this.vals = vals;
		}

		@Override
		public double applyAsDouble(int value) {
			return vals[value];
		}
	}
}
