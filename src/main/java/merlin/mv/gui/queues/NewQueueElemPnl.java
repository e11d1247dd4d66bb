/*
 * Shows, read-only, which queue a new queue element will be added to and which element it will be
 * inserted after. The panel is bound to AQueueElementBuilder.QUEUE_CHANGED and refreshes both
 * fields from the builder in updateFromProps.
 */
package merlin.mv.gui.queues;

import merlin.Intl;
import merlin.builders.AQueueElementBuilder;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;

/** Editor panel containing the information common to all the new queue elements: queue and insert-after element */
public class NewQueueElemPnl<T extends AQueueElementBuilder>
	extends APropEditPanel<T>
{
	private static final long serialVersionUID = -2570880658525122989L;
	
	private final guiTextField d_queueFld = initValueField(new guiTextField());
	private final guiTextField d_elemFld;
	private final guiLabel     d_elemLbl;
	

	public NewQueueElemPnl()
	{
		super(AQueueElementBuilder.QUEUE_CHANGED);

		d_queueFld.setEditable(false);
		d_queueFld.setColumns(9);
		
		d_elemFld = initValueField(new guiTextField());
		d_elemFld.setEditable(false);
		d_elemFld.setColumns(9);

		d_elemLbl = new guiLabel(Intl.intl("Insert After:"));
		
		GridBagHelper gbh = new GridBagHelper(this);
		gbh.rowSpace = 6;
		gbh.addRow(Intl.intl("Add to Queue:"), d_queueFld);
		gbh.addRow(d_elemLbl, d_elemFld);
	}
	
	@Override
	protected void updateFromProps(T props)
	{
		QueueObject queue = props.getCurrentQueue();
		
		// With no current queue, both fields keep whatever they showed last.
		if (queue != null)
		{
			d_queueFld.setValue(queue.getName());

			IQueueElement insertAfter = props.getInsertAfterElem();
			
			// The insert-after row is hidden rather than left blank when the builder names no
			// element, and its text is refreshed only when one exists.
			d_elemLbl.setVisible(insertAfter != null);
			d_elemFld.setVisible(insertAfter != null);
			
			if (insertAfter != null)
				d_elemFld.setValue(insertAfter.getName());
		}
	}
}
