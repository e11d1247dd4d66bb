package common.data;

import merlin.Intl;

/** What an occupant does on an escalator or moving walkway. */
public enum EscalatorPreference {
	WALK(Intl.intl("Walk")),
	STAND_ANYWHERE(Intl.intl("Stand"));

	public final String name;

	EscalatorPreference(String name) {
		this.name = name;
	}
}
