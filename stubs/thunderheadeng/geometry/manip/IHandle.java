/* Stand-in for the maker's library interface thunderheadeng.geometry.manip.IHandle (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/** A grip the user drags to change a geometry: modify gives the geometry for a new grip location, end the final one. */
public interface IHandle {
    /** The geometry drawn for the grip. */
    IGeomNode getGeom();

    /** How the cursor snaps while dragging; null for the default. */
    Pair<SnapMode, IIsectFilter> getPickFilter();

    /** Where the grip may go; null for anywhere. */
    ISnapConstraint getConstraint(Point3d handleLoc);

    void begin(Point3d handleLoc, ISnapConstraint constraint);

    Object modify(Point3d newLoc) throws ManipException;

    Object end();
}
