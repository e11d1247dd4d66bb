/* Stand-in for the maker's library class thunderheadeng.geometry.nmt.Vertex (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** A model vertex: its location, the edges ending at it, and the face it lies alone in (null if none). */
public class Vertex implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Point3d loc;
    public final List<Edge> edges = new ArrayList<>();
    public Face face;

    Vertex(Point3d loc) {
        this.loc = new Point3d(loc);
    }
}
