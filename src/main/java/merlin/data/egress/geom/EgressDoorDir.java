package merlin.data.egress.geom;

import merlin.Intl;

/** Which way occupants may pass a door, relative to the door's normal. */
public enum EgressDoorDir {
	BOTH(Intl.intl("Both")), POSITIVE(Intl.intl("Positive")), NEGATIVE(Intl.intl("Negative"));

	public final String name;

	EgressDoorDir(String name) {
		this.name = name;
	}
}
