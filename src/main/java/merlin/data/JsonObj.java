/*
 * Keeps a user-written JSON string as a named model element, editable through PROP_JSON and
 * returned unchanged by getJson.
 */
package merlin.data;

import java.util.Objects;
import java.util.Set;

import thunderheadeng.util.Sets;

/** JSON the user adds to the simulator input as is. */
public class JsonObj extends NamedMerlinObj implements ICompElement, IGetJson {
	private static final long serialVersionUID = 1L;

	public static final Object PROP_JSON = "JsonObj.JSON";
	private static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, PROP_JSON });

	private String d_json;

	public JsonObj(String name, String json) {
		super(name);
		d_json = json;
	}

	@Override
	public String getJson() {
		return d_json;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		return property == PROP_JSON ? d_json : super.getProperty(property);
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// Sends PROP_JSON only when the text differs; Objects.equals treats two nulls as equal, so
		// setting null over null sends nothing.
		if (property == PROP_JSON) {
			if (!Objects.equals(d_json, value)) {
				d_json = (String) value;
				changedEvt(PROP_JSON);
			}
		} else
			super.setProperty(property, value);
	}

	/**
	 * Superclass state is restored for any object, while the JSON goes through setProperty so it
	 * sends an event only if it changed.
	 */
	@Override
	public void restoreFrom(Object obj) {
		super.restoreFrom(obj);
		if (obj instanceof JsonObj)
			setProperty(PROP_JSON, ((JsonObj) obj).d_json);
	}
}
