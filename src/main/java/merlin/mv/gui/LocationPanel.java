/*
 * Three length fields hold a point's coordinates. getValue validates the fields and then builds a
 * UnitPoint3D in Geometry.LENGTH_UNIT. setValue loads the coordinates of a given point into the
 * fields. The constructors differ only in labels and layout.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Edits a point of the props as three length fields (stacked, or in one row). */
public class LocationPanel<T extends MerlinProps> extends APropEditPanel<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Each field starts at 0, so getValue before any setValue gives the origin.
	 */
	private final MerlinUDF d_x = initValueField(new MerlinUDF(0));
	private final MerlinUDF d_y = initValueField(new MerlinUDF(0));
	private final MerlinUDF d_z = initValueField(new MerlinUDF(0));

	/** rows 1: the three fields in one row; otherwise one row each. */
	public LocationPanel(int rows, Object... interestingChanges) {
		// Uses the localized X, Y and Z labels; any rows value other than 1 gives the stacked
		// layout.
		this(rows, Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), interestingChanges);
	}

	public LocationPanel(String xLbl, String yLbl, String zLbl, Object... interestingChanges) {
		// Panels with custom labels are always stacked, one field per row.
		this(3, xLbl, yLbl, zLbl, interestingChanges);
	}

	private LocationPanel(int rows, String xLbl, String yLbl, String zLbl, Object... interestingChanges) {
		super(interestingChanges);
		for (MerlinUDF f : new MerlinUDF[] { d_x, d_y, d_z })
			f.setColumns(7);
		GridBagHelper gb = new GridBagHelper(this, false);
		if (rows == 1) {
			// One row of label and field pairs: "X:", x field, "Y:", y field, "Z:", z field.
			gb.addRow(xLbl + ":", d_x, yLbl + ":", d_y, zLbl + ":", d_z);
		} else {
			gb.addRow(xLbl + ":", d_x);
			gb.addRow(yLbl + ":", d_y);
			gb.addRow(zLbl + ":", d_z);
		}
	}

	public UnitPoint3D getValue() {
		validateData(false, false);
		// Each field's value is read in Geometry.LENGTH_UNIT, so the point comes out in that unit
		// whatever unit was typed.
		return new UnitPoint3D(((UnitDouble) d_x.getValue()).getValue(Geometry.LENGTH_UNIT),
				((UnitDouble) d_y.getValue()).getValue(Geometry.LENGTH_UNIT),
				((UnitDouble) d_z.getValue()).getValue(Geometry.LENGTH_UNIT), Geometry.LENGTH_UNIT);
	}

	public void setValue(UnitPoint3D p) {
		// A null point leaves the fields showing their previous values.
		if (p == null)
			return;
		d_x.setValue(p.xu());
		d_y.setValue(p.yu());
		d_z.setValue(p.zu());
	}
}
