/*
 * A group that accepts only AssistedEvacTeam instances. newGroup returns null, so canAddGroup is
 * false and no sub-groups can be made.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import thunderheadeng.util.TypeFilter;

/** The assisted evacuation teams of the model. */
public class AssistedEvacTeamComp extends Composite<AssistedEvacTeam> {
	private static final long serialVersionUID = 1L;
	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(AssistedEvacTeam.class);

	public AssistedEvacTeamComp() {
		super(Intl.intl("Assisted Evacuation Teams"));
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return null;
	}
}
