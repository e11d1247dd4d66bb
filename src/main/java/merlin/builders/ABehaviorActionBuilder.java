package merlin.builders;

import java.awt.Component;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.SimpleOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinProps;

/** Builds a behavior action and inserts it into the current behavior (after the current action). */
public abstract class ABehaviorActionBuilder extends MerlinProps {
	public static final Object VALIDITY = "ABehaviorActionBuilder.VALIDITY";
	public static final Object BEHAVIOR_CHANGED = "ABehaviorActionBuilder.BEHAVIOR_CHANGED";
	public static final Object CANCELLED = "ABehaviorActionBuilder.CANCELLED";
	public static final Object COMMITTED = "ABehaviorActionBuilder.COMMITTED";

	protected final MerlinData d_data;
	private Behavior d_behavior;
	private IBehaviorAction d_insertAfter;

	public ABehaviorActionBuilder(MerlinData md) {
		d_data = md;
	}

	/** Sets the behavior the action goes into and the action it follows (null: at the end). */
	public void setBehavior(Behavior behavior, IBehaviorAction insertAfter) {
		d_behavior = behavior;
		d_insertAfter = insertAfter;
		firePropChanged(BEHAVIOR_CHANGED);
	}

	public Behavior getCurrentBehavior() {
		return d_behavior;
	}

	public IBehaviorAction getInsertAfterAction() {
		return d_insertAfter;
	}

	public abstract boolean isValid();

	protected abstract IBehaviorAction create();

	public abstract void reset();

	/** Creates the action and adds it to the behavior as one undoable step. */
	public void commit(Component c) {
		final Behavior behavior = d_behavior;
		if (behavior == null || !isValid())
			return;
		final IBehaviorAction action = create();
		if (action == null)
			return;
		final IBehaviorAction after = d_insertAfter;
		UIHook.run(c, "ABehaviorActionBuilder.commit", new SimpleOp((app, md) -> {
			md.beginWrite();
			Undo.begin(Intl.intl("Add Action"));
			try {
				int n = behavior.size();
				int ix = after != null && behavior.contains(after) ? behavior.indexOf(after) + 1 : n;
				// an action that must stay last (e.g. goto exits) stays last
				if (ix == n && n > 0 && !action.mustBeLast() && ((IBehaviorAction) behavior.getMembers().get(n - 1)).mustBeLast())
					ix = n - 1;
				AddObject.add(md, behavior, ix, action);
			} finally {
				Undo.end(md);
				md.endWrite();
			}
		}), 0);
		d_insertAfter = action;
		pause();
		firePropChanged(COMMITTED);
		reset();
		resume();
	}

	public void cancel() {
		pause();
		reset();
		firePropChanged(CANCELLED);
		resume();
	}
}
