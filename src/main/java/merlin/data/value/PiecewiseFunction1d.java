package merlin.data.value;

import common.data.SpeedInSmoke;

import java.io.Serializable;
import java.util.Arrays;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A function given by points joined with straight lines. */
public class PiecewiseFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;

	public final Entry[] entries;

	public PiecewiseFunction1d(Entry[] entries) {
		this.entries = entries.clone();
	}

	/** A function through the points x0, y0, x1, y1, ... given in the units xUnit and yUnit. */
	public static PiecewiseFunction1d newFunction(Unit xUnit, Unit yUnit, double... xy) {
		Entry[] entries = new Entry[xy.length / 2];
		for(int m = 0; m < entries.length; m++)
			entries[m] = new Entry(new UnitDouble(xy[2 * m], xUnit), new UnitDouble(xy[2 * m + 1], yUnit));
		return new PiecewiseFunction1d(entries);
	}

	/** A function of visibility (m) from a speed-in-smoke curve: y is a speed (m/s) for CURVE_FRIDOLF or a curve going above 1, else a fraction of the free speed. */
	public static PiecewiseFunction1d newFunction(SpeedInSmoke.Curve curve) {
		boolean speed = curve == SpeedInSmoke.CURVE_FRIDOLF;
		for(int m = 1; m < curve.xyValues.length; m += 2)
			speed |= curve.xyValues[m] > 1;
		return newFunction(SI.METER, speed ? SI.METER.divide(SI.SECOND) : Unit.ONE, curve.xyValues);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PiecewiseFunction1d && Arrays.equals(((PiecewiseFunction1d)obj).entries, entries);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(entries);
	}

	public static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;

		public final UnitDouble x, y;

		public Entry(UnitDouble x, UnitDouble y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Entry && ((Entry)obj).x.equals(x) && ((Entry)obj).y.equals(y);
		}

		@Override
		public int hashCode() {
			return x.hashCode() * 31 + y.hashCode();
		}
	}
}
