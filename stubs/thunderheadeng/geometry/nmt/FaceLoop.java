/* Stand-in for the maker's library class thunderheadeng.geometry.nmt.FaceLoop (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A closed loop of a face: its edge uses in order, or a single vertex (vert) lying alone in the face. */
public class FaceLoop implements Serializable {
    private static final long serialVersionUID = 1L;

    public final List<EdgeUse> edges = new ArrayList<>();
    public Vertex vert;

    FaceLoop() {
    }
}
