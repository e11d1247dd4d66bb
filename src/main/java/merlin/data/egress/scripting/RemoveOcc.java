/*
 * Behavior action that removes the occupant. It carries no state of its own, so every instance
 * equals every other. Its only property is a fixed localized name. It must be the last action of a
 * sequence, ends it, and completes immediately.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

public class RemoveOcc extends AMerlinObj implements IBehaviorAction {
	private static final long serialVersionUID = 1L;
	
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NamedMerlinObj.NAME});
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(RemoveOcc.class);

	@Override
	public boolean surrogateEquals(final Object comparable) {
		// With no fields to compare, equality reduces to a class check.
		return comparable == this || (comparable != null && comparable.getClass().equals(this.getClass()));
	}
	
	@Override
    public RemoveOcc clone() {
        RemoveOcc clone = (RemoveOcc) super.clone();
        return clone;
    }

	@Override
	public RemoveOcc getRestoreObj() {
		return this.clone();
	}

	/**
	 * Having no mutable state, a restore has nothing to copy.
	 */
	@Override
	public void restoreFrom(Object obj) {/*Values don't change; no operation necessary.*/}

	@Override
	public boolean mustBeLast() {return true;}

	@Override
	public boolean isTerminal() {return true;}

	@Override
	public boolean isImmediate() {return true;}

	@Override
	public String getName() {
		return Intl.intl("Remove occupant");
	}

	@Override
	public void setName(final String name) {/*unsupported*/}

	@Override
	public Set<Object> getPropTypes(final int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(final Object property) {
		// Keys are compared by identity, and only NamedMerlinObj.NAME is recognised.
		if (property == NamedMerlinObj.NAME) return getName();
		else return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(final Object property, final T value) {
		if (property == NamedMerlinObj.NAME) setName((String) value);
	}
}
