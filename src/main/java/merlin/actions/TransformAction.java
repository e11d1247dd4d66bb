package merlin.actions;

import java.util.Collection;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;

/** Moves model objects by a transform (undoably). */
public class TransformAction {

	/**
	 * Applies xform after each object's own transform; the rooms moved are passed to movedRooms so the caller can clean
	 * up their connections. Call within an Undo entry, holding the write lock.
	 */
	public static void transform(MerlinApp app, MerlinData md, Consumer<EgressRoom> movedRooms, Collection<? extends IMerlinObj> objs,
			int options, ITransform xform) {
		if (xform == null || xform.isIdentity())
			return;
		for (IMerlinObj obj : objs) {
			IGeomNode node;
			if (obj instanceof IMerlinGeomSrc)
				node = ((IMerlinGeomSrc) obj).getGeom();
			else if (obj instanceof IEgressObj)
				node = ((IEgressObj) obj).getGeom();
			else
				continue;
			if (node == null)
				continue;
			if (obj instanceof IRestorable)
				Undo.insertUndoEntry_restore(md, (IRestorable) obj);
			IGeomNode moved = node.newNode(TransformUtil.concat(node.getLocalTransform(), xform), node.getLocalGeom(), node.getElements());
			if (obj instanceof IMerlinGeomSrc)
				((IMerlinGeomSrc) obj).setGeom(moved);
			else
				((IEgressObj) obj).setGeom(moved);
			if (obj instanceof EgressRoom)
				movedRooms.accept((EgressRoom) obj);
		}
	}
}
