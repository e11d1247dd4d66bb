/* Stand-in for the maker's library class thunderheadeng.scene3d.nativebuffered.CameraRecord (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The saved state of a view's camera: where it is, what it looks at, its up direction, zoom and frustum. */
public class CameraRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Point3d loc, ref;
    public final Vector3d up;
    public final double zoom;
    public final Point2d zoomLoc;
    /** An OrthoCamera.FrustumRecord or a PerspectiveCamera.FrustumRecord. */
    public final Serializable frustum;

    public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc, Serializable frustum) {
        this.loc = loc;
        this.ref = ref;
        this.up = up;
        this.zoom = zoom;
        this.zoomLoc = zoomLoc;
        this.frustum = frustum;
    }
}
