/* Stand-in for the maker's library interface thunderheadeng.util.stat.IUrn (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util.stat;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** A discrete distribution: each value is drawn with a probability proportional to its weight. */
public interface IUrn<T> extends IDistributedVal<T> {
    /** A new modifiable map of each value to its weight, in insertion order. */
    Map<T, Double> getWeights();

    Set<T> getUnique();

    /** Adds the distinct values to the collection and returns it. */
    <C extends Collection<? super T>> C getUnique(C out);

    /** Adds the distinct values to a new collection of the given class. */
    <C extends Collection> C getUnique(Class<C> clazz);
}
