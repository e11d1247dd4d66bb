/* Stand-in for the maker's library class thunderheadeng.scene3d.nativebuffered.Camera (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The camera of a view: its location, the point it looks at, its up direction and a perspective (fov) or parallel (world height) frustum. */
public class Camera {
    public final Point3d loc = new Point3d(-20, -30, 25), ref = new Point3d();
    public final Vector3d up = new Vector3d(0, 0, 1);
    /** Perspective: vertical field of view in radians; parallel: the world height shown. */
    public boolean perspective = true;
    public double fov = Math.toRadians(45), worldHeight = 40;
    /** Distances of the near and far clip planes. */
    public double near = 0.1, far = 1e4;

    /** From the camera toward the point it looks at (a new vector, not normalized). */
    public Vector3d getViewVector() {
        Vector3d v = new Vector3d();
        v.sub(ref, loc);
        return v;
    }

    public CameraRecord getCameraState() {
        return new CameraRecord(new Point3d(loc), new Point3d(ref), new Vector3d(up), 1.0, new Point2d(),
            perspective ? new PerspectiveCamera.FrustumRecord(fov) : new OrthoCamera.FrustumRecord(worldHeight));
    }

    public void setCameraState(CameraRecord state) {
        loc.set(state.loc);
        ref.set(state.ref);
        up.set(state.up);
        perspective = state.frustum instanceof PerspectiveCamera.FrustumRecord;
        if (perspective)
            fov = ((PerspectiveCamera.FrustumRecord) state.frustum).fov;
        else
            worldHeight = ((OrthoCamera.FrustumRecord) state.frustum).worldHeight;
    }
}
