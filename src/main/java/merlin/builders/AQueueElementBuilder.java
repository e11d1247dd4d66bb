package merlin.builders;

import java.awt.Component;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.SimpleOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.util.MerlinProps;

/** Builds a queue element and inserts it into the current queue (after the current element). */
public abstract class AQueueElementBuilder extends MerlinProps {
	public static final Object QUEUE_CHANGED = "AQueueElementBuilder.QUEUE_CHANGED";
	public static final Object VALIDITY = "AQueueElementBuilder.VALIDITY";
	public static final Object CANCELLED = "AQueueElementBuilder.CANCELLED";
	public static final Object COMMITTED = "AQueueElementBuilder.COMMITTED";

	protected final MerlinData d_data;
	private QueueObject d_queue;
	private IQueueElement d_insertAfter;

	public AQueueElementBuilder(MerlinData md) {
		d_data = md;
	}

	/** Sets the queue the element goes into and the element it follows (null: at the end). */
	public void setQueue(QueueObject queue, IQueueElement insertAfter) {
		d_queue = queue;
		d_insertAfter = insertAfter;
		firePropChanged(QUEUE_CHANGED);
	}

	public QueueObject getCurrentQueue() {
		return d_queue;
	}

	public IQueueElement getInsertAfterElem() {
		return d_insertAfter;
	}

	public abstract boolean isValid();

	protected abstract IQueueElement create();

	public abstract void reset();

	/** Creates the element and adds it to the queue as one undoable step. */
	public void commit(Component c) {
		final QueueObject queue = d_queue;
		if (queue == null || !isValid())
			return;
		final IQueueElement elem = create();
		final IQueueElement after = d_insertAfter;
		UIHook.run(c, "AQueueElementBuilder.commit", new SimpleOp((app, md) -> {
			md.beginWrite();
			Undo.begin(Intl.intl("Add Queue Element"));
			try {
				int ix = after != null && queue.contains(after) ? queue.indexOf(after) + 1 : queue.size();
				AddObject.add(md, queue, ix, elem);
			} finally {
				Undo.end(md);
				md.endWrite();
			}
		}), 0);
		d_insertAfter = elem;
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
