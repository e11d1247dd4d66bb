/*
 * Builds a dialog that lists the model's vehicle shapes beside a property form. Selecting a shape
 * copies its values into the form, Apply writes the form back into that shape, and New adds a
 * numbered shape. Each write holds the model's write lock inside its own Undo entry, so each Apply
 * or New is one undoable step. The dialog is built and shown through md.ui.
 */
package merlin.actions;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

/** Editors of model object properties opened from other editors. */
public class EditProps {
	/**
	 * Edits the model's vehicle shapes (name, height, animation, lateral movement) in a dialog, the selected one first
	 * shown; new shapes can be added. Each change is undoable.
	 */
	public static void editVehicleShapes(MerlinApp app, MerlinData md, Optional<?> selected) {
		md.ui(() -> {
			showVehicleShapes(app, md, selected);
			return null;
		});
	}

	private static void showVehicleShapes(MerlinApp app, MerlinData md, Optional<?> selected) {
		// The list model is filled once from this flattened list, so a shape made by New must also
		// be appended to the model by hand.
		List<VehicleShape> shapes = md.vehicleShapes.flatten(VehicleShape.class);
		DefaultListModel<VehicleShape> model = new DefaultListModel<>();
		shapes.forEach(model::addElement);
		JList<VehicleShape> list = new JList<>(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		guiTextField name = new guiTextField();
		MerlinUDF height = new MerlinUDF(0);
		guiComboBox<VehicleShape.AnimType> anim = new guiComboBox<>(VehicleShape.AnimType.values());
		guiCheckBox lateral = new guiCheckBox(Intl.intl("Allow Lateral Movement"));
		JButton applyBtn = new JButton(Intl.intl("Apply")), newBtn = new JButton(Intl.intl("New"));
		guiPanel props = new guiPanel();
		GridBagHelper gb = new GridBagHelper(props);
		gb.addRow(Intl.intl("Name:"), name, 1.0);
		gb.addRow(Intl.intl("Height:"), height, 1.0);
		gb.addRow(Intl.intl("Animation:"), anim, 1.0);
		gb.addRow(lateral, 0);
		gb.addRow(newBtn, applyBtn);
		// The selection is null when cleared; the form then keeps the last values shown.
		list.addListSelectionListener(e -> {
			VehicleShape s = list.getSelectedValue();
			if (s == null)
				return;
			name.setText(s.getName());
			height.setValue(s.getProperty(VehicleShape.PROP_HEIGHT));
			anim.setSelectedItem(s.getProperty(VehicleShape.PROP_ANIM_TYPE));
			lateral.setSelected(s.getProperty(VehicleShape.PROP_ALLOW_LATERAL));
		});
		applyBtn.addActionListener(e -> {
			VehicleShape s = list.getSelectedValue();
			if (s == null)
				return;
			// A height of zero or less in the length unit is ignored without a message, and no
			// undo entry is made.
			UnitDouble h = (UnitDouble) height.getValue();
			if (h.getValue(Geometry.LENGTH_UNIT) <= 0)
				return;
			md.beginWrite();
			Undo.begin(Intl.intl("Edit Vehicle Shape"));
			try {
				// The restore entry is taken before any setter, so one undo brings back all four
				// values at once.
				Undo.insertUndoEntry_restore(md, s);
				// A blank name keeps the old name, while the other values are still applied.
				if (!name.getText().trim().isEmpty())
					s.setName(name.getText().trim());
				s.setProperty(VehicleShape.PROP_HEIGHT, h);
				s.setProperty(VehicleShape.PROP_ANIM_TYPE, anim.getSelectedItem());
				s.setProperty(VehicleShape.PROP_ALLOW_LATERAL, lateral.isSelected());
			} finally {
				Undo.end(md);
				md.endWrite();
			}
			// The list shows each shape by its name, which may just have changed.
			list.repaint();
		});
		newBtn.addActionListener(e -> {
			// The number comes from the list size: with three shapes listed, the new one is
			// "Vehicle 04".
			VehicleShape s = new VehicleShape(String.format("%s %02d", Intl.intl("Vehicle"), model.size() + 1));
			md.beginWrite();
			Undo.begin(Intl.intl("Add Vehicle Shape"));
			try {
				AddObject.add(md, md.vehicleShapes, Collections.singleton(s));
			} finally {
				Undo.end(md);
				md.endWrite();
			}
			// Selecting the new shape runs the selection listener, which loads its values into the
			// form.
			model.addElement(s);
			list.setSelectedValue(s, true);
		});
		selected.ifPresent(s -> list.setSelectedValue(s, true)); // a VehicleShape, or another combo value (not in the list)
		// Falls back to the first shape when nothing was selected or the value given is not a
		// listed shape.
		if (list.getSelectedIndex() < 0 && !model.isEmpty())
			list.setSelectedIndex(0);
		JPanel pnl = new JPanel(new BorderLayout(8, 8));
		pnl.add(new JScrollPane(list), BorderLayout.WEST);
		pnl.add(props, BorderLayout.CENTER);
		JOptionPane.showMessageDialog(app.getActiveFrame(), pnl, Intl.intl("Vehicle Shapes"), JOptionPane.PLAIN_MESSAGE);
	}
}
