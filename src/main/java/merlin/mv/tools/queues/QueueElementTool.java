/*
 * Ties a queue element tool to its builder: cancelling the tool cancels the builder, and the
 * builder reporting cancel or commit ends the tool.
 */
package merlin.mv.tools.queues;

import merlin.builders.AQueueElementBuilder;
import merlin.mv.ModelView;
import merlin.mv.tools.MerlinTool;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;

public class QueueElementTool<T extends AQueueElementBuilder> extends MerlinTool<T> {

  public QueueElementTool(ModelView mv) {
    super(mv);
  }

  public QueueElementTool(ModelView mv, IToolFunction<? extends CursorTool> func) {
    super(mv, func);
  }

  @Override
  public void cancel() {
    props().cancel();
    super.cancel();
  }

  @Override
  protected void propsChanged(T props, Object arg) {
    // Calls the superclass cancel so the builder, already cancelled, is not cancelled again.
    if (props.aPropChanged(AQueueElementBuilder.CANCELLED))
      super.cancel();
    else if (props.aPropChanged(AQueueElementBuilder.COMMITTED))
      finish();
  }
}
