/*
 * Shows, read-only, the behavior a new action will be added to and the existing action it will
 * follow. Both values are read from the builder on each refresh.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;

public class BehaviorPnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T> {
	private static final long serialVersionUID = 1L;

	private final guiTextField d_behaviorFld = initValueField(new guiTextField());
	private final guiTextField d_actionFld = initValueField(new guiTextField());
	private final guiLabel d_actionLbl;
	
	public BehaviorPnl() {
		super(ABehaviorActionBuilder.BEHAVIOR_CHANGED);
		
		d_behaviorFld.setColumns(9);
		d_actionFld.setColumns(9);
		// Both fields are for display only, and their text comes solely from updateFromProps.
		d_behaviorFld.setEditable(false);
		d_actionFld.setEditable(false);

		d_actionLbl = new guiLabel(Intl.intl("Insert After:"));
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(Intl.intl("Add to Behavior:"), d_behaviorFld);
		gb.addRow(d_actionLbl,  d_actionFld);
	}

	@Override
	protected void updateFromProps(T props) {
		Behavior behavior = props.getCurrentBehavior();
		// With no current behavior nothing is touched, so both fields keep whatever they showed
		// last.
		if (behavior != null) {
			d_behaviorFld.setValue(behavior.getName());

			IBehaviorAction insertAfter = props.getInsertAfterAction();
			// The label and field are hidden together when there is no insert-after action. For
			// example, a null insertAfter hides both and leaves the field's previous text in
			// place, only out of sight.
			d_actionLbl.setVisible(insertAfter != null);
			d_actionFld.setVisible(insertAfter != null);
			if (insertAfter != null)
				d_actionFld.setValue(insertAfter.getName());
		}
	}

}
