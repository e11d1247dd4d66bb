/* Stand-in for the maker's library interface thunderheadeng.geometry.objs.IDOF (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The degrees of freedom of a geometry: which transforms it may undergo. */
public interface IDOF {
    boolean accept(TransformInfo ti);
}
