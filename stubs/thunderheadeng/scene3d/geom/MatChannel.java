/* Stand-in for the maker's library enum thunderheadeng.scene3d.geom.MatChannel (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

/** A lighting channel of a material. */
public enum MatChannel {
    AMBIENT, DIFFUSE
}
