/* Stand-in for the maker's library class thunderheadeng.scene3d.picking.IsectInfo (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

/** A pick hit: the kind of primitive, the object hit and the point. */
public class IsectInfo {
    public final GeomType searchType;
    public final Object obj;
    public final Point3d isectPoint;

    public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint) {
        this.searchType = searchType;
        this.obj = obj;
        this.isectPoint = isectPoint;
    }
}
