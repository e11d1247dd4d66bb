/* Stand-in for the maker's library class thunderheadeng.scene3d.geom.PropsBuilder (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds primitive settings run by run, in primitive order; primitives past the last run take the last settings.
 * It can be used directly or frozen by finalizeProps.
 */
public class PropsBuilder implements IPropsSrc {
    private final List<IPrimProps> d_props = new ArrayList<>(); // one per primitive

    public PropsBuilder() {
    }

    /** Settings of the next primitive. */
    public void add(IPrimProps props) {
        d_props.add(props);
    }

    /** Settings of the next count primitives. */
    public void add(IPrimProps props, int count) {
        for (int i = 0; i < count; i++) d_props.add(props);
    }

    /** The next count primitives take the settings of src's first count primitives. */
    public void add(IPropsSrc src, int count) {
        for (int i = 0; i < count; i++) d_props.add(src.get(i));
    }

    /** An unchangeable copy of the settings built so far. */
    public IPropsSrc finalizeProps() {
        PropsBuilder copy = new PropsBuilder();
        copy.d_props.addAll(d_props);
        return new IPropsSrc() {
            @Override
            public IPrimProps get(int offset) { return copy.get(offset); }

            @Override
            public int getUniformCount(int offset, int max) { return copy.getUniformCount(offset, max); }
        };
    }

    @Override
    public IPrimProps get(int offset) {
        return d_props.isEmpty() ? null : d_props.get(Math.min(offset, d_props.size() - 1));
    }

    @Override
    public int getUniformCount(int offset, int max) {
        IPrimProps p = get(offset);
        int n = 1;
        while (n < max && offset + n < d_props.size() && java.util.Objects.equals(d_props.get(offset + n), p)) n++;
        if (offset + n >= d_props.size()) n = max; // the last settings repeat
        return n;
    }
}
