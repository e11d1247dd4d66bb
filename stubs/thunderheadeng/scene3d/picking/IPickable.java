/* Stand-in for the maker's library interface thunderheadeng.scene3d.picking.IPickable (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.picking;

import java.awt.Color;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;

/** Something the views can pick. */
public interface IPickable {
    /** Display settings for geometry used only for picking: every primitive drawn plainly. */
    IPropsSrc DEF_PROPS = new UniformProps(new IPrimProps.Face(Color.WHITE, null, 0));
}
