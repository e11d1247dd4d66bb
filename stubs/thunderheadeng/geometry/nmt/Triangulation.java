/* Stand-in for the maker's library class thunderheadeng.geometry.nmt.Triangulation (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

/** Triangles of a face: tris holds three indices into verts per triangle. */
public class Triangulation {
    public final Point3d[] verts;
    public final int[] tris;

    Triangulation(Point3d[] verts, int[] tris) {
        this.verts = verts;
        this.tris = tris;
    }
}
