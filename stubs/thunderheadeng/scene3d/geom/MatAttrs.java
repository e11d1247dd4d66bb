/* Stand-in for the maker's library class thunderheadeng.scene3d.geom.MatAttrs (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;

/** Immutable material attributes; the apply and merge methods return changed copies. */
public class MatAttrs implements IMatAttrs {
    private static final long serialVersionUID = 1L;

    private final EnumMap<MatChannel, Texture> d_textures = new EnumMap<>(MatChannel.class);
    private final EnumMap<MatChannel, MatChannel> d_redirects = new EnumMap<>(MatChannel.class);

    public MatAttrs() {
    }

    private MatAttrs copy() {
        MatAttrs r = new MatAttrs();
        r.d_textures.putAll(d_textures);
        r.d_redirects.putAll(d_redirects);
        return r;
    }

    /** A copy in which channel from takes its values from channel to. */
    public MatAttrs applyRedirect(MatChannel from, MatChannel to) {
        MatAttrs r = copy();
        r.d_redirects.put(from, to);
        return r;
    }

    public MatAttrs applyTexture(MatChannel ch, Texture tex) {
        MatAttrs r = copy();
        r.d_textures.put(ch, tex);
        return r;
    }

    /** A copy whose given channels are replaced by those of other. */
    public MatAttrs mergeWith(IMatAttrs other, Set<MatChannel> channels) {
        MatAttrs o = (MatAttrs) other, r = copy();
        for (MatChannel ch : channels) {
            put(r.d_textures, ch, o.d_textures.get(ch));
            put(r.d_redirects, ch, o.d_redirects.get(ch));
        }
        return r;
    }

    private static <V> void put(Map<MatChannel, V> m, MatChannel ch, V v) {
        if (v == null) m.remove(ch);
        else m.put(ch, v);
    }

    @Override
    public boolean hasTexture() {
        return !d_textures.isEmpty();
    }

    @Override
    public IMatAttrs saveImagesTo(File dir) {
        MatAttrs r = copy();
        for (Map.Entry<MatChannel, Texture> e : d_textures.entrySet()) {
            IImage img = e.getValue().image;
            String src = img.getFilename();
            File dest = new File(dir, src != null ? new File(src).getName() : "texture" + e.getKey().ordinal() + ".png");
            try {
                if (!dest.exists()) {
                    if (src != null && new File(src).exists()) Files.copy(new File(src).toPath(), dest.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                    else ImageIO.write(img.getBufferedImage(), "png", dest);
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            IImage saved = ImageManager.getImage(dest.getAbsolutePath(), img.getBufferedImage().getColorModel().hasAlpha() ? 4 : 3, 0);
            r.d_textures.put(e.getKey(), Texture.repeated(saved, e.getValue().uvSet));
        }
        return r;
    }

    @Override
    @SuppressWarnings("unchecked")
    public JSONObject toJson(Function<IImage, String> imgSaver) {
        JSONObject json = new JSONObject(), redirects = new JSONObject(), textures = new JSONObject();
        d_redirects.forEach((from, to) -> redirects.put(from.name(), to.name()));
        d_textures.forEach((ch, tex) -> {
            JSONObject tj = new JSONObject();
            tj.put("image", imgSaver.apply(tex.image));
            tj.put("uvset", tex.uvSet);
            textures.put(ch.name(), tj);
        });
        json.put("redirects", redirects);
        json.put("textures", textures);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MatAttrs && d_textures.equals(((MatAttrs) o).d_textures) && d_redirects.equals(((MatAttrs) o).d_redirects);
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_textures, d_redirects);
    }
}
