package merlin.data.stat;

import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

public class CurveUtil {
	/** A constant curve in place of <i>curve</i>: its minimum (which=0), average (1) or maximum (2). */
	public static ICurve toConstantCurve(ICurve curve, int which) {
		if(curve instanceof ConstantCurve)
			return curve;
		return new ConstantCurve<>(which == 0 ? curve.getMin() : which == 2 ? curve.getMax() : curve.getAvg());
	}
}
