/*
 * Models an occupant behavior as a composite holding only behavior actions, plus a color and a
 * distributed initial delay. add keeps an action that must be last at the end of the list.
 * getReferencedBehaviors walks ChangeBehavior targets to collect every reachable behavior. The
 * color and delay setters report changes only when a value differs.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/** What occupants do: an initial delay, then the actions in order. */
public class Behavior extends Composite<IBehaviorAction> {
	private static final long serialVersionUID = 1L;

	public static final IPropertySet.Prop<IDistributedVal<UnitDouble>> PROP_INITIAL_DELAY =
			new IPropertySet.Prop<>("Behavior.INITIAL_DELAY", new ConstantCurve(new UnitDouble(0, SI.SECOND)));
	private static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, MerlinData.COLOR, PROP_INITIAL_DELAY });
	private static final Predicate<ICompElement> s_filter = e -> e instanceof IBehaviorAction;

	/**
	 * Each new behavior gets a random color; restoreFrom overwrites it with the source's color.
	 */
	private Color d_color = theUtil.newRandomColor();
	private IDistributedVal<UnitDouble> d_initialDelay = PROP_INITIAL_DELAY.defVal;

	public Behavior(String name) {
		super(name);
	}

	/** Adds the behaviors this one changes to (through ChangeBehavior actions), and theirs, to the set. */
	public void getReferencedBehaviors(Set<Behavior> behaviors) {
		// The set doubles as the visited list: add returns false for a behavior already seen, so
		// cycles between behaviors end the recursion, and placeholders are never added or
		// followed.
		for (ChangeBehavior cb : flatten(ChangeBehavior.class))
			for (Behavior b : cb.getAllTargetBehaviors())
				if (!b.isPlaceholder() && behaviors.add(b))
					b.getReferencedBehaviors(behaviors);
	}

	/** True for a stand-in behavior (e.g. "wait at attractor") that is not part of the model. */
	public boolean isPlaceholder() {
		return false;
	}

	public Color getColor() {
		return d_color;
	}

	public void setColor(Color color) {
		if (!Objects.equals(d_color, color)) {
			d_color = color;
			changedEvt(MerlinData.COLOR);
		}
	}

	public IDistributedVal<UnitDouble> getInitialDelay() {
		return d_initialDelay;
	}

	public void setInitialDelay(IDistributedVal<UnitDouble> delay) {
		if (!Objects.equals(d_initialDelay, delay)) {
			d_initialDelay = delay;
			changedEvt(PROP_INITIAL_DELAY);
		}
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	/** Actions cannot be grouped. */
	@Override
	public Composite<?> newGroup(String name) {
		return null;
	}

	/** Adds the action before a last action that must stay last. */
	@Override
	public void add(ICompElement obj) {
		// Example: with members [Wait, GotoExits], where GotoExits must be last, adding Wait2
		// inserts at index 1 to give [Wait, Wait2, GotoExits]. An action that itself must be last,
		// or any action added to an empty list, is appended.
		int n = size();
		if (n > 0 && !(obj instanceof IBehaviorAction && ((IBehaviorAction) obj).mustBeLast())
				&& getMembers().get(n - 1) instanceof IBehaviorAction && ((IBehaviorAction) getMembers().get(n - 1)).mustBeLast())
			insert(n - 1, obj);
		else
			super.add(obj);
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		if (property == MerlinData.COLOR)
			return d_color;
		if (property == PROP_INITIAL_DELAY)
			return d_initialDelay;
		return super.getProperty(property);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		if (property == MerlinData.COLOR)
			setColor((Color) value);
		else if (property == PROP_INITIAL_DELAY)
			setInitialDelay((IDistributedVal<UnitDouble>) value);
		else
			super.setProperty(property, value);
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof Behavior))
			return;
		Behavior b = (Behavior) obj;
		// Brackets the composite restore and both setters between pauseUpdates and resumeUpdates,
		// so they are applied as one batch.
		pauseUpdates();
		super.restoreFrom(obj);
		setColor(b.d_color);
		setInitialDelay(b.d_initialDelay);
		resumeUpdates();
	}

	@Override
	public boolean surrogateEquals(Object obj) {
		// Color is not compared, so two behaviors that differ only in color are still equal here.
		return super.surrogateEquals(obj) && Objects.equals(d_initialDelay, ((Behavior) obj).d_initialDelay);
	}
}
