/* Stand-in for the maker's library class thunderheadeng.util.Tuple3 (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.Objects;

/** Three values. */
public class Tuple3<A, B, C> {
    public final A v1;
    public final B v2;
    public final C v3;

    public Tuple3(A v1, B v2, C v3) {
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tuple3))
            return false;
        Tuple3<?, ?, ?> t = (Tuple3<?, ?, ?>) o;
        return Objects.equals(v1, t.v1) && Objects.equals(v2, t.v2) && Objects.equals(v3, t.v3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(v1, v2, v3);
    }
}
