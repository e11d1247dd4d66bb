package merlin.geom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/** The units the model's geometry is stored in. */
public class Geometry {
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit LU = LENGTH_UNIT;
	public static final Unit ANGLE_UNIT = SI.RADIAN;
}
