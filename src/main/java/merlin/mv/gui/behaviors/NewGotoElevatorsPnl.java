/*
 * Builds the panel for creating a goto-elevators action: the behavior summary, an elevator
 * chooser, and the Create/Cancel buttons. The chooser's elevators go to the builder through
 * setElevatorDest, and on refresh the chooser is filled again from getElevators. Observer
 * notifications push changes straight away, and an "edit" property change commits the builder.
 */
package merlin.mv.gui.behaviors;

import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.ElevatorChooser;

import thunderheadeng.gui.GridBagHelper;

/**
 * Panel for creating a new goto elevators behavior action.
 */
public class NewGotoElevatorsPnl extends ANewBehaviorActionPnl<GotoActionBuilder> {
	private static final long serialVersionUID = 1L;
	
	public NewGotoElevatorsPnl() {
		super();
		final MerlinData md = MerlinApp.getApp().getData();
		
		addSection(new BehaviorPnl<GotoActionBuilder>());
		addSeparator();
		addSection(new ElevatorPanel(md));
		addSeparator();
		addSection(new ActionCreatePnl<GotoActionBuilder>());
	}
		
	private class ElevatorPanel extends APropEditPanel<GotoActionBuilder> {
		private static final long serialVersionUID = 1L;
		/**
		 * Holds the elevators selected for the builder; it is created from the model data.
		 */
		private final ElevatorChooser d_chooser;

		public ElevatorPanel(final MerlinData md) {
			super(GotoActionBuilder.DEST_CHANGED);
			
			d_chooser = new ElevatorChooser(md);
			// Each change the chooser reports to its observers runs the update-to command, so the
			// builder tracks the chooser without waiting for Create.
			d_chooser.addObserver(new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					getUpdateToCommand().updateProp(d_chooser, true);
				}
			});
			// Buttons 1 and 8 take the shared CREATE and GO_BACK labels.
			d_chooser.setButtonLabel(1, ANewBehaviorActionPnl.CREATE);
			d_chooser.setButtonLabel(8,  ANewBehaviorActionPnl.GO_BACK);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Elevators:"), d_chooser);
			
			// When the "edit" property's new value is true, the builder is committed. Inside this
			// lambda "this" is the ElevatorPanel, which is passed as the commit source.
			d_chooser.addPropertyChangeListener("edit", e -> {
				if ((Boolean) e.getNewValue())
					props().commit(this);
			});			
		}
		
		@Override
		protected void updateFromProps(GotoActionBuilder props) {
			// Refills the chooser from the builder's current elevators.
			d_chooser.setObjs(props.getElevators());
		}
		
		@Override
		protected void updateToProps(GotoActionBuilder props) {
			props.setElevatorDest(d_chooser.getElevators());
		}
	}
}
