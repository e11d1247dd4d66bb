/* Stand-in for the maker's library interface thunderheadeng.geometry.objs.IFace (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A face: one face primitive. */
public interface IFace extends IGeom {
    /** The point of the face closest to p. */
    Point3d project(Point3d p);

    Mesh triangulate(double tol);

    @Override
    IFace transform(TransformInfo ti, int options);

    @Override
    default int getNumPrims(int types) {
        return (types & FACES) != 0 ? 1 : 0;
    }
}
