/*
 * A button listing the chosen elevators opens a check list of the elevators under md.elevators,
 * unfiltered; getElevators returns a copy of the choice.
 */
package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;

/** Chooses a set of elevators of the model. */
public class ElevatorChooser extends SetChooser<Elevator> {
	private static final long serialVersionUID = 1L;

	public ElevatorChooser(MerlinData md) {
		super(md, Intl.intl("Elevators"), Intl.intl("none"), 0, md.elevators, Elevator.class, null);
	}

	public Set<Elevator> getElevators() {
		return getObjs();
	}
}
