/* Stand-in for the maker's library class thunderheadeng.dependencies.DepList (not available): only the members this project calls, written from their callers. */
package thunderheadeng.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import thunderheadeng.util.Pair;

/** The objects a dependent refers to, each with the kind of link; filled by IDirectDependent.takeDepSnapshot. */
public class DepList {
    private final List<Pair<DLink, Object>> d_deps = new ArrayList<>();

    public void add(DLink link, Object... objs) {
        for (Object o : objs)
            if (o != null)
                d_deps.add(new Pair<>(link, o));
    }

    public void add(DLink link, Collection<?> objs) {
        add(link, objs.toArray());
    }

    /** Each recorded dependency with its link kind, in the order added. */
    public void forEach(BiConsumer<DLink, Object> action) {
        for (Pair<DLink, Object> p : d_deps)
            action.accept(p.v1, p.v2);
    }
}
