package merlin.gui.value;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;

/** Shows a value as a button text; the button opens an editor panel in a dialog. */
public class PopupValEditor<T> implements IValEditor<T> {
	/** How the value is shown: a button with the formatted value. */
	public enum Mode { BUTTON }

	private final Class<T> d_type;
	private final String d_title;
	private final Supplier<? extends AValEditor<T>> d_editorFactory;
	private final Function<? super T, String> d_format;
	private final HTMLBtn d_button = new HTMLBtn("");
	private final PropertyChangeSupport d_pcs = new PropertyChangeSupport(this);
	private T d_value;

	public PopupValEditor(Mode mode, Class<T> type, String title, Supplier<? extends AValEditor<T>> editorFactory,
			Function<? super T, String> format) {
		d_type = type;
		d_title = title;
		d_editorFactory = editorFactory;
		d_format = format;
		d_button.addActionListener(e -> editValue());
	}

	/** Opens the editor; true if the user accepted (the value is then the edited one). */
	public boolean editValue() {
		AValEditor<T> ed = d_editorFactory.get();
		ed.setValue(d_value);
		int res = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(d_button), ed, d_title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		if (res != JOptionPane.OK_OPTION || !ed.validateData(true, true))
			return false;
		T old = d_value;
		setValue(ed.getValue());
		d_pcs.firePropertyChange("value", old, d_value);
		return true;
	}

	@Override
	public void addValueListener(PropertyChangeListener l) {
		d_pcs.addPropertyChangeListener(l);
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(d_button, 1d);
	}

	@Override
	public JComponent getComponent() {
		return d_button;
	}

	@Override
	public Class<T> getType() {
		return d_type;
	}

	@Override
	public void setValue(T value) {
		d_value = value;
		d_button.setText(value == null ? "" : d_format.apply(value));
	}

	@Override
	public T getValue() {
		return d_value;
	}
}
