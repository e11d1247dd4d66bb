package merlin.data.egress.scripting;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/** The behaviors of the model. A new model has one default behavior that sends occupants to any exit. */
public class BehaviorRoot extends Composite<Behavior> {
	private static final long serialVersionUID = 1L;
	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(Behavior.class);

	/** Stand-in offered in choosers where the behavior must not change; never a member. */
	public static final Behavior NO_CHANGE_BEHAVIOR = new Behavior(Intl.intl("No Change")) {
		private static final long serialVersionUID = 1L;

		private Object readResolve() throws ObjectStreamException {
			return NO_CHANGE_BEHAVIOR;
		}

		@Override
		public boolean isPlaceholder() {
			return true;
		}
	};

	public final Behavior NO_CHANGE = NO_CHANGE_BEHAVIOR;

	public BehaviorRoot() {
		super(Intl.intl("Behaviors"));
		Behavior def = new Behavior(Intl.intl("Goto Any Exit"));
		def.add(new GotoExits(Collections.emptySet()));
		add(def);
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
