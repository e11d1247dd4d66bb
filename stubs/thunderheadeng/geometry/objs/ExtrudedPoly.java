/* Stand-in for the maker's library class thunderheadeng.geometry.objs.ExtrudedPoly (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The solid swept by a polygon moved along a vector: its faces are the base, the top and one side per base edge, all facing out. */
public class ExtrudedPoly implements IGeom {
    private static final long serialVersionUID = 1L;

    public final IPolygon base;
    public final Vector3d extrusion;
    private final List<IPolygon> d_faces = new ArrayList<>();

    public ExtrudedPoly(IPolygon base, Vector3d extrusion) {
        this.base = base;
        this.extrusion = new Vector3d(extrusion);
        // outer loop of the bottom, ordered so the bottom faces away from the extrusion
        Point3d[] b = PolyUtil.getLoop(base, 0, false);
        if (((APoly) PolyUtil.newPoly(b)).normal().dot(extrusion) > 0)
            for (int i = 0, j = b.length - 1; i < j; i++, j--) {
                Point3d t = b[i];
                b[i] = b[j];
                b[j] = t;
            }
        Point3d[] top = new Point3d[b.length];
        for (int m = 0; m < b.length; m++) {
            top[b.length - 1 - m] = new Point3d(b[m]);
            top[b.length - 1 - m].add(extrusion);
        }
        d_faces.add(PolyUtil.newPoly(b));
        d_faces.add(PolyUtil.newPoly(top));
        for (int m = 0; m < b.length; m++) {
            Point3d p = b[m], q = b[(m + 1) % b.length];
            Point3d pu = new Point3d(p), qu = new Point3d(q);
            pu.add(extrusion);
            qu.add(extrusion);
            d_faces.add(PolyUtil.newPoly(new Point3d[] { q, p, pu, qu }));
        }
    }

    @Override
    public List<? extends IGeom> getParts() {
        return d_faces;
    }

    @Override
    public int getNumPrims(int types) {
        return (types & FACES) != 0 ? d_faces.size() : 0;
    }

    @Override
    public ExtrudedPoly transform(TransformInfo ti, int options) {
        return new ExtrudedPoly((IPolygon) base.transform(ti, options), ti.transform(extrusion));
    }

    @Override
    public AABox getBoundingBox(AABox box) {
        for (IPolygon f : d_faces)
            f.getBoundingBox(box);
        return box;
    }
}
