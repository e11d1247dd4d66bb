/*
 * Holds a model object's name and exposes it two ways: directly through getName and setName, and
 * through the generic property methods under the NAME key. Both ways read and write the same
 * field. Setting the name fires a NAME change event only when the value actually differs, and
 * restoreFrom also goes through setName, so the same event rule applies.
 */
package merlin.data;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/** A model object with a name. */
public class NamedMerlinObj extends AMerlinObj implements INamed {
	private static final long serialVersionUID = 1L;

	/** The name property. */
	public static final Object NAME = "NamedMerlinObj.NAME";

	private String d_name;

	protected NamedMerlinObj() {
	}

	protected NamedMerlinObj(String name) {
		d_name = name;
	}

	@Override
	public String getName() {
		return d_name;
	}

	/** The name the user gave, where getName may make one up. */
	public String getSetName() {
		return d_name;
	}

	@Override
	public void setName(String name) {
		if (!Objects.equals(d_name, name)) {
			d_name = name;
			changedEvt(NAME);
		}
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return Collections.singleton(NAME);
	}

	@Override
	public Object getProperty(Object property) {
		// Keys are compared by identity, so only the NAME constant itself matches; any other key
		// yields NOT_SUPPORTED.
		return property == NAME ? getName() : ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == NAME)
			setName((String) value);
	}

	@Override
	public void restoreFrom(Object obj) {
		if (obj instanceof NamedMerlinObj)
			setName(((NamedMerlinObj) obj).d_name);
	}

	@Override
	public String toString() {
		return getName();
	}
}
