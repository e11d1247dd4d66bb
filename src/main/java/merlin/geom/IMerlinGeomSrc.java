package merlin.geom;

import merlin.data.ICompElement;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/** A model object with geometry the views show and the tools move. */
public interface IMerlinGeomSrc extends ICompElement, IDisplayableGeomSrc {
	IGeomNode getGeom();

	void setGeom(IGeomNode geom);

	default AABox getBounds() {
		return getGeom().getBoundingBox(new AABox());
	}
}
