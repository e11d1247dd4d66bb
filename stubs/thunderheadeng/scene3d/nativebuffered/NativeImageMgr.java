/* Stand-in for the maker's library class thunderheadeng.scene3d.nativebuffered.NativeImageMgr (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.Map;
import java.util.WeakHashMap;

import thunderheadeng.image.IImage;

/** Shares the renderer-side copies of images (one per image; no texture is uploaded in this stand-in). */
public class NativeImageMgr {
    /** The renderer's copy of an image. */
    public static class NativeImage {
        private final IImage d_base;

        NativeImage(IImage base) {
            d_base = base;
        }

        /** The image it was made from. */
        public IImage getBaseImage() {
            return d_base;
        }
    }

    private static final Map<IImage, NativeImage> s_images = new WeakHashMap<>();

    public static synchronized NativeImage getImage(IImage image) {
        return s_images.computeIfAbsent(image, NativeImage::new);
    }
}
