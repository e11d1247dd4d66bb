/*
 * Builds the panel for creating a change-behavior action, whose target is a distribution over
 * behaviors edited in a DistributionEditor. A NO_CHANGE behavior is offered alongside the model's
 * behaviors. Activation lets the user edit the distribution and then creates or cancels the action
 * based on the editor's result, and getDistribution exposes the edited value.
 */
package merlin.mv.gui.behaviors;

import java.util.Collections;

import merlin.Intl;
import merlin.builders.ChangeBehaviorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.stat.IUrn;

public class NewChangeBehaviorPnl extends ANewBehaviorActionPnl<ChangeBehaviorActionBuilder> {
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned only inside BehaviorDistributionPnl's constructor, which runs during this class's
	 * constructor. activate, updateFromProps and getDistribution depend on that section having
	 * been built first.
	 */
	private DistributionEditor<Behavior> d_behaviorDistEd;
	
	public NewChangeBehaviorPnl(MerlinData md) {
		super();
		addSection(new BehaviorPnl<ChangeBehaviorActionBuilder>());
		addSeparator();
		addSection(new BehaviorDistributionPnl(md));
		addSeparator();
		addSection(new ActionCreatePnl<ChangeBehaviorActionBuilder>());
	}
	
	@Override
	public void activate() {
		// editValue's boolean decides the outcome: true creates the action, false cancels it.
		if (d_behaviorDistEd.editValue())
			create();
		else
			cancel();
	}
	
	@Override
	protected void updateFromProps(ChangeBehaviorActionBuilder props) {
		// The model's NO_CHANGE behavior is supplied as an extra choice. updateAvailable then
		// refreshes the editor's choices.
		d_behaviorDistEd.setExtraObjs(data -> Collections.singleton(data.behaviors.NO_CHANGE));
		d_behaviorDistEd.updateAvailable();
	}
	
	/**
	 * Non-static so its constructor can set the outer editor field.
	 */
	public class BehaviorDistributionPnl extends APropEditPanel<ChangeBehaviorActionBuilder> {
		private static final long serialVersionUID = 1L;

		public BehaviorDistributionPnl(MerlinData md) {
			super();
			d_behaviorDistEd = new DistributionEditor<Behavior>(md, Intl.intl("Target Behaviors"), md.behaviors, Behavior.class, null);
			// Button index 1 carries the shared CREATE label.
			d_behaviorDistEd.setButtonLabel(1, ANewBehaviorActionPnl.CREATE);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Target Behaviors:"), d_behaviorDistEd);
		}
	}		
	
	public IUrn<Behavior> getDistribution() {
		// Returns the editor's current distribution, as an IUrn over behaviors.
		return d_behaviorDistEd.getValue();
	}
}
