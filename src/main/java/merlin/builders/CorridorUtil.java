package merlin.builders;

/** Corridor (ramp, stair) construction helpers: where a corridor drawn from one point ends. */
public class CorridorUtil {
	/** Decides the horizontal run of a corridor with the given slope (rise per run); NaN if it cannot. */
	public interface ITermCriteria {
		double getRun(double slope);
	}

	/** Ends after a total rise. */
	public static class RiseTermCrit implements ITermCriteria {
		public final double d_rise;

		public RiseTermCrit(double rise) {
			d_rise = rise;
		}

		@Override
		public double getRun(double slope) {
			return slope == 0 ? Double.NaN : Math.abs(d_rise / slope);
		}
	}

	/** Ends after a total horizontal run. */
	public static class RunTermCrit implements ITermCriteria {
		public final double d_maxRun;

		public RunTermCrit(double maxRun) {
			d_maxRun = maxRun;
		}

		@Override
		public double getRun(double slope) {
			return d_maxRun;
		}
	}

	/** Ends after a total length along the slope. */
	public static class LengthTermCrit implements ITermCriteria {
		public final double d_maxLength;

		public LengthTermCrit(double maxLength) {
			d_maxLength = maxLength;
		}

		@Override
		public double getRun(double slope) {
			return d_maxLength / Math.sqrt(1 + slope * slope);
		}
	}
}
