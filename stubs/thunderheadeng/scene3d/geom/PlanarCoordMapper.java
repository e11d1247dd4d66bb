/* Stand-in for the maker's library class thunderheadeng.scene3d.geom.PlanarCoordMapper (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;

/**
 * Texture coordinates by projecting a face onto its own plane: u along the plane's horizontal (world x for floors),
 * v up the plane (world y for floors), measured from the origin and divided by the material's world width and height.
 */
public class PlanarCoordMapper {
    private final Function<IMaterial, Point2d> d_matSize;
    private final Point3d d_origin;

    public PlanarCoordMapper(Function<IMaterial, Point2d> matSize, Point3d origin) {
        d_matSize = matSize;
        d_origin = new Point3d(origin);
    }

    /** Gives out the coordinates of the triangle's three vertices in order; orient tells which side is the front. */
    public <T> void generate(Class<T> cls, Triangle tri, Elements.Orient orient, IPrimProps.Face props, Consumer<T> out) {
        Point3d p0 = tri.getPoint(0), p1 = tri.getPoint(1), p2 = tri.getPoint(2);
        Vector3d n = new Vector3d(), a = new Vector3d(), b = new Vector3d();
        a.sub(p1, p0);
        b.sub(p2, p0);
        n.cross(a, b);
        if (orient != Elements.Orient.CCW) n.negate();
        if (n.lengthSquared() > 0) n.normalize();
        Vector3d u = new Vector3d(), v = new Vector3d();
        if (Math.abs(n.z) > 0.9) {
            u.set(1, 0, 0);
            u.scaleAdd(-u.dot(n), n, u);
            u.normalize();
            v.cross(n, u);
        } else {
            v.set(0, 0, 1);
            v.scaleAdd(-v.dot(n), n, v);
            v.normalize();
            u.cross(v, n);
        }
        Point2d size = d_matSize.apply(props.getMaterial());
        for (int i = 0; i < 3; i++) {
            Vector3d d = new Vector3d();
            d.sub(tri.getPoint(i), d_origin);
            out.accept(cls.cast(new Point2d(d.dot(u) / size.x, d.dot(v) / size.y)));
        }
    }
}
