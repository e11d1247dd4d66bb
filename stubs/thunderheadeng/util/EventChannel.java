/* Stand-in for the maker's library class thunderheadeng.util.EventChannel (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/** Events of the objects of one class: objects added, removed, and changed with kinds of change. */
public class EventChannel<T> implements IEventRecord<T> {
    /** The kind of change of a plain "something changed". */
    public static final Object EVT_GENERAL = new Object() {
        @Override
        public String toString() {
            return "EVT_GENERAL";
        }
    };

    public final Class<T> type;
    final Set<T> d_added = new LinkedIdentityHashSet<>();
    final Set<T> d_removed = new LinkedIdentityHashSet<>();
    final Map<T, Set<Object>> d_changed = new LinkedIdentityHashMap<>();

    public EventChannel(Class<T> type) {
        this.type = type;
    }

    public void added(T obj) {
        if (!d_removed.remove(obj))
            d_added.add(obj);
    }

    public void removed(T obj) {
        if (!d_added.remove(obj))
            d_removed.add(obj);
        d_changed.remove(obj);
    }

    /** Records a change of the object; no kind means EVT_GENERAL. */
    public void changed(T obj, Object... types) {
        Set<Object> s = d_changed.computeIfAbsent(obj, o -> new LinkedIdentityHashSet<>());
        if (types.length == 0)
            s.add(EVT_GENERAL);
        else
            s.addAll(Arrays.asList(types));
    }

    public boolean isEmpty() {
        return d_added.isEmpty() && d_removed.isEmpty() && d_changed.isEmpty();
    }

    @Override
    public Set<T> getAddedObjs() {
        return d_added;
    }

    @Override
    public Set<T> getRemovedObjs() {
        return d_removed;
    }

    @Override
    public Set<T> getChangedObjs() {
        return d_changed.keySet();
    }

    /** Objects changed with any of the given kinds. */
    public Set<T> getChangedObjs(Object... types) {
        Set<T> out = new LinkedIdentityHashSet<>();
        d_changed.forEach((o, s) -> {
            for (Object t : types)
                if (s.contains(t)) {
                    out.add(o);
                    break;
                }
        });
        return out;
    }

    /** Objects with some change not of the given kinds. */
    public Set<T> getChangedNotOfType(Object... types) {
        Set<T> out = new LinkedIdentityHashSet<>();
        d_changed.forEach((o, s) -> {
            for (Object t : s)
                if (!Arrays.asList(types).contains(t)) {
                    out.add(o);
                    break;
                }
        });
        return out;
    }

    @Override
    public boolean hasChangedObjs(Object[] types) {
        return !getChangedObjs(types).isEmpty();
    }

    @Override
    public boolean containsChange(Object type) {
        for (Set<Object> s : d_changed.values())
            if (s.contains(type))
                return true;
        return false;
    }

    @Override
    public boolean areChangesExclusiveTo(Object type) {
        for (Set<Object> s : d_changed.values())
            for (Object t : s)
                if (t != type)
                    return false;
        return true;
    }
}
