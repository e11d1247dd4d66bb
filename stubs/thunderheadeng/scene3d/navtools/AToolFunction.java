/* Stand-in for the maker's library class thunderheadeng.scene3d.navtools.AToolFunction (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/** A tool function that ignores the mouse and uses the tool's own snap settings unless overridden. */
public abstract class AToolFunction<T extends CursorTool> implements IToolFunction<T> {
    @Override
    public Cursor getCursor(T tool) {
        return null;
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) {
        return tool.getSnapInfo();
    }

    @Override
    public ISnapConstraint getSnapConstraint(T tool) {
        return tool.getDefaultConstraint();
    }

    /** The location under the cursor. */
    @Override
    public String getStatusMessage(T tool) {
        SnapInfo p = tool.getP1();
        return p == null ? "" : tool.toString(p.referenceSnap);
    }

    @Override
    public void mouseMoved(T tool, MouseEvent e) {
    }

    @Override
    public void mouseDragged(T tool, MouseEvent e) {
    }

    @Override
    public void mousePressed(T tool, MouseEvent e) {
    }

    @Override
    public void mouseReleased(T tool, MouseEvent e) {
    }

    @Override
    public void mouseExited(T tool, MouseEvent e) {
    }
}
