/* Stand-in for the maker's library class thunderheadeng.geometry.nmt.EdgeUse (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

/** A face loop's use of an edge: orient is true if the loop runs from the edge's v1 to v2. */
public class EdgeUse implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Edge edge;
    public final boolean orient;

    EdgeUse(Edge edge, boolean orient) {
        this.edge = edge;
        this.orient = orient;
    }

    Vertex start() { return orient ? edge.v1 : edge.v2; }
    Vertex end() { return orient ? edge.v2 : edge.v1; }
}
