/*
 * Builds an AbandonOccTargets action carrying the builder's WHICH setting; the builder is always
 * valid and has nothing to reset.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.IBehaviorAction;

/** Builds an abandon occupant targets action (which targets: AbandonOccTargets.WHICH). */
public class AbandonOccTargetActionBuilder extends ABehaviorActionBuilder {
	public AbandonOccTargetActionBuilder(MerlinData md) {
		super(md);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	protected IBehaviorAction create() {
		AbandonOccTargets a = new AbandonOccTargets();
		a.set(AbandonOccTargets.WHICH, get(AbandonOccTargets.WHICH));
		return a;
	}

	/**
	 * Nothing is cleared, so the WHICH setting carries over to the next commit.
	 */
	@Override
	public void reset() {
	}
}
