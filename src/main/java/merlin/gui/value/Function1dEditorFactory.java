/*
 * Builds the forms a one-dimensional function property offers in a MultiValEditor: a constant,
 * then a piecewise linear function, each added only when its bit is set in options. When the user
 * switches form, the entry's converter turns the previous value into the new form. A constant
 * becomes a flat two-point line, and a piecewise function becomes a constant holding its first
 * point's y. The piecewise form edits its points only through a modal table dialog.
 */
package merlin.gui.value;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.MerlinUDF;
import merlin.gui.value.MultiValEditor.Entry;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.units.UnitDouble;

/** Editors of IFunction1d properties: a constant, or a piecewise linear function given by points (options bits 1, 2; 4 offers the predefined functions). */
public class Function1dEditorFactory {
	/**
	 * These are bit flags. For example, options 3 offers both forms, and 7 also shows the
	 * predefined list inside the piecewise dialog; PREDEFINED alone adds no entry.
	 */
	public static final int CONSTANT = 1, PIECEWISE = 2, PREDEFINED = 4;

	public static IValEditor<IFunction1d> nonNullable(Function1dProp prop, boolean nullable, Supplier<IFunction1d> defFunc, int options) {
		return new MultiValEditor<>(IFunction1d.class, getEntries(prop, nullable, defFunc, options), nullable);
	}

	/** defFunc gives the function a new piecewise function starts from (null: from the previous value). */
	public static List<Entry<IFunction1d, ? extends IFunction1d>> getEntries(Function1dProp prop, boolean nullable,
			Supplier<IFunction1d> defFunc, int options) {
		List<Entry<IFunction1d, ? extends IFunction1d>> out = new ArrayList<>();
		// Units are resolved once from the application's unit system and captured by the
		// converters, so a later conversion uses the units in force when the entries were built.
		Unit xu = unit(prop.xVar.unitType), yu = unit(prop.yVar.unitType);
		if ((options & CONSTANT) != 0)
			out.add(new Entry<IFunction1d, ConstFunction1d>(Intl.intl("Constant"), Intl.intl("The same value everywhere."),
					new ConstEditor(prop), f -> true, () -> true, f -> toConst(f, yu)));
		if ((options & PIECEWISE) != 0)
			out.add(new Entry<IFunction1d, PiecewiseFunction1d>(Intl.intl("Custom"),
					String.format(Intl.intl("%s as a piecewise linear function of %s."), prop.yVar.name, prop.xVar.name),
					new PiecewiseEditor(prop, (options & PREDEFINED) != 0), f -> true, () -> true, f -> {
						// defFunc is called on every switch to this form, before f is checked.
						IFunction1d d = defFunc.get();
						if (f instanceof PiecewiseFunction1d)
							return (PiecewiseFunction1d) f;
						if (d instanceof PiecewiseFunction1d)
							return (PiecewiseFunction1d) d;
						// With no previous value the default function supplies the constant,
						// through toConst.
						UnitDouble y = toConst(f != null ? f : d, yu).val;
						// The flat line starts at the x variable's lower bound if one is set, else
						// at 0. With lower bound 2 and constant 5 it runs through (2, 5) and (3,
						// 5).
						double x0 = prop.bounds != null && prop.bounds[0] != null ? prop.bounds[0].getValue(xu) : 0;
						return PiecewiseFunction1d.newFunction(xu, yu, x0, y.getValue(yu), x0 + 1, y.getValue(yu));
					}));
		return out;
	}

	static Unit unit(int unitType) {
		return MerlinApp.getApp().getUnitSystem().getUnit(unitType);
	}

	/**
	 * A piecewise function with no points, a null, or any other type gives 0 in yu.
	 */
	private static ConstFunction1d toConst(IFunction1d f, Unit yu) {
		if (f instanceof ConstFunction1d)
			return (ConstFunction1d) f;
		if (f instanceof PiecewiseFunction1d && ((PiecewiseFunction1d) f).entries.length > 0)
			return new ConstFunction1d(((PiecewiseFunction1d) f).entries[0].y);
		return new ConstFunction1d(new UnitDouble(0, yu));
	}

	private static class ConstEditor extends AValEditor<ConstFunction1d> {
		private static final long serialVersionUID = 1L;
		private final MerlinUDF d_fld;

		ConstEditor(Function1dProp prop) {
			super(ConstFunction1d.class);
			d_fld = new MerlinUDF(prop.yVar.unitType, prop.yVar.range);
			d_fld.addActionListener(e -> updateValue());
			GridBagHelper gb = new GridBagHelper(this, false);
			gb.add(d_fld, 1d);
		}

		@Override
		protected void loadValue(ConstFunction1d value) {
			d_fld.setValue(value.val);
		}

		@Override
		protected ConstFunction1d saveValue() {
			return new ConstFunction1d((UnitDouble) d_fld.getValue());
		}
	}

