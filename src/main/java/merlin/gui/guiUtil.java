package merlin.gui;

import java.awt.Component;
import java.io.File;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

/** Dialog helpers of the editor. */
public class guiUtil {
	/** Asks for a file to write (confirming overwrites); the directory is remembered under dirPref. Null if cancelled. */
	public static File getSaveFile(MerlinApp app, MerlinData md, TypedProp<String> dirPref, String defName, String ext, String desc) {
		JFileChooser fc = chooser(dirPref, ext, desc);
		if (defName != null)
			fc.setSelectedFile(new File(fc.getCurrentDirectory(), defName));
		while (fc.showSaveDialog(app.getActiveFrame()) == JFileChooser.APPROVE_OPTION) {
			File f = fc.getSelectedFile();
			if (!f.getName().toLowerCase().endsWith("." + ext))
				f = new File(f.getParentFile(), f.getName() + "." + ext);
			if (f.exists() && JOptionPane.showConfirmDialog(app.getActiveFrame(),
					String.format(Intl.intl("%s already exists.\nDo you want to replace it?"), f.getName()), Intl.intl("Confirm Save"),
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				continue;
			MerlinPrefs.set(dirPref, f.getParent());
			return f;
		}
		return null;
	}

	/** Asks for an existing file to read; null if cancelled. */
	public static File getOpenFile(MerlinApp app, MerlinData md, TypedProp<String> dirPref, String ext, String desc) {
		JFileChooser fc = chooser(dirPref, ext, desc);
		if (fc.showOpenDialog(app.getActiveFrame()) != JFileChooser.APPROVE_OPTION)
			return null;
		File f = fc.getSelectedFile();
		MerlinPrefs.set(dirPref, f.getParent());
		return f;
	}

	private static JFileChooser chooser(TypedProp<String> dirPref, String ext, String desc) {
		String dir = MerlinPrefs.get(dirPref);
		JFileChooser fc = new JFileChooser(dir);
		fc.setFileFilter(new FileNameExtensionFilter(desc + " (*." + ext + ")", ext));
		return fc;
	}

	public static void showError(Component parent, String title, String msg, Throwable e) {
		JOptionPane.showMessageDialog(parent, formatError(msg, e), title, JOptionPane.ERROR_MESSAGE);
	}

	/** The message followed by the cause of the exception. */
	public static String formatError(String msg, Throwable e) {
		if (e == null)
			return msg;
		String cause = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getClass().getSimpleName();
		return msg + "\n" + cause;
	}

	public static String encodeToHtmlLabel(String text) {
		return "<html>" + escape(text) + "</html>";
	}

	/** A label and its tool tip (for newCombo formats). */
	public static Pair<String, String> encodeToHtmlLabel(String title, String desc) {
		return new Pair<>(encodeToHtmlLabel(title), desc == null ? null : encodeToHtmlLabel(desc));
	}

	/** A short label with the long description as tool tip (for newCombo formats). */
	public static Pair<String, String> encodeToHtmlLabels(String shortDesc, String longDesc) {
		return encodeToHtmlLabel(shortDesc, longDesc);
	}

	/** The value in the editor's unit of the unit type (see UnitSystem), e.g. "1.2 m/s". */
	public static String format(thunderheadeng.units.UnitDouble value, int unitType) {
		org.jscience.physics.units.Unit u = MerlinApp.getApp().getUnitSystem().getUnit(unitType);
		String num = String.format("%.3g", value.getValue(u));
		if (num.contains(".") && !num.contains("e"))
			num = num.replaceAll("0+$", "").replaceAll("\\.$", "");
		String us = String.valueOf(u);
		return us.isEmpty() || us.equals("1") ? num : num + " " + us;
	}

	/** Puts the buttons in one group (only one selected). */
	public static javax.swing.ButtonGroup group(javax.swing.AbstractButton... buttons) {
		javax.swing.ButtonGroup g = new javax.swing.ButtonGroup();
		for (javax.swing.AbstractButton b : buttons)
			g.add(b);
		return g;
	}

	/** Listens to the selection changes of every button of the group. */
	public static void addItemListener(javax.swing.ButtonGroup group, java.awt.event.ItemListener l) {
		for (java.util.Enumeration<javax.swing.AbstractButton> e = group.getElements(); e.hasMoreElements();)
			e.nextElement().addItemListener(l);
	}

	/** The components are enabled only while the button is selected. */
	public static void link(javax.swing.AbstractButton button, Component[] comps) {
		thunderheadeng.gui.LinkStatus.link(button, comps);
	}

	/** A file chooser in the remembered directory of dirPref, with the filters (the first selected). */
	public static thunderheadeng.gui.guiFileChooser getChooser(TypedProp<String> dirPref, java.util.Optional<File> selected,
			javax.swing.filechooser.FileFilter[] filters) {
		thunderheadeng.gui.guiFileChooser fc = new thunderheadeng.gui.guiFileChooser(MerlinPrefs.get(dirPref));
		for (javax.swing.filechooser.FileFilter f : filters)
			fc.addChoosableFileFilter(f);
		if (filters.length > 0)
			fc.setFileFilter(filters[0]);
		selected.ifPresent(fc::setSelectedFile);
		return fc;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}

	/** A label with a tool tip. */
	public static guiLabel lbl(String text, String toolTip) {
		guiLabel l = new guiLabel(text);
		l.setToolTipText(toolTip);
		return l;
	}

	/** A combo box of the values shown through format, which gives the text or a Pair of text and tool tip. */
	@SafeVarargs
	public static <T> guiComboBox<T> newCombo(Function<? super T, ?> format, T... values) {
		guiComboBox<T> cb = new guiComboBox<>(values);
		cb.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value == null)
					return l;
				Object f = format.apply((T) value);
				if (f instanceof Pair) {
					l.setText(String.valueOf(((Pair<?, ?>) f).v1));
					l.setToolTipText((String) ((Pair<?, ?>) f).v2);
				} else {
					l.setText(String.valueOf(f));
				}
				return l;
			}
		});
		return cb;
	}

	/** A combo box of values given with their labels: value1, label1, value2, label2, ... */
	@SuppressWarnings("unchecked")
	public static <T> guiComboBox<T> newCombo(Object... valueLabelPairs) {
		Object[] values = new Object[valueLabelPairs.length / 2];
		java.util.Map<Object, Object> labels = new java.util.HashMap<>();
		for (int i = 0; i < values.length; i++) {
			values[i] = valueLabelPairs[2 * i];
			labels.put(values[i], valueLabelPairs[2 * i + 1]);
		}
		return (guiComboBox<T>) newCombo(labels::get, values);
	}

	/** Shows a model object in a list or tree cell: its tree name, grayed if hidden; false if value is no model object. */
	public static boolean decorateCellRenderer(MerlinData md, Object value, JLabel label, boolean isSelected, boolean hasFocus) {
		if (!(value instanceof merlin.data.IMerlinObj))
			return false;
		label.setText(merlin.treeview.Util.getEP(value).getName(md, value));
		if (!isSelected && value instanceof merlin.data.ICompElement && !((merlin.data.ICompElement) value).isVisible())
			label.setForeground(java.awt.Color.GRAY);
		return true;
	}
}
