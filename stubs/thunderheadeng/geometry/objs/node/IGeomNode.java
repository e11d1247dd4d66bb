/* Stand-in for the maker's library interface thunderheadeng.geometry.objs.node.IGeomNode (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * A node of a geometry tree: local geometry with per-primitive element values, and child nodes; the node's transform
 * applies to both. Primitives count in order: the local geometry's, then each child's.
 */
public interface IGeomNode extends Serializable {
    IGeom getLocalGeom();

    ITransform getLocalTransform();

    /** The element values of the local geometry. */
    IPropertySet getElements();

    default Collection<? extends IGeomNode> getChildren() {
        return Collections.emptyList();
    }

    /** A node of the same kind (and children) with other transform, geometry and elements. */
    IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements);

    default <T> IElemSource<T> getElements(IPropertySet.Prop<IElemSource<T>> kind) {
        return getElements().get(kind);
    }

    default int getNumPrims(int types) {
        int n = getLocalGeom().getNumPrims(types);
        for (IGeomNode c : getChildren())
            n += c.getNumPrims(types);
        return n;
    }

    /** One node without transform or children holding all the geometry in world coordinates. */
    default IGeomNode flatten() {
        if (getChildren().isEmpty() && getLocalTransform().isIdentity() && getClass() == GeomNodeUtil.EMPTY_NODE.getClass())
            return this;
        List<IGeom> geoms = new ArrayList<>();
        List<Elements.Orient> orients = new ArrayList<>();
        GeomNodeUtil.collect(this, TransformUtil.IDENTITY, geoms, orients);
        IPropertySet elems = Elements.newElements();
        elems.set(Elements.ORIENT, Elements.perPrim(orients));
        return GeomNodeUtil.newNode(TransformUtil.IDENTITY, GeomUtil.group(geoms), elems);
    }

    /** The node's geometry, in world coordinates, moved by ti. */
    default IGeomNode transform(TransformInfo ti) {
        IGeomNode f = flatten();
        return GeomNodeUtil.newNode(TransformUtil.IDENTITY, f.getLocalGeom().transform(ti, 0), f.getElements());
    }

    /** The node with ti added to its transform (the geometry is not recomputed). */
    default IGeomNode quickTransform(TransformInfo ti) {
        return newNode(TransformUtil.concat(getLocalTransform(), ti.xform), getLocalGeom(), getElements());
    }

    default AABox getBoundingBox(AABox box) {
        return flatten().getLocalGeom().getBoundingBox(box);
    }

    default Collection<? extends IHandle> generateManipHandles() {
        return generateLocalHandles(this);
    }

    /** Handles for the node's local geometry that give new nodes. */
    static Collection<? extends IHandle> generateLocalHandles(IGeomNode node) {
        List<Handle> handles = new ArrayList<>();
        for (IHandle h : node.getLocalGeom().generateManipHandles())
            handles.add(new Handle(node, h));
        return handles;
    }

    /** A handle of a node's local geometry, working in world coordinates and giving whole nodes. */
    class Handle implements IHandle {
        public final IGeomNode node;
        public final IHandle base;

        public Handle(IGeomNode node, IHandle base) {
            this.node = node;
            this.base = base;
        }

        private Point3d toLocal(Point3d p) {
            Matrix4d inv = node.getLocalTransform().getMatrix();
            inv.invert();
            Point3d r = new Point3d();
            inv.transform(p, r);
            return r;
        }

        private IGeomNode wrap(Object o) {
            return o instanceof IGeomNode ? (IGeomNode) o : node.newNode(node.getLocalTransform(), (IGeom) o, node.getElements());
        }

        @Override
        public IGeomNode getGeom() {
            return base.getGeom().quickTransform(node.getLocalTransform().getInfo());
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return base.getPickFilter();
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc) {
            return base.getConstraint(toLocal(handleLoc));
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint) {
            base.begin(toLocal(handleLoc), constraint);
        }

        @Override
        public IGeomNode modify(Point3d newLoc) throws ManipException {
            return wrap(base.modify(toLocal(newLoc)));
        }

        @Override
        public IGeomNode end() {
            return wrap(base.end());
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Handle && ((Handle) obj).base.equals(base);
        }

        @Override
        public int hashCode() {
            return base.getClass().hashCode();
        }
    }
}
