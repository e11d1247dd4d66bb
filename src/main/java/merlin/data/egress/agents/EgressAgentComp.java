/*
 * Groups occupants in the model tree. Its filter admits occupants and nested occupant groups, and
 * newGroup makes a nested EgressAgentComp with the given name, so groups can nest inside groups.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/** A group of occupants. */
public class EgressAgentComp extends Composite<EgressAgent> {
	private static final long serialVersionUID = 1L;
	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(EgressAgent.class, EgressAgentComp.class);

	public EgressAgentComp() {
		this(Intl.intl("Occupants"));
	}

	public EgressAgentComp(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new EgressAgentComp(name);
	}

	@Override
	public String getNewGroupName() {
		// The default name offered for a new nested group.
		return Intl.intl("Occupant Group");
	}
}
