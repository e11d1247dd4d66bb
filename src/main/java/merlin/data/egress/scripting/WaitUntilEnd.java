/*
 * Stateless behavior action whose name is always the localized Wait until end and cannot be
 * changed. It reports that it must be last and is terminal, and any two instances compare equal,
 * so restoreFrom and setName have nothing to do.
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

public class WaitUntilEnd extends AMerlinObj implements IBehaviorAction{

	private static final long serialVersionUID = 1L;
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NamedMerlinObj.NAME);
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(WaitUntilEnd.class);

	@Override
	public boolean surrogateEquals(Object comparable) {
		// Equality depends only on class, since the object holds no fields to compare.
		return comparable == this
		|| (comparable != null && comparable.getClass().equals(getClass()));
	}
	
	@Override
	public WaitUntilEnd clone() {
		WaitUntilEnd clone = (WaitUntilEnd) super.clone();
		return clone;
	}
	
	@Override
	public WaitUntilEnd getRestoreObj() {
		return clone();
	}
	
	@Override
	public void restoreFrom(Object obj) {
	}
	
	
	@Override
	public boolean mustBeLast() {
		return true;
	}
	
	@Override
	public boolean isTerminal() {
		return true;
	}
	
	@Override
	public boolean isImmediate() {
		return false;
	}
	
	@Override
	public String getName() {
		return Intl.intl("Wait until end");
	}

	@Override
	public void setName(String name) {
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		// NAME is matched by identity with ==, not equals, so only that exact key object selects
		// the name.
		if(property == NamedMerlinObj.NAME)
			return getName();
		else
			return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if(property == NamedMerlinObj.NAME)
			setName((String)value);
	}
	
}
