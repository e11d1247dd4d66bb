/*
 * Builds the panel for creating a change-profile action, whose target is a distribution over
 * occupant profiles edited in a DistributionEditor. A NO_CHANGE profile is offered as an extra
 * choice. Activation runs the editor and creates or cancels the action based on the result, and
 * getDistribution returns the edited urn.
 */
package merlin.mv.gui.behaviors;

import java.util.Collections;

import merlin.Intl;
import merlin.builders.ChangeProfileActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.stat.IUrn;

public class NewChangeProfilePnl extends ANewBehaviorActionPnl<ChangeProfileActionBuilder> {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by ProfileDistributionPnl's constructor, which runs while this panel is
	 * constructed. The other methods here need that section to exist first.
	 */
	private DistributionEditor<OccProfile> d_profileDistEd;
	
	public NewChangeProfilePnl(MerlinData md) {
		super();
		addSection(new BehaviorPnl<ChangeProfileActionBuilder>());
		addSeparator();
		addSection(new ProfileDistributionPnl(md));
		addSeparator();
		addSection(new ActionCreatePnl<ChangeProfileActionBuilder>());
	}

	@Override
	protected void updateFromProps(ChangeProfileActionBuilder props) {
		// The model's NO_CHANGE profile is supplied as an extra choice, then the editor's
		// available entries are refreshed to include it.
		d_profileDistEd.setExtraObjs(data -> Collections.singleton(data.profiles.NO_CHANGE));
		d_profileDistEd.updateAvailable();
	}

	/**
	 * An inner, non-static class, because its constructor assigns the outer editor field.
	 */
	public class ProfileDistributionPnl extends APropEditPanel<ChangeProfileActionBuilder> {
		private static final long serialVersionUID = 1L;

		public ProfileDistributionPnl(MerlinData md) {
			super();
			d_profileDistEd = new DistributionEditor<>(md, Intl.intl("Target Profiles"), md.profiles, OccProfile.class, null);
			// Button index 1 is relabelled with the shared CREATE text.
			d_profileDistEd.setButtonLabel(1, ANewBehaviorActionPnl.CREATE);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Target Profiles:"), d_profileDistEd);
		}
	}
	
	@Override
	public void activate() {
		// A true result from editValue leads to create(), otherwise the action is cancelled.
		if (d_profileDistEd.editValue())
			create();
		else
			cancel();
	}
	public IUrn<OccProfile> getDistribution() {
		return d_profileDistEd.getValue();
	}
}
