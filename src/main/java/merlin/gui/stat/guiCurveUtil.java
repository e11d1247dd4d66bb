/*
 * Turns a distributed value into one line of text: a constant shows its number, the other known
 * curve kinds their kind and parameters, anything else its toString; numbers drop trailing zeros
 * and dimensionless units.
 */
package merlin.gui.stat;

import merlin.Intl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/** Text of distributed values for buttons and labels. */
public class guiCurveUtil {
	public static String format(IDistributedVal<?> val) {
		return format(val, 3);
	}

	/** digits: significant digits of the numbers. */
	public static String format(IDistributedVal<?> val, int digits) {
		// Null is shown as the translated "<mixed>".
		if (val == null)
			return Intl.intl("<mixed>");
		if (val instanceof ConstantCurve)
			return format(((ConstantCurve<?>) val).getValue(), digits);
		ICurve c = val instanceof ICurve ? (ICurve) val : null;
		if (val instanceof UniformCurve)
			return String.format(Intl.intl("Uniform: %s to %s"), format(c.getMin(), digits), format(c.getMax(), digits));
		if (val instanceof StdNormCurve || val instanceof LogNormCurve) {
			// Both normal kinds share one layout: mean, std. dev., then the truncation min and
			// max.
			UnitDouble sd = val instanceof StdNormCurve ? ((StdNormCurve) val).getStdDev() : ((LogNormCurve) val).getStdDev();
			return String.format(val instanceof StdNormCurve ? Intl.intl("Normal: mean %s, std. dev. %s, %s to %s")
					: Intl.intl("Log-normal: mean %s, std. dev. %s, %s to %s"), format(c.getAvg(), digits), format(sd, digits),
					format(c.getMin(), digits), format(c.getMax(), digits));
		}
		return String.valueOf(val);
	}

	static String format(UnitDouble v, int digits) {
		// With digits 3, 2.0 formats as "2.00" and the trimming below leaves "2"; exponent forms
		// such as "1.23e+05" keep their zeros.
		String num = String.format("%." + digits + "g", v.getValue(v.getUnit()));
		if (num.contains(".") && !num.contains("e"))
			num = num.replaceAll("0+$", "").replaceAll("\\.$", "");
		String unit = String.valueOf(v.getUnit());
		// Units printed as empty, "1" or "ONE" count as dimensionless and are left off.
		return unit.isEmpty() || unit.equals("1") || unit.equals("ONE") ? num : num + " " + unit;
	}
}
