/*
 * Wraps a model element and forwards its name, visibility and every property call to it, so
 * editing the wrapper inside a group edits the real object. Two proxies count as the same
 * surrogate only when they have the same class and wrap the identical object. The nested registry
 * collects proxies by walking every root composite of the model.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.ISurrogate;

/** A stand-in for a model object inside another group (e.g. an occupant in an occupant group); it follows the object. */
public class Proxy<T extends ICompElement> extends AMerlinObj implements ICompElement, ISurrogate {
	private static final long serialVersionUID = 1L;

	private T d_obj;

	public Proxy(T obj) {
		d_obj = obj;
	}

	public T getObj() {
		return d_obj;
	}

	@Override
	public String getName() {
		return d_obj.getName();
	}

	@Override
	public void setName(String name) {
		d_obj.setName(name);
	}

	@Override
	public boolean isVisible() {
		return d_obj.isVisible();
	}

	@Override
	public void setVisible(boolean visible) {
		d_obj.setVisible(visible);
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return d_obj.getPropTypes(options);
	}

	@Override
	public Object getProperty(Object property) {
		return d_obj.getProperty(property);
	}

	@Override
	public <V> void setProperty(Object property, V value) {
		d_obj.setProperty(property, value);
	}

	@Override
	public boolean surrogateEquals(Object o) {
		// Uses exact class equality and reference identity, so neither a subclass proxy of the
		// same object nor a proxy of an equal but distinct object matches.
		return o instanceof Proxy && o.getClass() == getClass() && ((Proxy<?>) o).d_obj == d_obj;
	}

	/** The proxies of a model: those in its occupant groups. */
	public static class Registry {
		private final MerlinData d_md;

		public Registry(MerlinData md) {
			d_md = md;
		}

		@SuppressWarnings("rawtypes")
		public Collection<Proxy> getAllProxies() {
			List<Proxy> out = new ArrayList<>();
			// Each root's deep Proxy members are appended in root order, with no de-duplication
			// across roots.
			for (Composite<?> root : d_md.getRoots())
				out.addAll(root.getDeepMembers(Proxy.class));
			return out;
		}
	}
}
