/* Stand-in for the maker's library enum thunderheadeng.scene3d.picking.GeomType (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.picking;

/** The kind of primitive a pick hit. */
public enum GeomType {
    FACE(true), EDGE(false);

    /** Whether hits of this kind lie on a face (and have a face normal). */
    public final boolean fromFace;

    GeomType(boolean fromFace) {
        this.fromFace = fromFace;
    }
}
