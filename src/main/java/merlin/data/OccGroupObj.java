/*
 * Models an occupant group as a composite whose members are proxies of egress agents, with its
 * behaviour settings kept in a PropertySet. allProps is the single list of group props, and
 * getProperty, setProperty and getPropTypes all consult it. Keys in that list go to the
 * PropertySet, while NAME and other keys fall through to the base composite. Subclasses extend the
 * list by overriding allProps, and clone and restoreFrom give each copy its own clone of the
 * property set.
 */
package merlin.data;

import java.awt.Color;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.egress.agents.EgressAgent;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/** An occupant group: occupants (held through proxies) that move together, optionally behind a leader. */
public class OccGroupObj extends Composite<Proxy<?>> {
	private static final long serialVersionUID = 1L;

	/** Members farther than this from the group slow down the others. */
	public static final IPropertySet.Prop<UnitDouble> PROP_MAX_DISTANCE = new IPropertySet.Prop<>("OccGroupObj.MAX_DISTANCE", new UnitDouble(2, SI.METER));
	public static final IPropertySet.Prop<UnitDouble> PROP_SLOWDOWN_TIME = new IPropertySet.Prop<>("OccGroupObj.SLOWDOWN_TIME", new UnitDouble(1, SI.SECOND));
	public static final IPropertySet.Prop<Boolean> PROP_REQUIRES_GROUP_LEADER = new IPropertySet.Prop<>("OccGroupObj.REQUIRES_GROUP_LEADER", false);
	public static final IPropertySet.Prop<Boolean> PROP_SOCIAL_DIST_IN_GROUP = new IPropertySet.Prop<>("OccGroupObj.SOCIAL_DIST_IN_GROUP", false);
	public static final IPropertySet.Prop<Color> PROP_COLOR = new IPropertySet.Prop<>("OccGroupObj.COLOR", Color.ORANGE);
	/** Color of the groups made from this one as a template. */
	public static final IPropertySet.Prop<Color> PROP_TEMPLATE_COLOR = new IPropertySet.Prop<>("OccGroupObj.TEMPLATE_COLOR", Color.ORANGE);
	public static final IPropertySet.Prop<EgressAgent> PROP_GROUP_LEADER = new IPropertySet.Prop<>("OccGroupObj.GROUP_LEADER", null);
	/**
	 * The member filter: true only for a Proxy whose wrapped object is an EgressAgent, so a bare
	 * agent or a proxy of anything else fails it.
	 */
	private static final Predicate<ICompElement> s_filter = e -> e instanceof Proxy && ((Proxy<?>) e).getObj() instanceof EgressAgent;

	private PropertySet d_props = new PropertySet();

	public OccGroupObj(String name) {
		super(name);
		// Each new group gets its own random colour; every other prop stays at its declared
		// default until set.
		d_props.set(PROP_COLOR, theUtil.newRandomColor());
	}

	protected List<IPropertySet.Prop<?>> allProps() {
		return IPropertySet.getAllDeclaredPublicStaticProps(OccGroupObj.class);
	}

	@Override
	public <T> T getProperty(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	@Override
	public Object getProperty(Object property) {
		// The key must be a Prop and appear in allProps, which includes subclass props through the
		// override; anything else, NAME included, is answered by the superclass.
		return property instanceof IPropertySet.Prop && allProps().contains(property) ? getProperty((IPropertySet.Prop<?>) property) : super.getProperty(property);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		if (property instanceof IPropertySet.Prop && allProps().contains(property)) {
			// Both the write and the change event are skipped when the new value equals the
			// current one, so repeating the same set from an editor fires nothing.
			if (!Objects.equals(d_props.get((IPropertySet.Prop<T>) property), value)) {
				d_props.setIfNotDefault((IPropertySet.Prop<T>) property, value);
				changedEvt(property);
			}
		} else
			super.setProperty(property, value);
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		// A fresh set is built on each call: NAME followed by every prop from allProps.
		Set<Object> types = Sets.fromArrayLHS(new Object[] { NAME });
		types.addAll(allProps());
		return types;
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// Occupant groups offer no sub-group type, so callers get null here.
		return null;
	}

	@Override
	public Object getRestoreObj() {
		OccGroupObj c = (OccGroupObj) super.getRestoreObj();
		c.d_props = d_props.clone();
		return c;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof OccGroupObj))
			return;
		// The base restore and the property copy both happen between pauseUpdates and
		// resumeUpdates, with one changedEvt at the end covering the replaced properties.
		pauseUpdates();
		super.restoreFrom(obj);
		d_props = ((OccGroupObj) obj).d_props.clone();
		changedEvt();
		resumeUpdates();
	}

	@Override
	public Object clone() {
		OccGroupObj c = (OccGroupObj) super.clone();
		c.d_props = d_props.clone();
		return c;
	}
}
