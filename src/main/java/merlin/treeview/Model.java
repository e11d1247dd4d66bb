/*
 * Adapts the application data to a Swing tree model, with the data object as root. Each node's
 * children, parent, leaf status and name come from its entry point. Child lists are cached per
 * parent and read by index. update turns data change events into insertion, structure and node
 * change events after dropping stale caches. Drag and drop moves elements into a composite through
 * an undoable write, and renaming goes through the entry point inside a write section.
 */
package merlin.treeview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.ChangeGroupAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.Hierarchy;

import thunderheadeng.gui.IDnDTreeModel;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;

public class Model implements IDnDTreeModel {
  private final MerlinData             d_data;
  private final List<TreeModelListener> d_listeners;
  private boolean d_dragging;

  /**
   * Identity-keyed cache of each parent's children, built lazily by getChildCache. update drops a
   * parent's entry when its children change, and clears the whole map on reload.
   */
  private Map<Object, SortCache<Object>> d_ixCacheMap;

  //
  //  Constructor
  //

  public Model(MerlinData data) {
    d_data = data;
    d_listeners = new ArrayList<>();
    d_dragging = false;
    d_ixCacheMap = new IdentityHashMap<>();
  }

  @Override
  public void addTreeModelListener(TreeModelListener l) {
    d_listeners.add(l);
  }

  @Override
  public void removeTreeModelListener(TreeModelListener l) {
    d_listeners.remove(l);
  }

  @Override
  public Object getRoot() {
    return d_data;
  }

  /**
   * Captures the dragged elements once at drag start. These are the last component of each path,
   * in drag order and with duplicates by identity removed. It also works out the groups they may
   * move into, so canDrop is only a membership test.
   */
  private static class DragPacket extends IDnDTreeModel.DefaultDragPacket {
    private Set<ICompElement> d_objs = new LinkedIdentityHashSet<>();
    private final Set<Composite<?>> d_validChangeGroups;

    public DragPacket(MerlinData md, List<? extends TreePath> dragPaths) {
      super((List) dragPaths);

      for (TreePath selPath : dragPaths) {
        d_objs.add((ICompElement) selPath.getLastPathComponent());
      }

      d_validChangeGroups = ChangeGroupAction.getValidChangeGroups(md, d_objs);
    }
  }

  @Override
  public IDragPacket preparePacket(List<? extends TreePath> dragPaths) {
    return new DragPacket(d_data, dragPaths);
  }

  @Override
  public boolean isLeafDroppable(Object leaf) {
    // Only composites accept a drop onto a leaf.
    return leaf instanceof Composite;
  }

