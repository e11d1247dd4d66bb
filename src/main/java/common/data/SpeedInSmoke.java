package common.data;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** Settings for slowing occupants in smoke, shared by the editor and the simulator. */
public class SpeedInSmoke {

	public enum Mode {
		DISABLED,
		/** walking speed from visibility after Fridolf et al.'s extinction coefficient experiments */
		FRIDOLF,
		CUSTOM_VISIBILITY
	}

	/** whether a custom curve gives speeds, or factors of the unhindered speed */
	public enum FuncType {
		AS_GIVEN,
		AS_FACTOR
	}

	/** a piecewise linear curve as packed x, y pairs */
	public static class Curve implements Serializable {
		static final long serialVersionUID = 1L;

		public final double[] xyValues;
		public final boolean extrapolate;

		public Curve(boolean extrapolate, double... xyValues) {
			this.xyValues = xyValues;
			this.extrapolate = extrapolate;
		}
	}

	/** walking speed (m/s) by visibility (m): 1.2 m/s in clear air falling linearly in extinction coefficient to 0.2 m/s at 1 m */
	public static final Curve CURVE_FRIDOLF = new Curve(false,
			1.0, 0.2, 1.5, 0.57, 2.0, 0.756, 3.0, 0.941, 5.0, 1.089, 10.0, 1.2);

	/** CURVE_FRIDOLF as a factor of the unhindered speed */
	public static final Curve CURVE_FRIDOLF_ASFACTOR = new Curve(false,
			1.0, 0.2 / 1.2, 1.5, 0.57 / 1.2, 2.0, 0.756 / 1.2, 3.0, 0.941 / 1.2, 5.0, 1.089 / 1.2, 10.0, 1.0);

	/** one profile's settings */
	public static class Data implements Serializable {
		static final long serialVersionUID = 1L;

		public static final Data DEFAULT = new Data(Mode.DISABLED, new UnitDouble(10.0, SI.METER), FuncType.AS_FACTOR, null);

		public final Mode mode;
		/** visibility above which smoke does not slow occupants */
		public final UnitDouble customFuncVisThreshold;
		public final FuncType customFuncVisType;
		public final Curve customFuncVis;

		public Data(Mode mode, UnitDouble customFuncVisThreshold, FuncType customFuncVisType, Curve customFuncVis) {
			this.mode = mode;
			this.customFuncVisThreshold = customFuncVisThreshold;
			this.customFuncVisType = customFuncVisType;
			this.customFuncVis = customFuncVis;
		}
	}
}
