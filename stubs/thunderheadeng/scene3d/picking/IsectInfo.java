/* Stand-in for the maker's library class thunderheadeng.scene3d.picking.IsectInfo (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IGeom;

/** A pick hit: the kind of primitive, the object hit, the point, and (when known) the primitive, its face normal, edge direction and the object's transform. */
public class IsectInfo {
    public final GeomType searchType;
    public final Object obj;
    public final Point3d isectPoint;
    /** The primitive hit (null if unknown). */
    public final IGeom prim;
    /** Gives the normal of the face hit (null if the hit is not on a face). */
    public final Supplier<Vector3d> getFaceNormal;
    /** Gives the direction of the edge hit (null if the hit is not on an edge). */
    public final Supplier<Vector3d> getEdgeDir;
    /** The transform of the object hit (null for none). */
    public final Matrix4d xform;

    public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint) {
        this(searchType, obj, isectPoint, null, null, null, null);
    }

    public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint, IGeom prim, Supplier<Vector3d> getFaceNormal,
        Supplier<Vector3d> getEdgeDir, Matrix4d xform) {
        this.searchType = searchType;
        this.obj = obj;
        this.isectPoint = isectPoint;
        this.prim = prim;
        this.getFaceNormal = getFaceNormal;
        this.getEdgeDir = getEdgeDir;
        this.xform = xform;
    }
}
