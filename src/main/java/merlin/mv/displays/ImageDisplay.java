/*
 * Shows a raster background image in the scene as a single displayable that mirrors the image,
 * transform and opacity of its RasterImage. update wraps the source image in a native image only
 * when the source differs from the image already wrapped, and clears it when the source has none.
 * Transform and opacity are copied on every update.
 */
package merlin.mv.displays;

import javax.vecmath.Matrix4d;

import merlin.data.image.RasterImage;

import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.NativeImageMgr;
import thunderheadeng.scene3d.nativebuffered.RasterObj;

public class ImageDisplay extends RasterObj implements IMerlinDisplay, IDisplayable {
  private static final long serialVersionUID = 3854716983938938371L;
  private final RasterImage d_bgImage;
  
  public ImageDisplay(RasterImage image) {
    d_bgImage = image;
    update();
  }
   
  @Override
  public IDisplayable[] getDisplayObjs() { return new IDisplayable[] { this }; }
  
  private IImage getBaseImg() {
    // Null when no native image has been set yet, so the first update with a source image always
    // wraps it.
    return getImage() != null ? getImage().getBaseImage() : null;
  }
  
  @Override
  public void update() {
    if(d_bgImage.getImage() != null) {
      // Reference comparison; reusing the current native image avoids rebuilding it when only the
      // transform or opacity changed.
      if(d_bgImage.getImage() != getBaseImg()) {
        setImage(NativeImageMgr.getImage(d_bgImage.getImage()));
      }
    } else
      setImage(null);
    // The transform and opacity are refreshed even when the image itself is unchanged.
    Matrix4d xform = d_bgImage.getLWXform();
    setTransform(xform);
    setOpacity(d_bgImage.getOpacity());
  }
}