  @Override
  public boolean canDrop(IDragPacket packet, Object target) {
    try {
      // Any failure, such as a packet of another type, is printed and treated as not droppable.
      DragPacket pkt = (DragPacket) packet;
      return pkt.d_validChangeGroups.contains(target);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public void drop(final IDragPacket packet, final Object target, final int insertPos) {
    final DragPacket pkt = (DragPacket) packet;
    AMerlinOp op = new AMerlinOp() {
      @Override
      public void run(MerlinApp app, MerlinData data) {
        // The move runs inside a write section and one undo step labelled "Reorder". The write
        // section is closed in finally.
        data.beginWrite();
        try {
          Undo.begin(Intl.intl("Reorder"));
          ChangeGroupAction.move(data, pkt.d_objs, (Composite<?>) target, insertPos);
          Undo.end(data);
        } finally {
          data.endWrite();
        }
      }
    };
    UIHook.run(null, Model.class.getName() + ".drop", op, 0);
  }

  @Override
  public void drop(IDnDTreeModel.IDragPacket selPaths, Object target) {
    // A drop with no position inserts at index 0.
    drop(selPaths, target, 0);
  }

  @Override
  public boolean isDragging() {
    return d_dragging;
  }

  public void setDragging(boolean dragging) {
    d_dragging = dragging;
  }

  private void invalidateAllChildCaches() {
    d_ixCacheMap.clear();
  }

  private void invalidateChildCaches(Object... parents) {
    invalidateChildCaches(Arrays.asList(parents));
  }

  private void invalidateChildCaches(Collection<?> parents) {
    for (Object parent : parents)
      d_ixCacheMap.remove(parent);
  }

  private SortCache<Object> getChildCache(Object parent) {
    // The cached children are a snapshot, so indices stay stable until update invalidates this
    // parent.
    SortCache<Object> childCache = d_ixCacheMap.computeIfAbsent(parent, (p) -> new SortCache<>(getChildren(p)));
    return childCache;
  }

  @Override
  public boolean isLeaf(Object obj) {
    TVEntryPoint<Object> ep = Util.getEP(obj);
    // An object with no entry point is always a leaf.
    return (ep == null) || ep.isLeaf(d_data, obj);
  }

  @Override
  public int getChildCount(Object parent) {
    SortCache<Object> ixCache = getChildCache(parent);
    if (ixCache == null)
      return 0;
    return ixCache.size();
  }

  @Override
  public Object getChild(Object parent, int index) {
    SortCache<Object> ixCache = getChildCache(parent);
    assert (ixCache != null);
    // The index must be inside the cached child list; nothing but the assertion checks it.
    assert (ixCache.size() > index);
    return ixCache.get(index);
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    SortCache<Object> ixCache = getChildCache(parent);
    assert (ixCache != null);
    return ixCache.indexOf(child);
  }

  @Override
  public void valueForPathChanged(final TreePath path, final Object newVal) {
    AMerlinOp op = new AMerlinOp() {
      @Override
      public void run(MerlinApp app, MerlinData md) {
        md.beginWrite();
        try {
          Object obj = path.getLastPathComponent();
          TVEntryPoint<Object> ep = Util.getEP(obj);
          // A node with no entry point cannot be renamed.
          if (ep == null)
            return;
          final String newName = ((String)newVal).trim();
          // The name is trimmed, and a name that is empty after trimming is ignored. The write
          // section still closes through finally.
          if (newName.length() == 0)
            return;
          ep.setName(md, (IMerlinObj) obj, newName);
        } finally {
          md.endWrite();
        }
      }
    };
    UIHook.run(null, Model.class.getName() + ".valueForPathChanged", op, 0);
  }


  //
  //  Event propagation
  //

  protected void fireTreeStructureChanged(TreeModelEvent evt) {
    // Listeners are notified in the order they were added.
    for (TreeModelListener listener : d_listeners)
      listener.treeStructureChanged(evt);
  }

  protected void fireTreeNodesChanged(TreeModelEvent evt) {
    for (TreeModelListener listener : d_listeners)
      listener.treeNodesChanged(evt);
  }

  protected void fireTreeNodesInserted(TreeModelEvent evt) {
    for (TreeModelListener listener : d_listeners)
      listener.treeNodesInserted(evt);
  }

  protected void fireTreeNodesRemoved(TreeModelEvent evt) {
    for (TreeModelListener listener : d_listeners)
      listener.treeNodesRemoved(evt);
  }

  //
  //  Path tracing
  //

  private Function<Object, Object> getParentMapper() {
    return (obj) -> {
      TVEntryPoint<Object> ep = Util.getEP(obj);
      // Gives null for objects without an entry point.
      return ep == null ? null : ep.getParent(d_data, obj);
    };
  }

  public TreePath getPath(Object obj) {
    Object[] path = Hierarchy.getPath(obj, getParentMapper());
    TreePath treePath = new TreePath(path);
    return treePath;
  }

  public TreePath[] getPaths(Collection<?> objs) {
    // The paths follow the collection's iteration order.
    TreePath[] paths = new TreePath[objs.size()];
    int m = 0;
    for (Object o : objs)
      paths[m++] = getPath(o);
    return paths;
  }

  //
  //  Events
  //

  public void update(Events events) {
    // On a reload, every cache is dropped and a single structure change is sent at the root.
    if (MerlinData.isReloaded(events)) {
      // another model's content: the whole tree is new
      invalidateAllChildCaches();
      fireTreeStructureChanged(new TreeModelEvent(this, new Object[] { d_data }));
      return;
    }
    // Clean up caches
    for (EventChannel<? extends IMerlinObj> channel : events.getAffectedChannels(IMerlinObj.class)) {
      invalidateChildCaches(channel.getChangedObjs(MerlinData.CHILD_ADDED, MerlinData.CHILD_REMOVED, MerlinData.CHILDREN_CHANGED));
    }

    Set<Object>      structuresChanged = new LinkedIdentityHashSet<>(); // structure changed
    Set<Object>      nodesChanged      = new LinkedIdentityHashSet<>(); // node value changed
    Set<IMerlinObj> addedObjs         = new LinkedIdentityHashSet<>(); // new node added

    for (EventChannel<? extends IMerlinObj> channel : events.getAffectedChannels(IMerlinObj.class)) {
      // Merlin events
      structuresChanged.addAll(channel.getChangedObjs(MerlinData.CHILDREN_CHANGED, MerlinData.CHILD_REMOVED));
      addedObjs.addAll(channel.getAddedObjs());
      // A reparented object is reported as an insertion under its new parent.
      addedObjs.addAll(channel.getChangedObjs(MerlinData.PARENT_CHANGED));

      // Collects objects with changes other than selection or parent changes.
      Set<? extends IMerlinObj> changedObjs = channel.getChangedNotOfType(MerlinData.SELECTION_CHANGED, MerlinData.PARENT_CHANGED);
      nodesChanged.addAll(changedObjs);
    }

    // Cull out redundancies: an entry whose ancestor is also in the structures change set is covered by that ancestor and is removed.
    for (Iterator<Object> it = structuresChanged.iterator(); it.hasNext(); ) {
      Object obj = it.next();
      // The walk climbs through the data hierarchy. For example, if the set holds A and its
      // grandchild C, climbing from C reaches A, so C is dropped.
      while (obj != null) {
        obj = d_data.hierarchy.getParent(obj);
        if (obj != null && structuresChanged.contains(obj)) {
          it.remove();
          break;
        }
      }
    }

    // Prune all additions with parents in the added nodes set.
    addedObjs = pruneToHighestParents(addedObjs);

    // Insertions
    for (TreeModelEvent evt : toInsertionTreeEvents(addedObjs)) {
      fireTreeNodesInserted(evt);
    }
    // Changes
    for (Object obj : structuresChanged) {
      TreePath path = getPath(obj);
      // Objects with no path get no structure event.
      if (path != null) {
        fireTreeStructureChanged(new TreeModelEvent(this, path));
      }
    }

    // Broadcast node changes.
    List<TreeModelEvent> changeEvents = toGeneralTreeEvents(nodesChanged);
    for (TreeModelEvent changeEvent : changeEvents)
      fireTreeNodesChanged(changeEvent);
  }

  private Set<IMerlinObj> pruneToHighestParents(Set<IMerlinObj> objs) {
    Set<IMerlinObj> result = new LinkedIdentityHashSet<>(objs.size());
    for (IMerlinObj obj : objs) {
      // Checks only the direct parent, so a grandchild whose parent was not added stays in the
      // result.
      Object parent = getParent(obj);
      if (!objs.contains(parent))
        result.add(obj);
    }
    return result;
  }

  private Set<Object> getParents(Collection<?> objs) {
    return Hierarchy.getParents(objs, getParentMapper());
  }

  // turns a collection of objects into a list of TreeModelEvents for consumption by TreeModelListeners.
  private <E> List<TreeModelEvent> toGeneralTreeEvents(Collection<E> objs) {
    Map<Object, Set<E>> parentChildMap = getParentChildMap(objs);
    return toGeneralTreeEvents(parentChildMap);
  }

  // turns a Map<Parent, Set<Children>> into a list of TreeModelEvents for consumption by TreeModelListeners.
  private <E> List<TreeModelEvent> toGeneralTreeEvents(Map<?, Set<E>> parentChildMap) {
    List<TreeModelEvent> events = new ArrayList<>(parentChildMap.size());
    for (Map.Entry<?, Set<E>> entry : parentChildMap.entrySet()) {
      Object   parent    = entry.getKey();
      // Children keep set order here; the indices are not sorted.
      Object[] children = entry.getValue().toArray();

      TreePath parentPath = getPath(parent);
      int[] childIxes = new int[children.length];
      for (int m = 0; m < children.length; m++) {
        childIxes[m] = getIndexOfChild(parent, children[m]);
      }
      events.add(new TreeModelEvent(this, parentPath, childIxes, children));
    }
    return events;
  }

  private <C, E> List<TreeModelEvent> toInsertionTreeEvents(Set<E> objs) {
    return toAddRemoveTreeEvents(getParentChildMap(objs), true);
  }

  private <C, E> List<TreeModelEvent> toRemovalTreeEvents(Set<E> objs) {
    return toAddRemoveTreeEvents(getParentChildMap(objs), false);
  }

  private <E> List<TreeModelEvent> toAddRemoveTreeEvents(Map<?, Set<E>> parentChildMap, boolean ascending) {
    List<TreeModelEvent> events = new ArrayList<>(parentChildMap.size());
    for (Map.Entry<?, Set<E>> entry : parentChildMap.entrySet()) {
      Object   parent      = entry.getKey();
      Set<E>    childSet    = entry.getValue();

      TreePath parentPath = getPath(parent);

      // The sorted map orders children by index, ascending for insertions and descending for
      // removals. Two children with the same index keep only the later one.
      NavigableMap<Integer, Object> indexChildMap = new TreeMap<>();
      for (E child : childSet)
        indexChildMap.put(getIndexOfChild(parent, child), child);

      if (!ascending)
        indexChildMap = indexChildMap.descendingMap();

      int[] childIxes = theUtil.toIntArray(indexChildMap.keySet());
      Object[] children     = indexChildMap.values().toArray();

      events.add(new TreeModelEvent(this, parentPath, childIxes, children));
    }
    return events;
  }

  private Object getParent(Object obj) {
    return getParentMapper().apply(obj);
  }

  private Collection<?> getChildren(Object obj) {
    TVEntryPoint<Object> ep = Util.getEP(obj);
    // Nodes without an entry point have no children, so the cache gets an empty list.
    return ep == null ? Collections.EMPTY_LIST : ep.getChildren(d_data, obj);
  }

  private <E> Map<Object, Set<E>> getParentChildMap(Collection<E> objs) {
    // Construct parent table
    Map<Object, Set<E>> map = new LinkedIdentityHashMap<>();
    for (E obj : objs) {
      Object parent = getParent(obj);
      // Objects with no parent, such as the root, are skipped and produce no event.
      if (parent == null)
        continue;
      // Groups children under their parent, keeping the order in which parents were first seen.
      Set<E> children = map.get(parent);
      if (children == null) {
        children = new LinkedIdentityHashSet<>();
        map.put(parent, children);
      }
      children.add(obj);
    }
    return map;
  }
}
