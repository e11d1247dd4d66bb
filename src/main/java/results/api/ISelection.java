/*
 * Provides a selection API built on three abstract operations: select, deselect and getSelection.
 * Default methods loop varargs or collections through select or deselect, and answer queries from
 * the set that getSelection returns. The getSelected overloads narrow that set by predicate or
 * class through theUtil.filter.
 */
package results.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public interface ISelection {

    default void set(Object... objs) {
        set(Arrays.asList(objs));
    }
    
    default void set(Collection<?> objs) {
        // Clearing first drops objects absent from objs, so set() with no arguments leaves the
        // selection empty.
        clear();
        selectAll(objs);
    }
    
    void select(Object obj);

    default void select(Object... objs) {
        selectAll(Arrays.asList(objs));
    }
    
    default void selectAll(Collection<?> objs) {
        for (Object o : objs) select(o);
    }
    
    void deselect(Object obj);

    default void deselect(Object... objs) {
        deselectAll(Arrays.asList(objs));
    }
    
    default void deselectAll(Collection<?> objs) {
        for (Object o : objs) deselect(o);
    }
    
    default void clear() {
        // Iterates a copy so that deselecting each element does not change the collection being
        // looped over.
        Collection<Object> objs = new ArrayList<>(getSelection());
        deselectAll(objs);
    }
    
    default boolean isEmpty() { return getSelection().isEmpty(); }
    
    default boolean isSelected(Object o) { return getSelection().contains(o); }
    
    Set<?> getSelection();
    
    default IFilteredCollection<Object> getSelected(Predicate<Object> filter) {
        return theUtil.filter(getSelection(), filter);
    }
    
    @SuppressWarnings("unchecked")
    default <T> IFilteredCollection<? extends T> getSelected(Class<T> commonType,  Class<? extends T>... types) {
        // With no extra types, filters by commonType. With one, filters by that type alone. With
        // several, a TypeFilter over all of them is passed to the predicate overload.
        if (types.length == 0) return theUtil.filter(getSelection(), commonType); 
        else if (types.length == 1) return theUtil.filter(getSelection(), types[0]);
        else return getSelected(commonType, new TypeFilter(types));
    }
    
    default <T> IFilteredCollection<T> getSelected(Class<T> clazz, Predicate<? super T> c) {
        return theUtil.filter(getSelection(), clazz, c);
    }
    
    <T> Collection<T> flatten(Class<T> clazz);

    <T> Collection<T> flatten(Class<T> clazz, Predicate<T> filter);
    
}
