/*
 * Builds the panel for creating an assist-occupants action: the behavior summary, a team chooser,
 * and the Create/Cancel buttons. The team chooser reads the builder's TEAM value and writes the
 * chosen AssistedEvacTeam back. A new selection is pushed to the builder as soon as it is made,
 * not only when Create is pressed.
 */
package merlin.mv.gui.behaviors;

import java.awt.event.ItemEvent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;

/**
 * Panel for creating a new assist occupants behavior action.
 */
public class NewAssistOccupantsPnl extends ANewBehaviorActionPnl<AssistedEvacActionBuilder> {
	private static final long serialVersionUID = 1L;
	
	public NewAssistOccupantsPnl() {
		super();
		// The model data comes from the running application and is needed to fill the team
		// chooser.
		final MerlinData md = MerlinApp.getApp().getData();
		
		addSection(new BehaviorPnl<AssistedEvacActionBuilder>());
		addSeparator();
		addSection(new TeamPanel(md));
		addSeparator();
		addSection(new ActionCreatePnl<AssistedEvacActionBuilder>());
	}
		
	private static class TeamPanel extends APropEditPanel<AssistedEvacActionBuilder> {
		private static final long serialVersionUID = 1L;
		
		private final guiComboBox<AssistedEvacTeam> d_chooser;

		public TeamPanel(MerlinData md) {
			// The section is tied to both the TYPE and TEAM keys, though it reads and writes only
			// TEAM.
			super(AssistedEvacActionBuilder.TYPE, AssistedEvacActionBuilder.TEAM);
			
			// Starts from an empty array, so the teams listed come from MerlinComboBox given the
			// model data and the team class.
			d_chooser = new MerlinComboBox<>(md, AssistedEvacTeam.class, new AssistedEvacTeam[0]);
			d_chooser.addItemListener(e -> {
				// Changing the selection fires DESELECTED for the old item and SELECTED for the
				// new one. Only SELECTED is handled, so each pick runs the update-to command once,
				// immediately.
				if (e.getStateChange() == ItemEvent.SELECTED)
					getUpdateToCommand().updateProp(d_chooser, true);
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			
			guiLabel lbl = new guiLabel(Intl.intl("Team:"));
			lbl.setToolTipText(Intl.intl("The team on which the occupant will assist."));
			gb.addRow(lbl, d_chooser);
		}
		
		@Override
		protected void updateFromProps(AssistedEvacActionBuilder props) {
			// Selects the team stored in the builder under TEAM.
			d_chooser.setSelectedItem(props.get(AssistedEvacActionBuilder.TEAM));
		}
		
		@Override
		protected void updateToProps(AssistedEvacActionBuilder props) {
			// Writes the chosen team under TEAM, the same key that updateFromProps reads.
			props.set(AssistedEvacActionBuilder.TEAM, d_chooser.getSelectedItem());
		}
	}
}
