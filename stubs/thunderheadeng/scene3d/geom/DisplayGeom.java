/* Stand-in for the maker's library class thunderheadeng.scene3d.geom.DisplayGeom (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;

/** Geometry with the display settings of its primitives. */
public class DisplayGeom implements java.io.Serializable {
    /** No geometry. */
    public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.EMPTY_NODE, new PropsBuilder().finalizeProps());

    public final IGeomNode node;
    public final IPropsSrc props;

    public DisplayGeom(IGeomNode node, IPropsSrc props) {
        this.node = node;
        this.props = props;
    }
}
