/* Stand-in for the maker's library class thunderheadeng.scene3d.geom.UniformProps (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

/** The same settings for every primitive. */
public class UniformProps implements IPropsSrc {
    private final IPrimProps d_props;

    public UniformProps(IPrimProps props) {
        d_props = props;
    }

    @Override
    public IPrimProps get(int offset) {
        return d_props;
    }

    @Override
    public int getUniformCount(int offset, int max) {
        return max;
    }
}
