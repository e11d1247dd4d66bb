package inferno.data2;

import java.io.Serializable;

/** Something blocking the view (smoke, a screen) added during the simulation; the KB tracks it by id. */
public class Obscuration implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * The KB tracks the obscuration by this id; the object holds nothing else.
	 */
	public final int id;

	public Obscuration(int id) {
		this.id = id;
	}
}
