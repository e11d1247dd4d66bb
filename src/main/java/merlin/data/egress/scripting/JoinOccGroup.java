/*
 * Behavior action that either joins or leads an occupancy group, chosen by a public type field.
 * The group is exposed through a generic property interface that also offers a read-only name. The
 * name is derived from the type and the group. Equality, restore and naming work together over the
 * group and the type. The action completes immediately and never ends the sequence.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * Occupants will join the indicated occupancy group (or lead the group, if this is a lead action).
 */
public class JoinOccGroup extends AMerlinObj implements IBehaviorAction {
	static final long serialVersionUID = 1L;
	
	public static enum Type {JOIN_GROUP, LEAD_GROUP}
	
	/** [OccGroupObj] The occupancy group associated with this action. */
	public static final IPropertySet.Prop<OccGroupObj> PROP_GROUP = new IPropertySet.Prop<>("JoinOccGroup.GROUP", (OccGroupObj) null);
	
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NamedMerlinObj.NAME, PROP_GROUP});
	
	/** The occupancy group associated with this action. */
	private OccGroupObj d_group;
	/**
	 * Unlike the group, this field is not part of PROP_TYPES and is not copied by restoreFrom.
	 */
	public Type type;

	public JoinOccGroup(final OccGroupObj group, final Type type) {
		super();
		this.d_group = group;
		this.type = type;
	}

	@Override
	public boolean surrogateEquals(final Object comparable) {
		if (comparable == this) return true;
		if (comparable == null || !comparable.getClass().equals(this.getClass()))
			return false;
		JoinOccGroup jog = (JoinOccGroup) comparable;
		// Two actions match only when both the type and the group match, so joining and leading
		// the same group are different actions.
		return this.type == jog.type &&
			   theUtil.equal(this.d_group, jog.d_group);
	}

	@Override
	public Set<Object> getPropTypes(final int options) {
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(final Object property, final T value) {
		// Keys are matched by identity, and any unlisted key is silently ignored. A name write
		// reaches the no-op setName.
		if (property == NamedMerlinObj.NAME) setName((String) value);
		else if (property == PROP_GROUP) setGroup((OccGroupObj) value);
	}

	public void setGroup(OccGroupObj value) {
		d_group = value;
	}

	@Override
	public Object getProperty(final Object property) {
		if (property == NamedMerlinObj.NAME)	return getName();
		else if (property == PROP_GROUP)	return getGroup();
		// Any key other than the name and the group reports NOT_SUPPORTED rather than null.
		return ICompElement.NOT_SUPPORTED;
	}

	public OccGroupObj getGroup() {
		return d_group;
	}

	@Override
	public String getName() {
		switch (this.type) {
		case LEAD_GROUP:
			// When no group is set, the plain label is shown, for example "Lead Group" instead of
			// "Lead Group <Stairs>".
			return ((d_group != null) ? String.format(Intl.intl("Lead Group <%s>"), d_group.getName()) : Intl.intl("Lead Group"));
		default:
			return ((d_group != null) ? String.format(Intl.intl("Join Group <%s>"), d_group.getName()) : Intl.intl("Join Group"));
		}
	}

	@Override
	public void setName(final String name) {/*unused*/}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof JoinOccGroup)) return;
		final JoinOccGroup jog = (JoinOccGroup) obj;
		// Updates are paused around the copy so that it is applied as one restore step. Only the
		// group is restored, and the type stays as it is.
		pauseUpdates();
		setGroup(jog.d_group);
		resumeUpdates();
	}

	@Override
	public JoinOccGroup getRestoreObj() {
		return (JoinOccGroup) this.clone();
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return true;
	}
}
