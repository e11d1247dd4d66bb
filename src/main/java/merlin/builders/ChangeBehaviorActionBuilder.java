/*
 * Builds a change behavior action from a supplier of a behavior distribution. isValid and create
 * both call the supplier, so a null distribution makes the builder invalid, and the action holds
 * whatever urn the supplier returns when create runs.
 */
package merlin.builders;

import java.util.function.Supplier;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.util.stat.IUrn;

/** Builds a change behavior action from the distribution given by the editor panel. */
public class ChangeBehaviorActionBuilder extends ABehaviorActionBuilder {
	private final Supplier<IUrn<Behavior>> d_dist;

	public ChangeBehaviorActionBuilder(MerlinData md, Supplier<IUrn<Behavior>> distribution) {
		super(md);
		d_dist = distribution;
	}

	@Override
	public boolean isValid() {
		return d_dist.get() != null;
	}

	@Override
	protected IBehaviorAction create() {
		return new ChangeBehavior(d_dist.get());
	}

	/**
	 * Nothing to clear, since the builder keeps no value of its own besides the supplier.
	 */
	@Override
	public void reset() {
	}
}
