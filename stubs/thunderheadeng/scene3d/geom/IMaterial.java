/* Stand-in for the maker's library interface thunderheadeng.scene3d.geom.IMaterial (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

/** A surface material. */
public interface IMaterial {
    IMatAttrs getAttributes();
}
