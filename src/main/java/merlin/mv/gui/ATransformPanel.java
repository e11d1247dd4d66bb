package merlin.mv.gui;

import javax.swing.JButton;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.manip.ATransformManip;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.util.IntVR;

/** Panel of the move and rotate tools: the subclass adds the transform's fields, this adds copies and apply/cancel. */
public abstract class ATransformPanel<M extends ATransformManip> extends APropEditPanel<M> {
	private static final long serialVersionUID = 1L;

	protected final MerlinData d_data;
	private final int d_maxCopies;

	/** maxCopies: the most copies the user may ask for (0: no copy option). */
	public ATransformPanel(MerlinData md, int maxCopies) {
		super(ATransformManip.TRANSFORM_CHANGED, ATransformManip.OBJS_TRANSFORMED, ATransformManip.CANCELLED);
		d_data = md;
		d_maxCopies = maxCopies;
	}

	/** The transform's name for the buttons ("Move", "Rotate"). */
	protected abstract String getXformName();

	/** Adds the copy option and the apply and cancel buttons at the end. */
	protected void addCompletionPanel() {
		addSeparator();
		addSection(new CompletionPanel<M>(getXformName(), d_maxCopies));
	}

	private static class CompletionPanel<M extends ATransformManip> extends APropEditPanel<M> {
		private static final long serialVersionUID = 1L;
		private final guiCheckBox d_copyChk = new guiCheckBox(Intl.intl("Make Copies"));
		private final guiIntField d_copies;
		private final JButton d_applyBtn;
		private final int d_maxCopies;

		CompletionPanel(String xformName, int maxCopies) {
			super(ATransformManip.TRANSFORM_CHANGED, ATransformManip.OBJS_TRANSFORMED, ATransformManip.CANCELLED);
			d_copies = initValueField(new guiIntField(1, IntVR.above(1, true)));
			d_copies.setColumns(5);
			d_maxCopies = maxCopies;
			addDefaultListener(d_copyChk);
			d_copyChk.addActionListener(e -> d_copies.setEnabled(d_copyChk.isSelected()));
			d_copies.setEnabled(false);
			d_applyBtn = initButton(new JButton(xformName), (c, hard) -> {
				if (validateData(true, true) && props().canTransform())
					props().transform(c);
			});
			JButton cancelBtn = new JButton(Intl.intl("Cancel"));
			cancelBtn.addActionListener(e -> props().cancel());
			GridBagHelper gb = new GridBagHelper(this, false);
			if (maxCopies > 0)
				gb.addRow(d_copyChk, d_copies);
			gb.addRow(d_applyBtn, cancelBtn);
		}

		@Override
		protected void updateToProps(M props) {
			props.setCopies(d_copyChk.isSelected() ? Math.min((Integer) d_copies.getValue(), d_maxCopies) : 0);
		}

		@Override
		protected void updateFromProps(M props) {
			d_applyBtn.setEnabled(props.canTransform());
		}
	}
}
