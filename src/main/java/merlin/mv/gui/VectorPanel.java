/*
 * Edit panel that shows the x, y and z parts of a vector as three labelled number fields, with the
 * labels in column 0 and the fields in column 1. setValue fills the fields, and getValue reads
 * them back as a Vector3d once they pass validation.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;

public class VectorPanel<T extends MerlinProps> extends APropEditPanel<T> {
	private static final long serialVersionUID = -317060872902275561L;

	private final guiDoubleField d_x = initValueField(new guiDoubleField());
	private final guiDoubleField d_y = initValueField(new guiDoubleField());
	private final guiDoubleField d_z = initValueField(new guiDoubleField());

	public VectorPanel(Object ... interestingChanges) {
		// The default labels are the localized strings for X, Y and Z.
		this(Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), interestingChanges);
	}
	
	public VectorPanel(String xLbl, String yLbl, String zLbl, Object ... interestingChanges) {
		super(interestingChanges);
		
		final int vspace = 6;
		GridBagUtil.add(this, new guiLabel(xLbl + ":"), 0, 0, 1, 1, 0, 0, vspace, 6, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_x, 1, 0, 1, 1, 0, 0, vspace, 0, 0, 0, 0, GridBagConstraints.WEST);

		GridBagUtil.add(this, new guiLabel(yLbl + ":"), 0, 1, 1, 1, 0, 0, vspace, 6, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_y, 1, 1, 1, 1, 0, 0, vspace, 0, 0, 0, 0, GridBagConstraints.WEST);
		
		// The last row passes 0 where the upper rows pass vspace.
		GridBagUtil.add(this, new guiLabel(zLbl + ":"), 0, 2, 1, 1, 0, 0, 0, 6, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_z, 1, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
	}
	
	public Vector3d getValue() {
		// Returns null when validation fails, so callers must check for null before using the
		// result.
		if (!validateData(false, false))
			return null;
		
		final double x = (Double) d_x.getValue();
		final double y = (Double) d_y.getValue();
		final double z = (Double) d_z.getValue();
		return new Vector3d(x, y, z);
	}
	
	public void setValue(Vector3d val) {
		// A null vector is shown as the unit vector along z, (0, 0, 1), rather than as empty
		// fields.
		if (val == null)
			val = new Vector3d(0, 0, 1);
		d_x.setValue(val.x);
		d_y.setValue(val.y);
		d_z.setValue(val.z);
	}
}
