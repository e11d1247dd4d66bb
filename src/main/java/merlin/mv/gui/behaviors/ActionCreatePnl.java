/*
 * Supplies the Create and Cancel buttons placed at the bottom of the new-behavior-action panels.
 * Both act on whichever builder the panel is bound to.
 */
package merlin.mv.gui.behaviors;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;

public class ActionCreatePnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T> {
	private static final long serialVersionUID = 1L;
	private final JButton d_createBtn = new JButton(ANewBehaviorActionPnl.CREATE);
	
	public ActionCreatePnl() {
		super(ABehaviorActionBuilder.VALIDITY);
		
		// The create button itself is passed as the commit source.
		d_createBtn.addActionListener(e -> props().commit(d_createBtn));

		JButton cancelBtn = new JButton(Intl.intl("Cancel"));
		cancelBtn.addActionListener(e -> props().cancel());
		
		GridBagHelper gb = new GridBagHelper(this, false);
		gb.addRow(d_createBtn);
		gb.addRow(cancelBtn);
	}
	
	@Override
	protected void updateFromProps(T props) {
		// Create is clickable only while the builder reports itself valid, so an incomplete action
		// cannot be committed from this button.
		d_createBtn.setEnabled(props.isValid());
	}
}
