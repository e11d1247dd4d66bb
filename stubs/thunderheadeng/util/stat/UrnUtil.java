/* Stand-in for the maker's library class thunderheadeng.util.stat.UrnUtil (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util.stat;

import java.util.Map;

public final class UrnUtil {
    private UrnUtil() {
    }

    /** An urn drawing each key with a probability proportional to its weight. */
    public static <T> IUrn<T> newUrn(Map<? extends T, Double> weights) {
        return new Urn<T>(weights);
    }

    /** The value of largest weight (the first one on ties). */
    public static <T> T getDominant(IUrn<T> urn) {
        T best = null;
        double bestW = Double.NEGATIVE_INFINITY;
        for (Map.Entry<T, Double> e : urn.getWeights().entrySet())
            if (e.getValue() > bestW) {
                best = e.getKey();
                bestW = e.getValue();
            }
        return best;
    }
}
