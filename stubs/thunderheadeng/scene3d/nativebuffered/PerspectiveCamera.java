/* Stand-in for the maker's library class thunderheadeng.scene3d.nativebuffered.PerspectiveCamera (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

/** A perspective camera (only its saved frustum in this stand-in). */
public class PerspectiveCamera {
    /** The vertical field of view in radians. */
    public static class FrustumRecord implements Serializable {
        private static final long serialVersionUID = 1L;

        public final double fov;

        public FrustumRecord(double fov) {
            this.fov = fov;
        }
    }
}
