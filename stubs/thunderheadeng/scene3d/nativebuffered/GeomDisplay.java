/* Stand-in for the maker's library class thunderheadeng.scene3d.nativebuffered.GeomDisplay (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;

/** Shows the display geometry of a source object (not drawn in this stand-in; kept for picking). */
public class GeomDisplay implements IDisplayable {
    private final IDisplayProps d_props;
    private final IDisplayableGeomSrc d_src;
    private DisplayGeom d_geom = DisplayGeom.EMPTY;
    private List<Triangle> d_tris = Collections.emptyList();
    private List<LineSeg> d_lines = Collections.emptyList();
    /** How near (m) a pick ray must pass a line (e.g. a thin door) to hit it. */
    private static final double LINE_PICK_RADIUS = 0.1;
    /** The length of a pick ray (the far plane of a view's camera). */
    private static final double RAY_LENGTH = 1e4;

    public GeomDisplay(IDisplayProps props, IDisplayableGeomSrc src) {
        d_props = props;
        d_src = src;
        update();
    }

    public IDisplayableGeomSrc getSource() {
        return d_src;
    }

    public DisplayGeom getDisplayGeom() {
        return d_geom;
    }

    /** Reads the source's display geometry again. */
    public void update() {
        d_geom = d_src.getDisplayGeom(d_props);
        d_tris = GeomUtil.convertToTriangles(1e-3, d_geom.node.flatten().getLocalGeom());
        d_lines = GeomUtil.explode(d_geom.node.flatten().getLocalGeom(), LineSeg.class);
    }

    /** Ray-triangle hits on the faces of the geometry (Moller-Trumbore), and on its lines within LINE_PICK_RADIUS. */
    @Override
    public List<IsectInfo> pick(Point3d begin, Vector3d dir) {
        List<IsectInfo> hits = new ArrayList<>();
        Vector3d e1 = new Vector3d(), e2 = new Vector3d(), p = new Vector3d(), t = new Vector3d(), q = new Vector3d();
        for (Triangle tri : d_tris) {
            Point3d a = tri.getPoint(0);
            e1.sub(tri.getPoint(1), a);
            e2.sub(tri.getPoint(2), a);
            p.cross(dir, e2);
            double det = e1.dot(p);
            if (Math.abs(det) < 1e-12)
                continue;
            t.sub(begin, a);
            double u = t.dot(p) / det;
            q.cross(t, e1);
            double v = dir.dot(q) / det, s = e2.dot(q) / det;
            if (u < 0 || v < 0 || u + v > 1 || s < 0)
                continue;
            Point3d hit = new Point3d(dir);
            hit.scaleAdd(s, begin);
            Vector3d n = new Vector3d();
            n.cross(e1, e2);
            n.normalize();
            hits.add(new IsectInfo(GeomType.FACE, d_src, hit, tri, () -> new Vector3d(n), null, null));
        }
        // lines: the point of the segment nearest the ray (as a segment as long as the view is deep), if near enough
        Point3d end = new Point3d(dir);
        end.scaleAdd(RAY_LENGTH, begin);
        double[] st = new double[2];
        for (LineSeg seg : d_lines) {
            if (Inter3D.getNearestTLinesegLineSeg(seg.p1, seg.p2, begin, end, LINE_PICK_RADIUS, st) == Inter3D.LinesegClassify.INTERSECT) {
                Vector3d u = Util3D.vector(seg.p1, seg.p2);
                hits.add(new IsectInfo(GeomType.EDGE, d_src, Util3D.linesegPoint(seg.p1, seg.p2, st[0]), seg, null, () -> new Vector3d(u), null));
            }
        }
        return hits;
    }
}
