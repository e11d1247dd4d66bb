/* Stand-in for the maker's library class thunderheadeng.util.Events (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** One batch of events, kept per class of object (each object's own class). */
public class Events {
    private final Map<Class<?>, EventChannel<?>> d_channels = new LinkedIdentityHashMap<>();

    @SuppressWarnings("unchecked")
    private <T> EventChannel<T> channel(T obj) {
        return (EventChannel<T>) d_channels.computeIfAbsent(obj.getClass(), EventChannel::new);
    }

    public <T> void added(T obj) {
        channel(obj).added(obj);
    }

    public <T> void removed(T obj) {
        channel(obj).removed(obj);
    }

    public <T> void changed(T obj, Object... types) {
        channel(obj).changed(obj, types);
    }

    public boolean isEmpty() {
        for (EventChannel<?> c : d_channels.values())
            if (!c.isEmpty())
                return false;
        return true;
    }

    /** The channels of the classes that are subclasses of the given type. */
    @SuppressWarnings("unchecked")
    public <T> Collection<EventChannel<? extends T>> getAffectedChannels(Class<T> type) {
        List<EventChannel<? extends T>> out = new ArrayList<>();
        for (EventChannel<?> c : d_channels.values())
            if (type.isAssignableFrom(c.type) && !c.isEmpty())
                out.add((EventChannel<? extends T>) c);
        return out;
    }

    public <T> IEventRecord<T> getEvents(Class<T> type) {
        return getEvents(type, new Class<?>[0]);
    }

    /** The events of all objects of the type, leaving out the objects of the excluded classes. */
    @SuppressWarnings("unchecked")
    public <T> IEventRecord<T> getEvents(Class<T> type, Class<?>[] excluded) {
        EventChannel<T> out = new EventChannel<>(type);
        for (EventChannel<? extends T> c : getAffectedChannels(type)) {
            if (Arrays.stream(excluded).anyMatch(x -> x.isAssignableFrom(c.type)))
                continue;
            out.d_added.addAll(c.d_added);
            out.d_removed.addAll(c.d_removed);
            out.d_changed.putAll((Map<T, java.util.Set<Object>>) (Map<?, ?>) c.d_changed);
        }
        return out;
    }
}
