package merlin.data.egress.agents;

import java.io.Serializable;

/** How many occupants a room is filled with: a fixed count or a density (area per occupant). */
public class Occupancy implements Serializable {
	private static final long serialVersionUID = 1L;

	public final IOccCount count;

	public Occupancy(IOccCount count) {
		this.count = count;
	}
}
