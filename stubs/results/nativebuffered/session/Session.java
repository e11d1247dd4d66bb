/* Stand-in for the maker's results viewer class results.nativebuffered.session.Session (the native results viewer is not available): only the members this project calls, written from their callers. */
package results.nativebuffered.session;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import results.api.ISelection;
import results.api.ISession;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A results session: its root (the folder and root name of its model, e.g. "examples/results/two_rooms_1"), the result
 * files attached to it and the selection of its objects.
 */
public class Session implements ISession {
    public final String rootName;
    private final Set<Object> d_selected = new LinkedIdentityHashSet<>();
    private final List<File> d_attached = new ArrayList<>();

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

    /** The folder the session's results are in. */
    public File getRootDir() {
        File dir = new File(rootName).getAbsoluteFile().getParentFile();
        return dir != null ? dir : new File(".");
    }

    /** The result files attached so far. */
    public List<File> getAttached() {
        return d_attached;
    }
}
