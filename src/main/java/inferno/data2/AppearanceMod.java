package inferno.data2;

import java.io.Serializable;

/** A change of how occupants are shown, made during the simulation (by a script); the KB tracks it by id. */
public class AppearanceMod implements Serializable {

	static final long serialVersionUID = 1L;

	public final int id;

	public AppearanceMod(int id) {
		this.id = id;
	}
}
