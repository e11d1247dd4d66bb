package merlin.gui.stat;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * A button showing a distributed value; clicking it edits the value in a dialog. Its action listeners and "value"
 * listeners hear about accepted edits only.
 */
public class CompactCurvePnl extends HTMLBtn {
	private static final long serialVersionUID = 1L;

	private final String d_title;
	private final int d_unitType;
	private final UnitDoubleVR d_range;
	private IDistributedVal<UnitDouble> d_value;

	public CompactCurvePnl(String title, int unitType) {
		this(title, unitType, UnitDoubleVR.unbounded());
	}

	public CompactCurvePnl(String title, int unitType, UnitDoubleVR range) {
		super("");
		d_title = title;
		d_unitType = unitType;
		d_range = range;
	}

	public void addValueListener(PropertyChangeListener l) {
		addPropertyChangeListener("value", l);
	}

	public IDistributedVal<UnitDouble> getValue() {
		return d_value;
	}

	public void setValue(IDistributedVal<UnitDouble> value) {
		d_value = value;
		setText(guiCurveUtil.format(value));
	}

	/** A click: the listeners are told only if the user accepts the edit. */
	@Override
	protected void fireActionPerformed(ActionEvent e) {
		VerboseCurveEditor ed = new VerboseCurveEditor(d_unitType, false, d_range);
		if (d_value instanceof ICurve)
			ed.setValue((ICurve) d_value);
		if (JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), ed.getComponent(), d_title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		IDistributedVal<UnitDouble> old = d_value;
		setValue(ed.getValue());
		super.fireActionPerformed(e);
		firePropertyChange("value", old, d_value);
	}
}
