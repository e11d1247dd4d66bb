/* Stand-in for the maker's library class thunderheadeng.scene3d.picking.PlanarConstraint (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.picking;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.util.Pair;

/** Keeps a dragged point on a plane. */
public class PlanarConstraint implements ISnapConstraint {
    public final Plane3d plane;

    public PlanarConstraint(Plane3d plane) {
        this.plane = plane;
    }

    @Override
    public Pair<Point3d, Collection<IsectInfo>> snapRay(Point3d rayBegin, Vector3d rayDir) {
        double denom = plane.x * rayDir.x + plane.y * rayDir.y + plane.z * rayDir.z;
        if (Math.abs(denom) < 1e-12)
            return null;
        double t = -plane.dot(rayBegin) / denom;
        Point3d p = new Point3d(rayDir);
        p.scaleAdd(t, rayBegin);
        return new Pair<>(p, Collections.singletonList(new IsectInfo(GeomType.FACE, plane, p)));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Point3d p) {
        return Collections.singletonList(new IsectInfo(GeomType.FACE, plane, plane.projectOntoPlane(p)));
    }
}
