package merlin.gui.value;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;

/**
 * Edits a value that can take several forms (constant, distribution, custom function, ...): a combo box picks the form
 * (an entry) and the entry's editor edits the value.
 */
public class MultiValEditor<T> extends guiPanel implements IValEditor<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * A form of the value: its name and tool tip, its editor, which values it shows (filter, tested on values of the
	 * editor's type), what to do when the user picks it (init: false cancels the pick) and how to turn the previous value
	 * into a value of this form (converter).
	 */
	public static class Entry<T, E extends T> {
		public final String key, tooltip;
		public final IValEditor<E> editor;
		public final Predicate<? super E> filter;
		public final BooleanSupplier init;
		public final Function<? super T, ? extends E> converter;

		public Entry(String key, String tooltip, IValEditor<E> editor, Predicate<? super E> filter, BooleanSupplier init,
				Function<? super T, ? extends E> converter) {
			this.key = key;
			this.tooltip = tooltip;
			this.editor = editor;
			this.filter = filter;
			this.init = init;
			this.converter = converter;
		}

		@SuppressWarnings("unchecked")
		boolean accepts(Object value) {
			return editor.getType().isInstance(value) && filter.test((E) value);
		}

		@Override
		public String toString() {
			return key;
		}
	}

	private final Class<T> d_type;
	private final List<Entry<T, ? extends T>> d_entries;
	private final boolean d_nullable;
	private final guiComboBox<Entry<T, ? extends T>> d_combo;
	private final JPanel d_cards = new JPanel(new CardLayout());
	private Entry<T, ? extends T> d_current;
	private boolean d_loading = false;

	/** nullable: null is a valid value (no form chosen). */
	@SuppressWarnings("unchecked")
	public MultiValEditor(Class<T> type, List<Entry<T, ? extends T>> entries, boolean nullable) {
		d_type = type;
		d_entries = new ArrayList<>(entries);
		d_nullable = nullable;
		d_combo = new guiComboBox<>(d_entries.toArray(new Entry[0]));
		d_combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				super.getListCellRendererComponent(list, value, index, sel, focus);
				if (value instanceof Entry)
					setToolTipText(((Entry<?, ?>) value).tooltip);
				return this;
			}
		});
		for (int i = 0; i < d_entries.size(); i++) {
			Entry<T, ? extends T> e = d_entries.get(i);
			d_cards.add(e.editor.getComponent(), Integer.toString(i));
			e.editor.addValueListener(ev -> {
				if (!d_loading && e == d_current)
					firePropertyChange("value", null, getValue());
			});
		}
		d_combo.addActionListener(ev -> picked());
		GridBagHelper gb = new GridBagHelper(this, false);
		gb.add(d_combo);
		gb.add(d_cards, 1d);
		if (!d_entries.isEmpty())
			show(d_entries.get(0));
	}

	@SuppressWarnings("unchecked")
	private void picked() {
		if (d_loading)
			return;
		Entry<T, ? extends T> e = (Entry<T, ? extends T>) d_combo.getSelectedItem();
		if (e == null || e == d_current)
			return;
		T old = getValue();
		if (!e.init.getAsBoolean()) {
			d_loading = true;
			d_combo.setSelectedItem(d_current);
			d_loading = false;
			return;
		}
		load(e, e.converter.apply(old));
		firePropertyChange("value", old, getValue());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void load(Entry<T, ? extends T> e, Object value) {
		d_loading = true;
		try {
			if (value != null)
				((IValEditor) e.editor).setValue(value);
			d_combo.setSelectedItem(e);
		} finally {
			d_loading = false;
		}
		show(e);
	}

	private void show(Entry<T, ? extends T> e) {
		d_current = e;
		((CardLayout) d_cards.getLayout()).show(d_cards, Integer.toString(d_entries.indexOf(e)));
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1d);
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	/** The combo box choosing the form. */
	public guiComboBox<Entry<T, ? extends T>> getComboBox() {
		return d_combo;
	}

	/** Adds the combo box and the form's editor as two cells of the row (the editor stretched or not). */
	public void addTwoComps(GridBagHelper gb, boolean stretch) {
		gb.add(d_combo);
		if (stretch)
			gb.add(d_cards, 1d);
		else
			gb.add(d_cards);
	}

	@Override
	public Class<T> getType() {
		return d_type;
	}

	/** Shows the value with the first entry that accepts it. */
	@Override
	public void setValue(T value) {
		if (value == null && d_nullable) {
			d_loading = true;
			d_combo.setSelectedIndex(-1);
			d_loading = false;
			d_current = null;
			return;
		}
		for (Entry<T, ? extends T> e : d_entries)
			if (value != null && e.accepts(value)) {
				load(e, value);
				return;
			}
		// no form shows it: convert it to the current (or first) form
		Entry<T, ? extends T> e = d_current != null ? d_current : d_entries.get(0);
		load(e, e.converter.apply(value));
	}

	@Override
	public T getValue() {
		return d_current == null ? null : d_current.editor.getValue();
	}
}
