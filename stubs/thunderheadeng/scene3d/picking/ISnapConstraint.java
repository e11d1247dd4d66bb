/* Stand-in for the maker's library interface thunderheadeng.scene3d.picking.ISnapConstraint (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.picking;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/** Limits where a dragged point may go. */
public interface ISnapConstraint {
    /** The allowed point a pick ray lands on (with what it hit), null if none. */
    Pair<Point3d, Collection<IsectInfo>> snapRay(Point3d rayBegin, Vector3d rayDir);

    /** The hits an allowed point near p makes. */
    Collection<IsectInfo> snapPoint(Point3d p);

    /** The allowed hits for the pick hits snaps (projected along projectionDir when needed): by default those of the nearest hit's point. */
    default Collection<IsectInfo> snapPoint(Collection<IsectInfo> snaps, Vector3d projectionDir) {
        return snapPoint(snaps.iterator().next().isectPoint);
    }
}
