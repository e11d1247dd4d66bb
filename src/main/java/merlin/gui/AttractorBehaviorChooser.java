package merlin.gui;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;

/** Chooses the behavior occupants follow at an attractor: the model's behaviors or "wait at attractor". */
public class AttractorBehaviorChooser extends MerlinComboBox<Behavior> {
	private static final long serialVersionUID = 1L;

	public AttractorBehaviorChooser(MerlinData md) {
		super(md, Behavior.class, Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
	}
}