	/** Shows the number of points; "Edit..." opens a table of the points (and the predefined functions). */
	private static class PiecewiseEditor extends AValEditor<PiecewiseFunction1d> {
		private static final long serialVersionUID = 1L;
		private final Function1dProp d_prop;
		private final boolean d_predef;
		private final JButton d_editBtn = new JButton(Intl.intl("Edit..."));
		/**
		 * Holds the function last loaded or confirmed and is what saveValue returns. It stays
		 * unchanged when the dialog is cancelled or yields no valid row.
		 */
		private PiecewiseFunction1d d_func;

		PiecewiseEditor(Function1dProp prop, boolean predef) {
			super(PiecewiseFunction1d.class);
			d_prop = prop;
			d_predef = predef;
			d_editBtn.addActionListener(e -> edit());
			GridBagHelper gb = new GridBagHelper(this, false);
			gb.add(d_editBtn, 1d);
		}

		/**
		 * The table is filled from d_func in the current display units. Nothing changes the editor
		 * until the user presses OK.
		 */
		private void edit() {
			Unit xu = unit(d_prop.xVar.unitType), yu = unit(d_prop.yVar.unitType);
			DefaultTableModel model = new DefaultTableModel(new Object[] { d_prop.xVar.name + " (" + xu + ")", d_prop.yVar.name + " (" + yu + ")" }, 0);
			fill(model, d_func, xu, yu);
			JTable table = new JTable(model);
			JButton addBtn = new JButton(Intl.intl("Add Point")), delBtn = new JButton(Intl.intl("Remove Point"));
			addBtn.addActionListener(e -> model.addRow(new Object[] { 0.0, 0.0 }));
			delBtn.addActionListener(e -> {
				int r = table.getSelectedRow();
				if (r >= 0)
					model.removeRow(r);
			});
			thunderheadeng.gui.guiPanel pnl = new thunderheadeng.gui.guiPanel();
			GridBagHelper gb = new GridBagHelper(pnl);
			gb.addFilledRow(new JScrollPane(table));
			if (d_predef && d_prop.predef.length > 0) {
				JComboBox<String> predef = new JComboBox<>();
				for (Function1dProp.PredefFunction p : d_prop.predef)
					predef.addItem(p.name);
				JButton loadBtn = new JButton(Intl.intl("Load"));
				loadBtn.addActionListener(e -> {
					// Loading replaces every row, but only when the factory returns a piecewise
					// function; any other result leaves the table as it is.
					IFunction1d f = d_prop.predef[predef.getSelectedIndex()].create.apply(pnl);
					if (f instanceof PiecewiseFunction1d) {
						model.setRowCount(0);
						fill(model, (PiecewiseFunction1d) f, xu, yu);
					}
				});
				gb.addRow(predef, loadBtn);
			}
			gb.addRow(addBtn, delBtn);
			if (JOptionPane.showConfirmDialog(this, pnl, d_prop.desc, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
				return;
			// Without this, a cell still being edited would keep its typed text out of the model,
			// and that text would be lost.
			if (table.isEditing())
				table.getCellEditor().stopCellEditing();
			List<PiecewiseFunction1d.Entry> entries = new ArrayList<>();
			// Cells go through String.valueOf, so both the doubles put in by fill and text typed
			// by the user parse. A row with an unparsable cell is dropped, and the other rows
			// still count.
			for (int r = 0; r < model.getRowCount(); r++) {
				try {
					double x = Double.parseDouble(String.valueOf(model.getValueAt(r, 0)));
					double y = Double.parseDouble(String.valueOf(model.getValueAt(r, 1)));
					entries.add(new PiecewiseFunction1d.Entry(new UnitDouble(x, xu), new UnitDouble(y, yu)));
				} catch (NumberFormatException ex) {
					// skip rows that are not numbers
				}
			}
			// With no usable row the previous function is kept rather than replaced by an empty
			// one.
			if (entries.isEmpty())
				return;
			// Points are sorted by x in xu, so rows entered with x 5, 1, 3 become points at 1, 3,
			// 5. Equal x values keep their table order because List.sort is stable.
			entries.sort((a, b) -> Double.compare(a.x.getValue(xu), b.x.getValue(xu)));
			d_func = new PiecewiseFunction1d(entries.toArray(new PiecewiseFunction1d.Entry[0]));
			updateText();
			updateValue();
		}

		private static void fill(DefaultTableModel model, PiecewiseFunction1d f, Unit xu, Unit yu) {
			if (f != null)
				for (PiecewiseFunction1d.Entry e : f.entries)
					model.addRow(new Object[] { e.x.getValue(xu), e.y.getValue(yu) });
		}

		private void updateText() {
			d_editBtn.setText(String.format(Intl.intl("%d points..."), d_func == null ? 0 : d_func.entries.length));
		}

		@Override
		protected void loadValue(PiecewiseFunction1d value) {
			d_func = value;
			updateText();
		}

		@Override
		protected PiecewiseFunction1d saveValue() {
			return d_func;
		}
	}
}
