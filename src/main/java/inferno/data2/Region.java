package inferno.data2;

import java.io.Serializable;

import thunderheadeng.geometry.AABox;

/** A named box of the model, for density output and scripts. */
public class Region implements Serializable {

	static final long serialVersionUID = 1L;

	public final String name;
	/**
	 * The name is also what toString shows.
	 */
	public final AABox area;

	public Region(String name, AABox area) {
		this.name = name;
		this.area = area;
	}

	@Override
	public String toString() {
		return name;
	}
}
