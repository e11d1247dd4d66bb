/*
 * Builds the panel for creating an abandon-targets action: the behavior summary, a chooser for
 * which targets are abandoned, and the Create/Cancel buttons. The chooser section reads the
 * builder's WHICH value into the combo and writes the selection back, so the two stay in step.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.AbandonOccTargetActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.gui.APropEditPanel;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;

/**
 * Panel for creating a new abandon behavior action.
 */
public class NewAbandonOccTargetsPnl extends APropEditPanel<AbandonOccTargetActionBuilder> {
	private static final long serialVersionUID = 1L;	
	
	public NewAbandonOccTargetsPnl() {
		super();
		// The model data is taken from the running application, not passed in, and is handed to
		// the chooser section.
		final MerlinData md = MerlinApp.getApp().getData();
		
		addSection(new BehaviorPnl<AbandonOccTargetActionBuilder>());
		addSeparator();
		addSection(new AbandonPanel(md));
		addSeparator();
		addSection(new ActionCreatePnl<AbandonOccTargetActionBuilder>());
	}
		
	/**
	 * Tied only to the WHICH key, which is also the single value it reads and writes.
	 */
	private static class AbandonPanel extends APropEditPanel<AbandonOccTargetActionBuilder> {
		private static final long serialVersionUID = 1L;
		/**
		 * Lists every Which value. Each entry is shown as an HTML label built from its short and
		 * long descriptions.
		 */
		private final guiComboBox<AbandonOccTargets.Which> d_chooser = initComboBox(guiUtil.newCombo(n -> guiUtil.encodeToHtmlLabels(n.shortDesc, n.longDesc), AbandonOccTargets.Which.values()));

		public AbandonPanel(MerlinData md) {
			super(AbandonOccTargets.WHICH);
			
			GridBagHelper gb = new GridBagHelper(this);

			gb.addRow(
				guiUtil.lbl(Intl.intl("Targets:"), Intl.intl("Defines which target(s) will be abandoned.")),
				d_chooser);
		}
		@Override
		protected void updateFromProps(AbandonOccTargetActionBuilder props) {
			// Selects whichever Which value the builder currently holds.
			d_chooser.setSelectedItem(props.get(AbandonOccTargets.WHICH));
		}
		@Override
		protected void updateToProps(AbandonOccTargetActionBuilder props) {
			// Writes the chosen Which back under the same WHICH key it was read from.
			props.set(AbandonOccTargets.WHICH, d_chooser.getSelectedItem());
		}
	}
}
