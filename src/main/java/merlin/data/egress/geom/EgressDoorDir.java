package merlin.data.egress.geom;

import javax.vecmath.Vector2d;

import merlin.Intl;

/** The state of a door: open both ways (ALL), closed (NONE), or open one way, toward a compass direction. */
public enum EgressDoorDir {
	ALL(Intl.intl("Open"), null), NONE(Intl.intl("Closed"), null), EAST(Intl.intl("East"), new Vector2d(1, 0)),
	WEST(Intl.intl("West"), new Vector2d(-1, 0)), NORTH(Intl.intl("North"), new Vector2d(0, 1)), SOUTH(Intl.intl("South"), new Vector2d(0, -1));

	public final String name;
	/** The direction of travel allowed, null when not one way. */
	public final Vector2d dir;

	EgressDoorDir(String name, Vector2d dir) {
		this.name = name;
		this.dir = dir;
	}
}
