/* Stand-in for the maker's library interface thunderheadeng.image.IImage (not available): only the members this project calls, written from their callers. */
package thunderheadeng.image;

import java.awt.image.BufferedImage;

/** A raster image, usually loaded from a file. */
public interface IImage {
    /** Absolute path of the image file (null for an image not read from a file). */
    String getFilename();

    /** The pixels. */
    BufferedImage getBufferedImage();
}
