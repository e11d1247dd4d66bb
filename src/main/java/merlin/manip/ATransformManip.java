/*
 * Base for tools that transform the selection. A subclass supplies the transform and name from its
 * current values, and transform applies that transform inside one undoable write on the model.
 * With no copies the selected objects move. With n copies the originals stay, and the copies
 * become the selection. Listeners hear TRANSFORM_CHANGED while values change, then
 * OBJS_TRANSFORMED or CANCELLED, after which reset restores the initial values.
 */
package merlin.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import merlin.actions.AddObject;
import merlin.actions.SimpleOp;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.copypaste.CopyPasteUtil;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;

/** Transforms the selected objects (optionally leaving the originals and making transformed copies). */
public abstract class ATransformManip extends MerlinProps {
	public static final Object TRANSFORM_CHANGED = "ATransformManip.TRANSFORM_CHANGED";
	public static final Object CANCELLED = "ATransformManip.CANCELLED";
	public static final Object OBJS_TRANSFORMED = "ATransformManip.OBJS_TRANSFORMED";

	protected final MerlinData d_data;
	private int d_copies = 0;

	protected ATransformManip(MerlinData md) {
		d_data = md;
	}

	/** The transform for the current values, or null if they do not define one. */
	protected abstract ITransform getTransform();

	protected abstract String getName();

	public int getCopies() {
		return d_copies;
	}

	/** 0 moves the selection; n > 0 leaves it and adds n copies, each transformed once more than the previous. */
	public void setCopies(int copies) {
		// Negative counts are clamped to 0, so they move the selection instead of copying it.
		d_copies = Math.max(0, copies);
	}

	public boolean canTransform() {
		return getTransform() != null && !d_data.selection.isEmpty();
	}

	public void transform(Component c) {
		final ITransform xform = getTransform();
		if (xform == null)
			return;
		// The transform and count are captured before the operation runs, so later setter calls do
		// not change this run.
		final int copies = d_copies;
		UIHook.run(c, "ATransformManip.transform", new SimpleOp((app, md) -> {
			md.beginWrite();
			Undo.begin(getName());
			// The undo group and the write lock are closed in finally, so an exception still ends
			// both.
			try {
				List<IMerlinObj> objs = new ArrayList<>(md.selection.flatten(IMerlinObj.class));
				List<EgressRoom> moved = new ArrayList<>();
				if (copies == 0) {
					TransformAction.transform(app, md, moved::add, objs, 0, xform);
				} else {
					List<IMerlinObj> all = new ArrayList<>();
					ITransform x = xform;
					for (int i = 1; i <= copies; i++) {
						// Each round clones the originals, not the previous copies, while x gains
						// one more step each round. For example, 3 copies with a 10 m move land at
						// 10, 20 and 30 m.
						List<IMerlinObj> copied = copy(md, objs);
						TransformAction.transform(app, md, moved::add, copied, 0, x);
						all.addAll(copied);
						x = TransformUtil.concat(x, xform);
					}
					md.selection.selectAll(all);
				}
				// Rooms reported by every round are cleaned up once, after all transforms.
				EgressRoom.cleanup(md, moved);
			} finally {
				Undo.end(md);
				md.endWrite();
			}
		}), 0);
		pause();
		firePropChanged(OBJS_TRANSFORMED);
		reset();
		resume();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static List<IMerlinObj> copy(MerlinData md, List<IMerlinObj> objs) {
		List<IMerlinObj> out = new ArrayList<>();
		for (IMerlinObj obj : objs) {
			Object parent = md.hierarchy.getParent(obj);
			// Objects without a Composite parent are skipped and get no copy.
			if (!(obj instanceof ICompElement) || !(parent instanceof Composite))
				continue;
			ICompElement clone = (ICompElement) obj.clone();
			// Each clone is renamed against the parent's current members, which include clones
			// already added in this loop, then appended at the end of the parent.
			CopyPasteUtil.renamePasteObj(((Composite) parent).getMembers(INamed.class), clone);
			AddObject.add(md, (Composite) parent, ((Composite) parent).size(), clone);
			out.add(clone);
		}
		return out;
	}

	public void cancel() {
		pause();
		reset();
		firePropChanged(CANCELLED);
		resume();
	}

	/** Back to the initial values (after a transform or cancel). */
	public abstract void reset();

	protected void transformChanged() {
		firePropChanged(TRANSFORM_CHANGED);
	}

}
