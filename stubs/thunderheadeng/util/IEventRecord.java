/* Stand-in for the maker's library interface thunderheadeng.util.IEventRecord (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.Set;

/** The objects added, removed and changed (with the kinds of change) in one batch of events. */
public interface IEventRecord<T> {
    Set<T> getAddedObjs();

    Set<T> getRemovedObjs();

    /** Objects changed in any way. */
    Set<T> getChangedObjs();

    default boolean hasAddedObjs() {
        return !getAddedObjs().isEmpty();
    }

    default boolean hasRemovedObjs() {
        return !getRemovedObjs().isEmpty();
    }

    default boolean hasChangedObjs() {
        return !getChangedObjs().isEmpty();
    }

    /** True when some object changed with one of the given kinds of change. */
    boolean hasChangedObjs(Object[] types);

    boolean containsChange(Object type);

    /** True when every change recorded is of the given kind (also when there are none). */
    boolean areChangesExclusiveTo(Object type);
}
