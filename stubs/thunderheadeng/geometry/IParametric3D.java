/* Stand-in for the maker's library interface thunderheadeng.geometry.IParametric3D (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import javax.vecmath.Vector3d;

/** A curve in 3D parameterised by t from its start. */
public interface IParametric3D {
    /** Direction of the curve at parameter t. */
    Vector3d getTangent(double t);

    /** Length of the curve. */
    double length();
}
