/* Stand-in for the maker's library interface thunderheadeng.scene3d.nativebuffered.IDisplayable (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.picking.IsectInfo;

/** An object a {@link ModelScene} shows (and picks). */
public interface IDisplayable {
    /** The hits of a ray (begin, unit direction) on the object, none by default. */
    default List<IsectInfo> pick(Point3d begin, Vector3d dir) {
        return Collections.emptyList();
    }
}
