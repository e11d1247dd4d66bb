/*
 * Builds a change profile action from a supplier of an occupant profile distribution. isValid and
 * create both call the supplier, so a null distribution makes the builder invalid, and the action
 * holds whatever urn the supplier returns when create runs.
 */
package merlin.builders;

import java.util.function.Supplier;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.util.stat.IUrn;

/** Builds a change profile action from the distribution given by the editor panel. */
public class ChangeProfileActionBuilder extends ABehaviorActionBuilder {
	private final Supplier<IUrn<OccProfile>> d_dist;

	public ChangeProfileActionBuilder(MerlinData md, Supplier<IUrn<OccProfile>> distribution) {
		super(md);
		d_dist = distribution;
	}

	@Override
	public boolean isValid() {
		return d_dist.get() != null;
	}

	@Override
	protected IBehaviorAction create() {
		return new ChangeProfile(d_dist.get());
	}

	/**
	 * Nothing to clear, since the builder keeps no value of its own besides the supplier.
	 */
	@Override
	public void reset() {
	}
}
