/* Part of the stand-in for the maker's library package thunderheadeng.geometry.objs (not available): the polygon PolyUtil.newPoly makes. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

class Polygon extends APoly {
    private static final long serialVersionUID = 1L;

    Polygon(Point3d[][] loops) {
        super(loops);
    }

    @Override
    public Polygon transform(TransformInfo ti, int options) {
        Point3d[][] loops = new Point3d[d_loops.length][];
        for (int l = 0; l < loops.length; l++) {
            loops[l] = new Point3d[d_loops[l].length];
            for (int m = 0; m < loops[l].length; m++)
                loops[l][m] = ti.transform(d_loops[l][m]);
        }
        return new Polygon(loops);
    }
}
