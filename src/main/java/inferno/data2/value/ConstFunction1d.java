/*
 * A one-variable function that returns val for every x and writes itself to JSON as type "const".
 */
package inferno.data2.value;

import org.json.simple.JSONObject;

/** A constant function. */
public class ConstFunction1d implements IFunction1d {

	static final long serialVersionUID = 1L;

	public final double val;

	public ConstFunction1d(double val) {
		this.val = val;
	}

	@Override
	public double get(double x) {
		return val;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("type", "const");
		json.put("val", val);
		return json;
	}

	@Override
	public boolean equals(Object obj) {
		// Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which matches
		// Double.hashCode below.
		return obj instanceof ConstFunction1d && Double.compare(((ConstFunction1d) obj).val, val) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(val);
	}

	@Override
	public String toString() {
		return "const(" + val + ")";
	}
}
