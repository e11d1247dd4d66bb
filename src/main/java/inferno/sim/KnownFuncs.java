package inferno.sim;

import inferno.data2.SlopeSpeed;
import inferno.data2.Tri;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

/**
 * Speed functions of the SFPE hand-calculation method.
 */
public class KnownFuncs {

    /** Fraction of the maximum speed as a function of density (pers/m^2): 1 up to 0.55, then linear down to 0.15. */
    public static final IFunction1d SFPE_FUNDAMENTAL_DIAGRAM = newFundamental(0.15);

    /** Fraction of the maximum speed as a function of stair slope (rise/run). */
    public static final IFunction1d SFPE_STAIR_FUNCTION = new PiecewiseFunction1d(
            new double[] { 0.0, 0.5, 0.541, 0.638, 0.748, 1.8 },
            new double[] { 1.0, 0.8785714285714287, 0.8285714285714285, 0.7714285714285716, 0.7142857142857143,
                0.02428571428571429 },
            false);

    /** Fraction of the maximum speed as a function of ramp slope: no reduction. */
    public static final IFunction1d SFPE_RAMP_FUNCTION = new PiecewiseFunction1d(
            new double[] { 0.0, 1.0 }, new double[] { 1.0, 1.0 }, false);

    public static final SlopeSpeed SFPE_STAIR_SPEED = new SlopeSpeed(SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM,
            SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM);

    public static final SlopeSpeed SFPE_RAMP_SPEED = new SlopeSpeed(SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM,
            SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM);

    private static IFunction1d newFundamental(double ymin) {
        double m = -0.31158486587794304;
        double b = 1.0 - m * 0.55;
        return new PiecewiseFunction1d(new double[] { 0.55, (ymin - b) / m }, new double[] { 1.0, ymin }, false);
    }

    /** Speed factor of the given slope function; slopes are taken without sign. */
    public static double getSlopedSpeedFactor(IFunction1d speedFrac, double slope) {
        return speedFrac.get(Math.abs(slope));
    }

    /** Slope (rise over run) of the triangle's terrain. */
    public static double getTerrainSlope(Tri tri) {
        return tri.actualSlope;
    }
}
