package merlin.geom;

import merlin.data.ICompElement;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;

/** A model object with geometry the views show and the tools move. */
public interface IMerlinGeomSrc extends ICompElement {
	IGeomNode getGeom();

	void setGeom(IGeomNode geom);

	DisplayGeom getDisplayGeom(IDisplayProps props);

	default AABox getBounds() {
		return getGeom().getBoundingBox(new AABox());
	}
}
