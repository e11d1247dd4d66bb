/* Stand-in for the maker's library interface thunderheadeng.gui.IDnDTreeModel (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.util.List;

import javax.swing.tree.TreePath;
import javax.swing.tree.TreeModel;

/** A tree model whose nodes can be dragged and dropped within the tree. */
public interface IDnDTreeModel extends TreeModel {
    /** What is being dragged. */
    interface IDragPacket {
    }

    /** A drag packet holding the dragged tree paths. */
    class DefaultDragPacket implements IDragPacket {
        public final List<TreePath> paths;

        public DefaultDragPacket(List<TreePath> paths) {
            this.paths = paths;
        }
    }

    IDragPacket preparePacket(List<? extends TreePath> dragPaths);

    /** Whether things may be dropped onto this leaf. */
    boolean isLeafDroppable(Object leaf);

    boolean canDrop(IDragPacket packet, Object target);

    /** Drops the packet into target at child index insertPos. */
    void drop(IDragPacket packet, Object target, int insertPos);

    /** Drops the packet onto target. */
    void drop(IDragPacket packet, Object target);

    boolean isDragging();
}
