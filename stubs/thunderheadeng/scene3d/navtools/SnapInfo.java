/* Stand-in for the maker's library class thunderheadeng.scene3d.navtools.SnapInfo (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.navtools;

import java.util.Collection;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.scene3d.picking.IsectInfo;

/** Where the cursor was at one moment: the pick hits it snapped to, the hits after the snap constraint, and a reference point. */
public class SnapInfo {
    /** The hits of the pick ray (accepted by the snap filter), nearest first. */
    public final Collection<IsectInfo> snaps;
    /** The hits after the snap constraint: where the point actually goes (empty if nowhere). */
    public final Collection<IsectInfo> constrained;
    /** The point under the cursor: the constrained location if any, else the pick ray point on the constraint or at the look-at distance. */
    public final Point3d referenceSnap;
    /** The cursor position on screen (pixels). */
    public final Point2d referenceSnapSc;

    public SnapInfo(Collection<IsectInfo> snaps, Collection<IsectInfo> constrained, Point3d referenceSnap, Point2d referenceSnapSc) {
        this.snaps = snaps;
        this.constrained = constrained;
        this.referenceSnap = referenceSnap;
        this.referenceSnapSc = referenceSnapSc;
    }

    public boolean isSnapped() {
        return !snaps.isEmpty();
    }

    public Collection<IsectInfo> getFinalSnaps() {
        return constrained;
    }

    /** The constrained location, null if the constraint allowed none. */
    public Point3d getFinalSnapLocation() {
        return constrained.isEmpty() ? null : new Point3d(constrained.iterator().next().isectPoint);
    }
}
