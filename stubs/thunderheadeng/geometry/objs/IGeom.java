/* Stand-in for the maker's library interface thunderheadeng.geometry.objs.IGeom (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A piece of geometry made of primitives (faces, edges, vertices) in a fixed order; display properties are given per
 * primitive in that order. Compound geometry (groups, solids, markers) lists its parts.
 */
public interface IGeom extends Serializable {
    /** Primitive type bits for getNumPrims (7 counts all). */
    int FACES = 1, EDGES = 2, VERTICES = 4;

    int getNumPrims(int types);

    /** The geometry moved by the transform (options are not used by this stand-in). */
    IGeom transform(TransformInfo ti, int options);

    /** Adds the geometry's points to box and returns it. */
    AABox getBoundingBox(AABox box);

    /** The parts of a compound geometry, empty for a primitive. */
    default List<? extends IGeom> getParts() {
        return Collections.emptyList();
    }

    default Collection<? extends IHandle> generateManipHandles() {
        return Collections.emptyList();
    }
}
