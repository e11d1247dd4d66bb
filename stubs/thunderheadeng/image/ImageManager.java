/* Stand-in for the maker's library class thunderheadeng.image.ImageManager (not available): only the members this project calls, written from their callers. */
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Loads image files once and shares them. */
public final class ImageManager {
    private static final Map<String, IImage> s_cache = new HashMap<>();

    private ImageManager() {
    }

    /**
     * The image in the file, converted to the given number of color components (3: RGB, 4: RGBA), or null if the
     * file cannot be read as an image. Options are not used.
     */
    public static synchronized IImage getImage(String filename, int components, int options) {
        String key = new File(filename).getAbsolutePath() + "#" + components;
        IImage img = s_cache.get(key);
        if (img != null) return img;
        BufferedImage raw;
        try {
            raw = ImageIO.read(new File(filename));
        } catch (IOException e) {
            return null;
        }
        if (raw == null) return null;
        BufferedImage conv = new BufferedImage(raw.getWidth(), raw.getHeight(),
            components == 4 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        conv.getGraphics().drawImage(raw, 0, 0, null);
        img = new FileImage(new File(filename).getAbsolutePath(), conv);
        s_cache.put(key, img);
        return img;
    }

    private static final class FileImage implements IImage {
        private final String d_filename;
        private final BufferedImage d_image;

        FileImage(String filename, BufferedImage image) {
            d_filename = filename;
            d_image = image;
        }

        @Override
        public String getFilename() { return d_filename; }

        @Override
        public BufferedImage getBufferedImage() { return d_image; }
    }
}
