/*
 * Builds the rotate editor from three sections: a base point, an axis vector and an angle. Each
 * section edits one property of the same RotateManip. Each section copies its widget value into
 * the manip in updateToProps and copies it back out in updateFromProps, so the manip is the state
 * all three share. The sections and the final completion panel appear in the order the constructor
 * adds them.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.manip.RotateManip;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;

public class RotatePanel extends ATransformPanel<RotateManip> {
	private static final long serialVersionUID = -7001468233547839179L;
	
	private final BasePanel d_locPanel = new BasePanel();
	private final AxisPnl d_axisPanel = new AxisPnl();
	private final AnglePanel d_anglePanel = new AnglePanel();
	
	/**
	 * Each section gets a separator above it. The completion panel is added last so it sits below
	 * the angle field.
	 */
	public RotatePanel(MerlinData md) {
		super(md, Integer.MAX_VALUE);
		
		addSeparator();
		addSection(d_locPanel);		
		addSeparator();
		addSection(d_axisPanel);		
		addSeparator();
		addSection(d_anglePanel);		
		addCompletionPanel();
	}
	
	@Override
	protected String getXformName() {
		return Intl.intl("Rotate");
	}

	/**
	 * Maps the three base coordinates to the manip's base point in both directions. This is the
	 * point the rotation is set about.
	 */
	private class BasePanel extends LocationPanel<RotateManip> {
		private static final long serialVersionUID = -2727682185410657540L;
		
		public BasePanel() {
			super(
				Intl.intl("Rotate Base X"),
				Intl.intl("Rotate Base Y"),
				Intl.intl("Rotate Base Z"),
				RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);
		}

		@Override
		protected void updateToProps(RotateManip props) {
			props.setBase(getValue());
		}

		@Override
		protected void updateFromProps(RotateManip props) {
			setValue(props.getBase());
		}
	}
	
	/**
	 * Maps the three axis components to the manip's axis. It writes through setRotateAxis and
	 * reads back through getAxis.
	 */
	private class AxisPnl extends VectorPanel<RotateManip> {
		private static final long serialVersionUID = -1221575794825770050L;

		public AxisPnl() {
			super(
				Intl.intl("Rotate Axis X"),
				Intl.intl("Rotate Axis Y"),
				Intl.intl("Rotate Axis Z"),
				RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);
		}

		@Override
		protected void updateToProps(RotateManip props) {
			props.setRotateAxis(getValue());
		}

		@Override
		protected void updateFromProps(RotateManip props) {
			setValue(props.getAxis());
		}
	}
	
	private class AnglePanel extends APropEditPanel<RotateManip> {
		private static final long serialVersionUID = -8536934343446714244L;
		/**
		 * updateToProps casts the field's value to UnitDouble, so the field must hold that type or
		 * the cast throws a ClassCastException.
		 */
		private final MerlinUDF d_angleFld = initValueField(new MerlinUDF(7));

		public AnglePanel() {
			super(RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);
			// The label goes in column 0 and the field in column 1 of row 0, both anchored west.
			GridBagUtil.add(this, new guiLabel(Intl.intl("Angle:")), 0, 0, 1, 1, 0, 0, 0, 6, 0, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_angleFld, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
		}

		@Override
		protected void updateToProps(RotateManip props) {
			props.setAngle((UnitDouble) d_angleFld.getValue());
		}

		@Override
		protected void updateFromProps(RotateManip props) {
			// The manip's current angle is pushed into the field, so the field shows the stored
			// value after each refresh.
			UnitDouble angle = props.getAngle();
			d_angleFld.setValue(angle);
		}
	}
}
