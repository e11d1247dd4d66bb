/* Stand-in for the maker's library class thunderheadeng.geometry.objs.GeomUtil (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MirrorXform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.objs.transform.TranslateXform;

public class GeomUtil {
    private static final Point3d ORIGIN = new Point3d();

    /** One geometry holding the given ones in order (empty for none, the geometry itself for one). */
    public static IGeom group(Collection<? extends IGeom> geoms) {
        if (geoms.isEmpty())
            return EmptyGeom.INSTANCE;
        if (geoms.size() == 1)
            return geoms.iterator().next();
        return new GeomGroup(new ArrayList<>(geoms));
    }

    /** The pieces of type <i>type</i> found in geom, taking compound geometry apart, in primitive order. */
    public static <T> List<T> explode(IGeom geom, Class<T> type) {
        List<T> result = new ArrayList<>();
        explode(geom, type, result);
        return result;
    }

    private static <T> void explode(IGeom geom, Class<T> type, List<T> result) {
        if (type.isInstance(geom))
            result.add(type.cast(geom));
        else
            for (IGeom part : geom.getParts())
                explode(part, type, result);
    }

    /** The faces of geom cut into triangles. */
    public static List<Triangle> convertToTriangles(double tol, IGeom geom) {
        List<Triangle> result = new ArrayList<>();
        for (IFace face : explode(geom, IFace.class)) {
            if (face instanceof Triangle) {
                result.add((Triangle) face);
                continue;
            }
            Mesh m = face.triangulate(tol);
            for (int i = 0; i + 2 < m.indices.length; i += 3)
                result.add(new Triangle(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]], m.vertices[m.indices[i + 2]]));
        }
        return result;
    }

    /** The curves of geom as straight segments, no farther than tol from them. */
    public static List<LineSeg> convertToLineSegs(double tol, IGeom geom) {
        List<LineSeg> result = new ArrayList<>();
        for (ICurve curve : explode(geom, ICurve.class)) {
            Point3d[] pts = curve.getPoints(tol);
            for (int m = 0; m + 1 < pts.length; m++)
                result.add(new LineSeg(pts[m], pts[m + 1]));
        }
        return result;
    }

    /** True when r turns about a vertical axis (or not at all). */
    public static boolean isZRotation(RotateXform r, double tol) {
        double len = r.axis.length();
        return Math.abs(Math.IEEEremainder(r.angle, 2 * Math.PI)) <= tol
                || (Math.abs(r.axis.x) <= tol * len && Math.abs(r.axis.y) <= tol * len);
    }

    /** True when every simple transform making up xform passes the test for its kind (other: any other kind). */
    public static boolean testTransforms(ITransform xform, Predicate<TranslateXform> ttest, Predicate<MirrorXform> mtest,
            Predicate<RotateXform> rtest, Predicate<ScaleXform> stest, Predicate<ITransform> other) {
        for (ITransform t : TransformUtil.getParts(xform)) {
            boolean ok = t instanceof TranslateXform ? ttest.test((TranslateXform) t)
                    : t instanceof MirrorXform ? mtest.test((MirrorXform) t)
                    : t instanceof RotateXform ? rtest.test((RotateXform) t)
                    : t instanceof ScaleXform ? stest.test((ScaleXform) t) : other.test(t);
            if (!ok)
                return false;
        }
        return true;
    }

    /** True when m is a scale, then a rotation, then a translation (no shear or mirror) whose parts pass the tests. */
    public static boolean testTransforms(Matrix4d m, Predicate<TranslateXform> ttest, Predicate<RotateXform> rtest, Predicate<ScaleXform> stest) {
        Matrix3d a = new Matrix3d();
        m.getRotationScale(a);
        Vector3d[] cols = new Vector3d[3];
        double[] s = new double[3];
        for (int i = 0; i < 3; i++) {
            cols[i] = new Vector3d();
            a.getColumn(i, cols[i]);
            s[i] = cols[i].length();
            if (s[i] < 1e-12)
                return false;
        }
        for (int i = 0; i < 3; i++)
            if (Math.abs(cols[i].dot(cols[(i + 1) % 3])) > 1e-9 * s[i] * s[(i + 1) % 3])
                return false;
        if (a.determinant() <= 0)
            return false;
        Matrix3d r = new Matrix3d();
        for (int i = 0; i < 3; i++) {
            cols[i].scale(1 / s[i]);
            r.setColumn(i, cols[i]);
        }
        AxisAngle4d aa = new AxisAngle4d();
        aa.set(r);
        Vector3d t = new Vector3d();
        m.get(t);
        return ttest.test(new TranslateXform(t.x, t.y, t.z))
                && rtest.test(new RotateXform(ORIGIN, new Vector3d(aa.x, aa.y, aa.z), aa.angle))
                && stest.test(new ScaleXform(ORIGIN, s[0], s[1], s[2]));
    }
}
