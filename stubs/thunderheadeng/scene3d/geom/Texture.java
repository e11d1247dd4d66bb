/* Stand-in for the maker's library class thunderheadeng.scene3d.geom.Texture (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import javax.imageio.ImageIO;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.util.IPropertySet;

/**
 * An image repeated over a surface by the named texture-coordinate set.
 * Serialized with its pixels, unless the stream is a property set with PROP_CACHE_IN_STREAM false: then only the
 * image's file name is written and the file is read again when the texture is read back.
 */
public class Texture implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final IPropertySet.Prop<Boolean> PROP_CACHE_IN_STREAM = new IPropertySet.Prop<>("Texture.PROP_CACHE_IN_STREAM", Boolean.TRUE);

    transient IImage image;
    final String uvSet;

    private Texture(IImage image, String uvSet) {
        this.image = image;
        this.uvSet = uvSet;
    }

    public static Texture repeated(IImage image, String uvSet) {
        return new Texture(image, uvSet);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Texture)) return false;
        Texture t = (Texture) o;
        return uvSet.equals(t.uvSet) && (image == t.image || image.getFilename() != null && image.getFilename().equals(t.image.getFilename()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(uvSet, image.getFilename());
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        boolean cache = !(out instanceof IPropertySet) || !Boolean.FALSE.equals(((IPropertySet) out).get(PROP_CACHE_IN_STREAM));
        out.writeObject(image.getFilename());
        out.writeBoolean(cache);
        if (cache) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image.getBufferedImage(), "png", bytes);
            out.writeObject(bytes.toByteArray());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String filename = (String) in.readObject();
        if (in.readBoolean()) {
            BufferedImage pixels = ImageIO.read(new ByteArrayInputStream((byte[]) in.readObject()));
            image = new IImage() {
                @Override
                public String getFilename() { return filename; }

                @Override
                public BufferedImage getBufferedImage() { return pixels; }
            };
        } else {
            image = ImageManager.getImage(filename, 3, 0);
        }
    }
}
