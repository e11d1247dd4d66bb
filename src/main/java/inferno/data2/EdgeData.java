package inferno.data2;

import java.io.Serializable;

/** What a winged edge is: a plain internal edge, a door edge, an exit door edge or a boundary (wall). */
public class EdgeData implements Serializable {

	static final long serialVersionUID = 1L;

	public static final int INTERNAL = 0;
	public static final int DOOR = 1;
	public static final int EXIT = 3;
	public static final int BOUNDARY = 4;

	public static final EdgeData INTERNAL_DATA = new EdgeData(INTERNAL, null);
	public static final EdgeData BOUNDARY_DATA = new EdgeData(BOUNDARY, null);

	public final int type;
	/** the door node of a door or exit edge, otherwise null */
	public final ANode node;

	public EdgeData(int type, ANode node) {
		this.type = type;
		this.node = node;
	}

	public boolean isDoor() {
		return type == DOOR || type == EXIT;
	}

	// shared constants stay shared after deserialization
	private Object readResolve() {
		if (node == null && type == INTERNAL) return INTERNAL_DATA;
		if (node == null && type == BOUNDARY) return BOUNDARY_DATA;
		return this;
	}
}
