/* Stand-in for the maker's library class thunderheadeng.scene3d.nativebuffered.RasterObj (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

/** An image shown on a rectangle placed by a transform, with an opacity (kept, not drawn in this stand-in). */
public class RasterObj implements IDisplayable, Serializable {
    private static final long serialVersionUID = 1L;

    private transient NativeImageMgr.NativeImage d_image;
    private final Matrix4d d_xform = new Matrix4d();
    private double d_opacity = 1;

    public RasterObj() {
        d_xform.setIdentity();
    }

    /** The image shown, null for none. */
    public NativeImageMgr.NativeImage getImage() {
        return d_image;
    }

    public void setImage(NativeImageMgr.NativeImage image) {
        d_image = image;
    }

    /** Places the image's unit rectangle in the world. */
    public void setTransform(Matrix4d xform) {
        d_xform.set(xform);
    }

    /** From 0 (clear) to 1 (opaque). */
    public void setOpacity(double opacity) {
        d_opacity = opacity;
    }
}
