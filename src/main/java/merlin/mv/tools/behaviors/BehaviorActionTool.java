/*
 * Ties a tool's lifetime to an ABehaviorActionBuilder. Cancelling the tool cancels the builder,
 * and a builder that reports CANCELLED or COMMITTED ends the tool.
 */
package merlin.mv.tools.behaviors;

import merlin.builders.ABehaviorActionBuilder;
import merlin.mv.ModelView;
import merlin.mv.tools.MerlinTool;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;

public class BehaviorActionTool<T extends ABehaviorActionBuilder> extends MerlinTool<T> {
    /**
     * When true, isDrawable reports false.
     */
    private final boolean d_dummyTool;

    public BehaviorActionTool(ModelView mv, boolean dummyTool) {
        super(mv);
        d_dummyTool = dummyTool;
    }

    public BehaviorActionTool(ModelView mv, IToolFunction<? extends CursorTool> func) {
        super(mv, func);
        d_dummyTool = false;
    }

    @Override
    public boolean isDrawable() {
        return d_dummyTool ? false : super.isDrawable();
    }

    @Override
    public void cancel() {
        // The builder is cancelled before the tool.
        props().cancel();
        super.cancel();
    }

    @Override
    protected void propsChanged(T props, Object arg) {
        if (props.aPropChanged(ABehaviorActionBuilder.CANCELLED)) {
            // Calls super.cancel() directly, not cancel(), so the builder that has just reported
            // cancelling is not cancelled again.
            super.cancel();
        } else if (props.aPropChanged(ABehaviorActionBuilder.COMMITTED)) {
            finish();
        }
    }
}
