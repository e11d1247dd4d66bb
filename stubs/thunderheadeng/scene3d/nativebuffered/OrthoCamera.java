/* Stand-in for the maker's library class thunderheadeng.scene3d.nativebuffered.OrthoCamera (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

/** A parallel-projection camera (only its saved frustum in this stand-in). */
public class OrthoCamera {
    /** The height of the world region the view shows. */
    public static class FrustumRecord implements Serializable {
        private static final long serialVersionUID = 1L;

        public final double worldHeight;

        public FrustumRecord(double worldHeight) {
            this.worldHeight = worldHeight;
        }
    }
}
