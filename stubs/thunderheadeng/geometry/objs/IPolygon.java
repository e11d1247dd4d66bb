/* Stand-in for the maker's library interface thunderheadeng.geometry.objs.IPolygon (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** A planar face bounded by straight loops; loop 0 is the outer one. */
public interface IPolygon extends IFace {
    int getNumLoops();

    int getNumPoints(int loop);

    Point3d getPoint(int loop, int index);
}
