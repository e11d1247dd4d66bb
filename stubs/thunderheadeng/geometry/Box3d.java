/* Stand-in for the maker's library class thunderheadeng.geometry.Box3d (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * A convex hexahedron (a box or a view frustum) given by 8 corners: 0-3 go around one end, 4-7 around the other,
 * corner i+4 opposite corner i. As a search region it tells how an axis-aligned box lies relative to it.
 */
public class Box3d implements ITest<AABox> {
    private static final int[][] FACES = { { 0, 3, 2, 1 }, { 4, 5, 6, 7 }, { 0, 1, 5, 4 }, { 1, 2, 6, 5 }, { 2, 3, 7, 6 }, { 3, 0, 4, 7 } };

    private final Point3d[] d_verts;
    private final Plane3d[] d_planes = new Plane3d[6]; // face planes, normals pointing out

    public Box3d(Point3d... verts) {
        d_verts = new Point3d[8];
        Point3d c = new Point3d();
        for (int i = 0; i < 8; i++) {
            d_verts[i] = new Point3d(verts[i]);
            c.add(verts[i]);
        }
        c.scale(1 / 8.0);
        for (int f = 0; f < 6; f++) {
            Vector3d n = Util3D.newellNormal(Arrays.asList(getFace(f)));
            Util3D.safeNormalize(n, 0);
            Plane3d pl = new Plane3d(n, d_verts[FACES[f][0]]);
            d_planes[f] = pl.dot(c) > 0 ? pl.negate() : pl;
        }
    }

    /** The box of an axis-aligned box's corners. */
    public Box3d(AABox b) {
        this(new Point3d(b.getMinX(), b.getMinY(), b.getMinZ()), new Point3d(b.getMaxX(), b.getMinY(), b.getMinZ()),
            new Point3d(b.getMaxX(), b.getMaxY(), b.getMinZ()), new Point3d(b.getMinX(), b.getMaxY(), b.getMinZ()),
            new Point3d(b.getMinX(), b.getMinY(), b.getMaxZ()), new Point3d(b.getMaxX(), b.getMinY(), b.getMaxZ()),
            new Point3d(b.getMaxX(), b.getMaxY(), b.getMaxZ()), new Point3d(b.getMinX(), b.getMaxY(), b.getMaxZ()));
    }

    /** Copies of the 8 corners. */
    public Point3d[] getVerts() {
        Point3d[] r = new Point3d[8];
        for (int i = 0; i < 8; i++) r[i] = new Point3d(d_verts[i]);
        return r;
    }

    /** The 6 faces, each 4 corners counter-clockwise seen from outside. */
    public Point3d[][] getFaces() {
        Point3d[][] r = new Point3d[6][];
        for (int f = 0; f < 6; f++) r[f] = getFace(f);
        return r;
    }

    private Point3d[] getFace(int f) {
        Point3d[] r = new Point3d[4];
        for (int i = 0; i < 4; i++) r[i] = new Point3d(d_verts[FACES[f][i]]);
        return r;
    }

    /** OUTSIDE if all of b's corners are outside one face plane, INSIDE if all are inside every face, else INTERSECTS. */
    @Override
    public Containment test(AABox b) {
        Point3d p = new Point3d();
        boolean allIn = true;
        for (Plane3d pl : d_planes) {
            int out = 0;
            for (int i = 0; i < 8; i++) {
                p.set((i & 1) == 0 ? b.getMinX() : b.getMaxX(), (i & 2) == 0 ? b.getMinY() : b.getMaxY(),
                    (i & 4) == 0 ? b.getMinZ() : b.getMaxZ());
                if (pl.dot(p) > 0) out++;
            }
            if (out == 8) return Containment.OUTSIDE;
            if (out > 0) allIn = false;
        }
        return allIn ? Containment.INSIDE : Containment.INTERSECTS;
    }
}
