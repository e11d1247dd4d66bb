/* Stand-in for the maker's library class thunderheadeng.geometry.objs.node.GeomNodeUtil (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs.node;

import java.util.Iterator;
import java.util.List;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.IPropertySet;

public class GeomNodeUtil {
    public static final IGeomNode EMPTY_NODE = newNode(EmptyGeom.INSTANCE);

    /** A node holding geom, without transform or children. */
    public static IGeomNode newNode(IGeom geom) {
        return newNode(TransformUtil.IDENTITY, geom, Elements.newElements());
    }

    public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements) {
        return new Node(xform, geom, elements);
    }

    /** Adds the world geometry of node and its children (and the orientation of each primitive) under the parent transform. */
    static void collect(IGeomNode node, ITransform parent, List<IGeom> geoms, List<Elements.Orient> orients) {
        ITransform world = TransformUtil.concat(node.getLocalTransform(), parent);
        IGeom local = node.getLocalGeom();
        if (local.getNumPrims(7) > 0) {
            geoms.add(world.isIdentity() ? local : local.transform(new TransformInfo(world), 0));
            Iterator<Elements.Orient> it = node.getElements(Elements.ORIENT).getPerPrimIterator();
            for (int m = local.getNumPrims(7); m > 0; m--)
                orients.add(it.hasNext() ? it.next() : Elements.Orient.CCW);
        }
        for (IGeomNode c : node.getChildren())
            collect(c, world, geoms, orients);
    }

    private static final class Node extends AGeomNode {
        private static final long serialVersionUID = 1L;

        Node(ITransform xform, IGeom geom, IPropertySet elements) {
            super(xform, geom, elements);
        }

        @Override
        public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements) {
            return new Node(xform, geom, elements);
        }
    }
}
