/* Stand-in for the maker's library class thunderheadeng.geometry.nmt.Edge (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.LineSeg3D;

/** A straight model edge from v1 to v2, the faces that use it, and its group ids (sorted; group 1 marks boundaries). */
public class Edge implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Vertex v1, v2;
    public final LineSeg3D curve;
    public final List<Face> faces = new ArrayList<>();
    public int[] groups;

    Edge(Vertex v1, Vertex v2, int[] groups) {
        this.v1 = v1;
        this.v2 = v2;
        this.curve = new LineSeg3D(v1.loc, v2.loc);
        this.groups = groups;
    }

    public boolean partOfGroup(int id) {
        return NmtUtil.contains(groups, id);
    }

    Vertex other(Vertex v) {
        return v == v1 ? v2 : v1;
    }
}
