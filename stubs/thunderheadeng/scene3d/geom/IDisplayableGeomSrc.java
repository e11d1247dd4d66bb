/* Stand-in for the maker's library interface thunderheadeng.scene3d.geom.IDisplayableGeomSrc (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

/** An object that can be displayed. */
public interface IDisplayableGeomSrc {
    DisplayGeom getDisplayGeom(IDisplayProps props);
}
