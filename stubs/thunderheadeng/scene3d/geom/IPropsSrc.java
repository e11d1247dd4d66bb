/* Stand-in for the maker's library interface thunderheadeng.scene3d.geom.IPropsSrc (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

/** The display settings of a geometry's primitives by their index (the order of the geometry's parts). */
public interface IPropsSrc extends java.io.Serializable {
    /** Settings of the primitive at offset (null if there are none). */
    IPrimProps get(int offset);

    /** How many primitives from offset (at least 1, at most max) share the settings of the one at offset. */
    int getUniformCount(int offset, int max);
}
