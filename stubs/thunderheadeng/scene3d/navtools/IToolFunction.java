/* Stand-in for the maker's library interface thunderheadeng.scene3d.navtools.IToolFunction (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/** What a {@link CursorTool} does with the mouse: the tool tracks the cursor and its snaps, the function reacts. */
public interface IToolFunction<T extends CursorTool> {
    /** The cursor to show over the view, null for the default one. */
    Cursor getCursor(T tool);

    /** How the cursor snaps to geometry and which hits it may snap to. */
    Pair<SnapMode, IIsectFilter> getSnapInfo(T tool);

    /** Where the cursor point may go. */
    ISnapConstraint getSnapConstraint(T tool);

    /** The status line text while the tool is active. */
    String getStatusMessage(T tool);

    void mouseMoved(T tool, MouseEvent e);

    void mouseDragged(T tool, MouseEvent e);

    void mousePressed(T tool, MouseEvent e);

    void mouseReleased(T tool, MouseEvent e);

    void mouseExited(T tool, MouseEvent e);
}
