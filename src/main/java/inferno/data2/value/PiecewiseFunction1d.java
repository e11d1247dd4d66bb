/*
 * Evaluates a function by linear interpolation between sample points held in parallel x and y
 * arrays, with x ascending so get can binary-search it. toJson writes the same arrays, with the
 * extrapolate flag, under type "pw".
 */
package inferno.data2.value;

import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Piecewise linear function through points with increasing x. Outside the points it stays at the end values, or
 * continues the end segments if extrapolate is set.
 */
public class PiecewiseFunction1d implements IFunction1d {

	static final long serialVersionUID = 1L;

	public final double[] x;
	public final double[] y;
	public final boolean extrapolate;

	public PiecewiseFunction1d(double[] x, double[] y, boolean extrapolate) {
		this.x = x;
		this.y = y;
		this.extrapolate = extrapolate;
	}

	/** from packed x, y pairs */
	public static PiecewiseFunction1d fromPacked(double[] xy, boolean extrapolate) {
		// An odd trailing value is dropped; for example {0, 1, 2, 3} gives x = {0, 2} and y = {1,
		// 3}.
		double[] x = new double[xy.length / 2], y = new double[xy.length / 2];
		for (int m = 0; m < x.length; m++) {
			x[m] = xy[2 * m];
			y[m] = xy[2 * m + 1];
		}
		return new PiecewiseFunction1d(x, y, extrapolate);
	}

	@Override
	public double get(double v) {
		int n = x.length;
		if (n == 1)
			return y[0];
		int seg;
		if (v <= x[0]) {
			if (!extrapolate)
				return y[0];
			// Extrapolation below the range continues the first segment; the n - 2 below continues
			// the last one.
			seg = 0;
		} else if (v >= x[n - 1]) {
			if (!extrapolate)
				return y[n - 1];
			seg = n - 2;
		} else {
			// A miss returns -(insertion point) - 1, so seg is the left point's index; for x = {0,
			// 2, 4} and v = 3 it returns -3, giving seg 1 and 1.5 of the way from y[1] toward
			// y[2].
			int ix = Arrays.binarySearch(x, v);
			if (ix >= 0)
				return y[ix];
			seg = -ix - 2;
		}
		double dx = x[seg + 1] - x[seg];
		// A repeated x (dx of 0) takes the right-hand value instead of dividing by zero.
		return dx == 0 ? y[seg + 1] : y[seg] + (y[seg + 1] - y[seg]) * (v - x[seg]) / dx;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("type", "pw");
		JSONArray jx = new JSONArray(), jy = new JSONArray();
		for (int m = 0; m < x.length; m++) {
			jx.add(x[m]);
			jy.add(y[m]);
		}
		json.put("x", jx);
		json.put("y", jy);
		json.put("extrapolate", extrapolate);
		return json;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PiecewiseFunction1d))
			return false;
		PiecewiseFunction1d f = (PiecewiseFunction1d) obj;
		return f.extrapolate == extrapolate && Arrays.equals(f.x, x) && Arrays.equals(f.y, y);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(x) * 31 + Arrays.hashCode(y) + (extrapolate ? 1 : 0);
	}

	@Override
	public String toString() {
		return "pw(" + Arrays.toString(x) + ", " + Arrays.toString(y) + ")";
	}
}
