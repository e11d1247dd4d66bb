/*
 * Root composite of the elevators. It accepts only Elevator and ElevatorGroup members through one
 * shared type filter, and it creates ElevatorGroup objects for new groups, named with a localized
 * default.
 */
package merlin.data.egress.elevators;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/** The elevators of the model and their groups. */
public class ElevatorRoot extends Composite<ICompElement> {
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every root shares the one filter, which tests an element's type against the two
	 * classes.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(Elevator.class, ElevatorGroup.class);

	public ElevatorRoot() {
		super(Intl.intl("Elevators"));
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new ElevatorGroup(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Elevator Group");
	}
}
