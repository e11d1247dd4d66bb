/*
 * Builds the move editor with one section holding the X, Y and Z move amounts. That section copies
 * them to and from a TranslateManip's move vector.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.TranslateManip;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitPoint3D;

public class TranslatePanel extends ATransformPanel<TranslateManip> {
	private static final long serialVersionUID = 5852514131150857287L;
	
	private final MoveVecPanel d_moveVecPanel = new MoveVecPanel();
	
	public TranslatePanel(MerlinData md) {
		super(md, Integer.MAX_VALUE);
		
		addSeparator();
		addSection(d_moveVecPanel);	
		addCompletionPanel();
	}
	
	@Override
	protected String getXformName() {
		return Intl.intl("Move");
	}

	private static class MoveVecPanel extends LocationPanel<TranslateManip> {
		private static final long serialVersionUID = -5114545946641091222L;
		
		public MoveVecPanel() {
			super(
				Intl.intl("Move X"), 
				Intl.intl("Move Y"), 
				Intl.intl("Move Z"), 
				TranslateManip.TRANSFORM_CHANGED, TranslateManip.CANCELLED, TranslateManip.OBJS_TRANSFORMED);
		}
		
		/**
		 * A manip with no move vector yet is shown as 0, 0, 0 in meters. For example, a fresh
		 * TranslateManip whose getMoveVec returns null still fills all three fields.
		 */
		@Override
		protected void updateFromProps(TranslateManip props) {
			UnitPoint3D moveVec = props.getMoveVec();
			if (moveVec != null)
				setValue(moveVec);
			else
				setValue(new UnitPoint3D(0.0, 0.0, 0.0, SI.METER));
		}
		
		@Override
		protected void updateToProps(TranslateManip props) {
			// The three field values go back as a single UnitPoint3D.
			props.setMoveVec(getValue());
		}
	}
}
