/* Stand-in for the maker's library class thunderheadeng.geometry.objs.Mesh (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Triangles: each three entries of indices name the corners of one. */
public class Mesh {
    public final Point3d[] vertices;
    public final int[] indices;

    public Mesh(Point3d[] vertices, int[] indices) {
        this.vertices = vertices;
        this.indices = indices;
    }
}
