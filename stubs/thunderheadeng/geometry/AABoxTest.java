/* Stand-in for the maker's library class thunderheadeng.geometry.AABoxTest (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search region: a box grown by a tolerance on every side. */
public class AABoxTest implements ITest<AABox> {
    private final AABox d_box;
    private final double d_tol;

    public AABoxTest(AABox box, double tol) {
        d_box = new AABox(box);
        d_tol = tol;
    }

    @Override
    public Containment test(AABox bounds) {
        return d_box.test(bounds, d_tol);
    }
}
