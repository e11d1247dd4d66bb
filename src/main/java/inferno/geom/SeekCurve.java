package inferno.geom;

import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/** The curve an agent currently seeks along, with the filter of the edges it may cross on the way. */
public class SeekCurve implements Serializable {

	static final long serialVersionUID = 1L;

	public final IParametric3D curve;
	public final Predicate<PathChange> pathFilter;

	public SeekCurve(IParametric3D curve, Predicate<PathChange> pathFilter) {
		this.curve = curve;
		this.pathFilter = pathFilter;
	}

	/** direction of the curve at t */
	public Vector3d getTangent(double t) {
		return curve.getTangent(t);
	}
}
