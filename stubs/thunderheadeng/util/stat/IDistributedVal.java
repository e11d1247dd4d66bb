/* Stand-in for the maker's library interface thunderheadeng.util.stat.IDistributedVal (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util.stat;

import java.util.Random;

/** A value drawn from some distribution. */
public interface IDistributedVal<T> {
    T getValue(Random rnd);
}
