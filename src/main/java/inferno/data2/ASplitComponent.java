package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

/**
 * A mesh component (edge or door) of which only some parts can be walked on by an agent of a given radius.
 * splits holds the walkable parameter intervals [t1,t2, t3,t4, ...] in increasing order; none means blocked.
 */
public abstract class ASplitComponent<T> implements Serializable {

	static final long serialVersionUID = 1L;

	/** Chooses between the two walkable parameters t1 and t2 nearest to an unwalkable t. */
	public interface ILocResolver<T> extends Serializable {
		double resolve(ASplitComponent<T> sedge, double t1, double t2, double t);
	}

	@SuppressWarnings("rawtypes")
	protected static final ILocResolver DEF_RESOLVER = (sedge, t1, t2, t) -> (t - t1 <= t2 - t) ? t1 : t2;

	public final T comp;
	public final double[] splits;

	protected ASplitComponent(T comp, double[] splits) {
		this.comp = comp;
		this.splits = splits;
	}

	@SuppressWarnings("unchecked")
	public static <T> ILocResolver<T> defLocResolver() {
		return DEF_RESOLVER;
	}

	/** point at parameter t, with the index of the sub-edge it lies on */
	public abstract Pair<Integer, Point3d> getDetailed(double t);

	/** parameter of the point p, with the index of the sub-edge it lies on */
	public abstract Pair<Integer, Double> getDetailed(Point3d p, int edgeHint);

	/** walkable point nearest to tp, on the tri given by the component, or null */
	public abstract TriPoint findClosest(TriPoint tp);

	public Point3d get(double t) {
		return getDetailed(t).v2;
	}

	public double get(Point3d p) {
		return getDetailed(p, 0).v2;
	}

	public boolean isTravellable() {
		return splits.length > 0;
	}

	public double findClosest(double t) {
		return findClosest(t, defLocResolver());
	}

	/** nearest walkable parameter to t, or NaN if nothing is walkable */
	public double findClosest(double t, ILocResolver<T> resolver) {
		if (splits.length == 0)
			return Double.NaN;
		if (t < splits[0])
			return splits[0];
		for (int m = 0; m < splits.length; m += 2) {
			if (t <= splits[m + 1])
				return t >= splits[m] ? t : resolver.resolve(this, splits[m - 1], splits[m], t);
		}
		return splits[splits.length - 1];
	}

	/** nearest walkable point to p (p itself when walkable), or null */
	public Point3d findClosest(Point3d p) {
		double t = get(p);
		double tc = findClosest(t);
		if (Double.isNaN(tc))
			return null;
		return tc == t ? p : get(tc);
	}

	public Pair<Integer, Point3d> findClosestDetailed(Point3d p, int edgeHint) {
		Pair<Integer, Double> loc = getDetailed(p, edgeHint);
		double tc = findClosest(loc.v2);
		if (Double.isNaN(tc))
			return null;
		return tc == loc.v2 ? new Pair<>(loc.v1, p) : getDetailed(tc);
	}
}
