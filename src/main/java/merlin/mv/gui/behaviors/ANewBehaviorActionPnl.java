package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;

/**
 * Base class for creating new behavior actions.
 */
public class ANewBehaviorActionPnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T> {
	private static final long serialVersionUID = 1L;
	public static final String CREATE = Intl.intl("Create");
	public static final String GO_BACK = Intl.intl("Go Back");

	/**
	 * Create a new ANewBehaviorActionPnl, listening to the specified property changed events.
	 */
	public ANewBehaviorActionPnl(Object ... interestingChanges) {
		super(interestingChanges);
	}
	
	/**
	 * Programmatically commit the ActionBuilder via props, if any.
	 */
	public void create() {
		if (props() != null)
			props().commit(this);			
	}
	
	/**
	 * Cancel the ActionBuilder via props, if any.
	 */
	public void cancel() {
		if (props() != null)
			props().cancel();			
	}
}
