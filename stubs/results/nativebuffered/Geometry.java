/* Stand-in for the maker's results viewer class results.nativebuffered.Geometry (the native results viewer is not available): only the members this project calls, written from their callers. */
package results.nativebuffered;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/** Units of the results viewer's geometry. */
public class Geometry {
    /** The length unit of coordinates. */
    public static final Unit LU = SI.METER;
}
