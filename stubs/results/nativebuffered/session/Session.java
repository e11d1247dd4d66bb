/* Stand-in for the maker's results viewer class results.nativebuffered.session.Session (the native results viewer is not available): only the members this project calls, written from their callers. */
package results.nativebuffered.session;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import results.api.ISelection;
import results.api.ISession;
import thunderheadeng.util.LinkedIdentityHashSet;

/** A results session: its name and the selection of its objects. */
public class Session implements ISession {
    public final String rootName;
    private final Set<Object> d_selected = new LinkedIdentityHashSet<>();

    private final ISelection d_selection = new ISelection() {
        @Override
        public void select(Object obj) {
            d_selected.add(obj);
        }

        @Override
        public void deselect(Object obj) {
            d_selected.remove(obj);
        }

        @Override
        public Set<?> getSelection() {
            return d_selected;
        }

        @Override
        public <T> Collection<T> flatten(Class<T> clazz) {
            return flatten(clazz, o -> true);
        }

        @Override
        public <T> Collection<T> flatten(Class<T> clazz, Predicate<T> filter) {
            return d_selected.stream().filter(clazz::isInstance).map(clazz::cast).filter(filter).collect(Collectors.toList());
        }
    };

    public Session(String rootName) {
        this.rootName = rootName;
    }

    @Override
    public ISelection getSelection() {
        return d_selection;
    }
}
