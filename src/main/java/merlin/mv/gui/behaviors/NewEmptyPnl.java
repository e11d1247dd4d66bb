/*
 * Builds the panel for an action that has no settings of its own: the behavior summary plus the
 * Create/Cancel buttons.
 */
package merlin.mv.gui.behaviors;

import merlin.builders.ABehaviorActionBuilder;

/**
 * Panel for creating a new empty behavior action.
 */
public class NewEmptyPnl<T extends ABehaviorActionBuilder> extends ANewBehaviorActionPnl<T> {
	private static final long serialVersionUID = 1L;
	
	public NewEmptyPnl() {
		super();
		addSection(new BehaviorPnl<T>());
		addSeparator();
		addSection(new ActionCreatePnl<T>());
	}
	
	/**
	 * There is nothing to choose, so activation creates the action at once.
	 */
	@Override
	public void activate() {
		create();
	}
}
