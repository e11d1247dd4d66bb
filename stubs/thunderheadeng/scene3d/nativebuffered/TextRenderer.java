/* Stand-in for the maker's library class thunderheadeng.scene3d.nativebuffered.TextRenderer (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Draws text labels at world points in a view (the labels are kept, not drawn, in this stand-in). */
public class TextRenderer {
    /** A label: its text and world location. */
    public class Text {
        private String d_text = "";
        private Point3d d_loc = new Point3d();
        private Vector3d d_offset;

        public void setText(String text) {
            d_text = text;
        }

        /** Places the label at loc, moved by offset (world units, null for none). */
        public void setLocation(Point3d loc, Vector3d offset) {
            d_loc = new Point3d(loc);
            d_offset = offset;
        }

        /** Takes the label off the renderer. */
        public void remove() {
            d_texts.remove(this);
        }
    }

    private final List<Text> d_texts = new ArrayList<>();

    public Text newText() {
        Text t = new Text();
        d_texts.add(t);
        return t;
    }
}
