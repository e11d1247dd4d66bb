/* Stand-in for the maker's library interface thunderheadeng.scene3d.geom.IMatAttrs (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.simple.JSONObject;

import thunderheadeng.image.IImage;

/** The attributes of a material: per channel a texture and/or a redirect to another channel. Immutable. */
public interface IMatAttrs extends Serializable {
    /** Every channel. */
    Set<MatChannel> ALL = Collections.unmodifiableSet(EnumSet.allOf(MatChannel.class));

    boolean hasTexture();

    /** The same attributes with each texture image copied into dir (files already there are kept). */
    IMatAttrs saveImagesTo(File dir);

    /** JSON form; imgSaver gives the name to write for each texture image. */
    JSONObject toJson(Function<IImage, String> imgSaver);

    /** Reads the JSON form of toJson; imgLoader gives the image for each written name (textures whose image is null are dropped). */
    static IMatAttrs fromJson(JSONObject json, Function<String, IImage> imgLoader) {
        MatAttrs attrs = new MatAttrs();
        Map<?, ?> redirects = (Map<?, ?>) json.get("redirects");
        if (redirects != null) {
            for (Map.Entry<?, ?> e : redirects.entrySet()) {
                attrs = attrs.applyRedirect(MatChannel.valueOf((String) e.getKey()), MatChannel.valueOf((String) e.getValue()));
            }
        }
        Map<?, ?> textures = (Map<?, ?>) json.get("textures");
        if (textures != null) {
            for (Map.Entry<?, ?> e : textures.entrySet()) {
                Map<?, ?> tj = (Map<?, ?>) e.getValue();
                IImage img = imgLoader.apply((String) tj.get("image"));
                if (img != null) attrs = attrs.applyTexture(MatChannel.valueOf((String) e.getKey()), Texture.repeated(img, (String) tj.get("uvset")));
            }
        }
        return attrs;
    }
}
