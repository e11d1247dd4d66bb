package inferno.geom;

import java.math.BigDecimal;

/** Exact geometric predicates: a fast floating point test, falling back to exact arithmetic near zero. */
public class PreciseGeom {

	private static final double EPS = Math.ulp(1.0) / 2;
	private static final double ORIENT_ERR = (3.0 + 16.0 * EPS) * EPS;

	/**
	 * Orientation of c relative to the directed line a-b: positive if c lies to the left (a, b, c counterclockwise),
	 * negative to the right, exactly 0 if collinear.
	 */
	public static double orient2d(double ax, double ay, double bx, double by, double cx, double cy) {
		double detLeft = (ax - cx) * (by - cy);
		double detRight = (ay - cy) * (bx - cx);
		double det = detLeft - detRight;
		double errBound = ORIENT_ERR * (Math.abs(detLeft) + Math.abs(detRight));
		if (det > errBound || -det > errBound)
			return det;

		BigDecimal acx = new BigDecimal(ax).subtract(new BigDecimal(cx));
		BigDecimal bcy = new BigDecimal(by).subtract(new BigDecimal(cy));
		BigDecimal acy = new BigDecimal(ay).subtract(new BigDecimal(cy));
		BigDecimal bcx = new BigDecimal(bx).subtract(new BigDecimal(cx));
		BigDecimal exact = acx.multiply(bcy).subtract(acy.multiply(bcx));
		return exact.signum() == 0 ? 0 : exact.doubleValue() != 0 ? exact.doubleValue() : exact.signum() * Double.MIN_VALUE;
	}
}
