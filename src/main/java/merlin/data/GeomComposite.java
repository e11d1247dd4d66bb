package merlin.data;

import java.util.function.Predicate;

/** A group of geometric model elements (the imported scene geometry, occupant targets, attractors, ...). */
public class GeomComposite<T extends ICompElement> extends Composite<T> {
	private static final long serialVersionUID = 1L;

	public GeomComposite(String name) {
		super(name);
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new GeomComposite<>(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return e -> true;
	}
}
