/* Stand-in for the maker's library class thunderheadeng.geometry.objs.node.AGeomNode (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs.node;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.IPropertySet;

public abstract class AGeomNode implements IGeomNode {
    private static final long serialVersionUID = 1L;

    private final ITransform d_xform;
    private final IGeom d_geom;
    private final IPropertySet d_elements;

    protected AGeomNode(ITransform xform, IGeom geom, IPropertySet elements) {
        d_xform = xform;
        d_geom = geom;
        d_elements = elements;
    }

    @Override
    public IGeom getLocalGeom() {
        return d_geom;
    }

    @Override
    public ITransform getLocalTransform() {
        return d_xform;
    }

    @Override
    public IPropertySet getElements() {
        return d_elements;
    }
}
