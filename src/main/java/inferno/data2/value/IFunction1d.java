package inferno.data2.value;

import java.io.Serializable;

import org.json.simple.JSONObject;

/** A function of one variable. */
public interface IFunction1d extends Serializable {
	double get(double x);

	/** the function in the simulator input format */
	JSONObject toJson();
}
