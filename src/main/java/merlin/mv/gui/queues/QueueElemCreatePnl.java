/*
 * Provides Create and Cancel buttons for a queue element builder: Create calls the builder's
 * commit, passing the button, and Cancel calls cancel. The panel refreshes on
 * AQueueElementBuilder.VALIDITY, so Create is enabled only while the builder reports itself valid.
 */
package merlin.mv.gui.queues;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.AQueueElementBuilder;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;

public class QueueElemCreatePnl<T extends AQueueElementBuilder>
	extends APropEditPanel<T>
{
	private static final long serialVersionUID = -3959659499259117783L;

	// The create button
	private final JButton d_createBtn;
	
	public QueueElemCreatePnl()
	{
		super(AQueueElementBuilder.VALIDITY);
		
		d_createBtn = new JButton(Intl.intl("Create"));
		d_createBtn.addActionListener(e -> props().commit(d_createBtn));

		JButton cancelBtn = new JButton(Intl.intl("Cancel"));
		cancelBtn.addActionListener(e -> props().cancel());
		
		GridBagHelper gbh = new GridBagHelper(this, false);
		gbh.addRow(d_createBtn);
		gbh.addRow(cancelBtn);
	}
	
	@Override
	protected void updateFromProps(T props)
	{
		d_createBtn.setEnabled(props.isValid());
	}
}
