/*
 * Groups obstructions in the model tree. Its filter admits blockages and nested EgressBlockageComp
 * groups, and newGroup makes a nested group with the given name, so groups can contain groups.
 */
package merlin.data.egress.blockages;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/** A group of obstructions (blockages). */
public class EgressBlockageComp extends Composite<EgressBlockage> {
	private static final long serialVersionUID = 1L;
	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(EgressBlockage.class, EgressBlockageComp.class);

	public EgressBlockageComp() {
		this(Intl.intl("Obstructions"));
	}

	public EgressBlockageComp(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new EgressBlockageComp(name);
	}

	@Override
	public String getNewGroupName() {
		// The default name offered when a new nested group is created.
		return Intl.intl("Obstruction Group");
	}
}
