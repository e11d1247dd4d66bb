/* Stand-in for the maker's library class thunderheadeng.units.UnitPoint3D (not available): only the members this project calls, written from their callers. */
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import org.jscience.physics.units.Unit;

/** A point whose coordinates are in a length unit. */
public final class UnitPoint3D implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double d_x, d_y, d_z;
    private final Unit d_unit;

    public UnitPoint3D(double x, double y, double z, Unit unit) {
        d_x = x;
        d_y = y;
        d_z = z;
        d_unit = unit;
    }

    public UnitPoint3D(Tuple3d p, Unit unit) {
        this(p.x, p.y, p.z, unit);
    }

    /** Sum with another point's coordinates, in this point's unit. */
    public UnitPoint3D add(UnitPoint3D o) {
        Point3d p = o.getPoint3dValue(d_unit);
        return new UnitPoint3D(d_x + p.x, d_y + p.y, d_z + p.z, d_unit);
    }

    /** Difference to another point, in this point's unit. */
    public UnitPoint3D sub(UnitPoint3D o) {
        Point3d p = o.getPoint3dValue(d_unit);
        return new UnitPoint3D(d_x - p.x, d_y - p.y, d_z - p.z, d_unit);
    }

    public UnitDouble xu() {
        return new UnitDouble(d_x, d_unit);
    }

    public UnitDouble yu() {
        return new UnitDouble(d_y, d_unit);
    }

    public UnitDouble zu() {
        return new UnitDouble(d_z, d_unit);
    }

    /** The point with its coordinates converted to the given unit. */
    /** The same as getPoint3dValue. */
    public Point3d getValue(Unit unit) {
        return getPoint3dValue(unit);
    }

    public Point3d getPoint3dValue(Unit unit) {
        double f = unit.equals(d_unit) ? 1.0 : d_unit.getConverterTo(unit).convert(1.0);
        return new Point3d(d_x * f, d_y * f, d_z * f);
    }
}
