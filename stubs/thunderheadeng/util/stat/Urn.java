/* Stand-in for the maker's library class thunderheadeng.util.stat.Urn (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Weighted urn: draws with replacement, a value's chance is its weight over the total weight. */
public class Urn<T> implements IUrn<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<T, Double> d_weights = new LinkedHashMap<>();

    /** Each given item weighs one; repeated items add up. */
    @SafeVarargs
    public Urn(T... items) {
        this(Arrays.asList(items));
    }

    public Urn(Collection<? extends T> items) {
        for (T t : items)
            d_weights.merge(t, 1.0, Double::sum);
    }

    Urn(Map<? extends T, Double> weights) {
        weights.forEach((k, v) -> d_weights.merge(k, v, Double::sum));
    }

    @Override
    public T getValue(Random rnd) {
        double total = 0;
        for (double w : d_weights.values())
            total += w;
        double r = rnd.nextDouble() * total;
        T last = null;
        for (Map.Entry<T, Double> e : d_weights.entrySet()) {
            if (e.getValue() <= 0)
                continue;
            last = e.getKey();
            r -= e.getValue();
            if (r < 0)
                break;
        }
        return last;
    }

    @Override
    public Map<T, Double> getWeights() {
        return new LinkedHashMap<>(d_weights);
    }

    @Override
    public Set<T> getUnique() {
        return new LinkedHashSet<>(d_weights.keySet());
    }

    @Override
    public <C extends Collection<? super T>> C getUnique(C out) {
        out.addAll(d_weights.keySet());
        return out;
    }

    @Override
    public <C extends Collection> C getUnique(Class<C> clazz) {
        try {
            C out = clazz.getDeclaredConstructor().newInstance();
            out.addAll(d_weights.keySet());
            return out;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((Urn<?>) o).d_weights.equals(d_weights);
    }

    @Override
    public int hashCode() {
        return d_weights.hashCode();
    }

    @Override
    public String toString() {
        return d_weights.toString();
    }
}
