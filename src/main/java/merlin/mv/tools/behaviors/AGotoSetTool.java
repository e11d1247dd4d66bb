/*
 * Base for tools that collect goto destinations by clicking. Each constructor sets filtered
 * one-pass snapping, either to faces of a given class or to a supplied filter. A left release
 * passes the first snapped object to the subclass's add. A right release commits the builder,
 * which ends the tool through BehaviorActionTool. Press, move and drag do nothing.
 */
package merlin.mv.tools.behaviors;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.builders.GotoActionBuilder;
import merlin.data.IMerlinObj;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

public abstract class AGotoSetTool<T extends IMerlinObj> extends BehaviorActionTool<GotoActionBuilder> {
    /**
     * Subclasses merge the picked object into the builder's destination set.
     */
    protected abstract void add(T obj);

    public AGotoSetTool(ModelView mv, Class<T> pickType) {
        super(mv, new Func<T>());
        setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(pickType, GeomType.FACE));
    }

    public AGotoSetTool(ModelView mv, IIsectFilter filter) {
        super(mv, new Func<T>());
        setSnapInfo(SnapMode.FILTERED_ONE_PASS, filter);
    }

    private static class Func<T extends IMerlinObj> extends AToolFunction<AGotoSetTool<T>> {
        @Override
        public Cursor getCursor(AGotoSetTool<T> tool) {
            return null;
        }

        @Override
        public void mouseDragged(AGotoSetTool<T> tool, MouseEvent e) {}

        @Override
        public void mouseMoved(AGotoSetTool<T> tool, MouseEvent e) {}

        @Override
        public void mousePressed(AGotoSetTool<T> tool, MouseEvent e) {}

        @Override
        public void mouseReleased(AGotoSetTool<T> tool, MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                // An empty snap collection means nothing that passes the filter is under the
                // cursor, so the click is ignored.
                Collection<IsectInfo> isects = tool.getP1().snaps;
                if (!isects.isEmpty()) {
                    // The unchecked cast depends on the snap filter set in the constructor, which
                    // decides which objects can appear.
                    tool.add((T)isects.iterator().next().obj);
                }
            } else if (e.getButton() == MouseEvent.BUTTON3) {
                tool.props().commit(e.getComponent());
            }
        }
    }
}
