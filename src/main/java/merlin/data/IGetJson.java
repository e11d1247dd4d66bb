package merlin.data;

/** An object written to the simulator input as one line of JSON. */
public interface IGetJson {
	String getJson();
}
