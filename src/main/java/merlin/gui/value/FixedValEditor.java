package merlin.gui.value;

import javax.swing.JComponent;
import javax.swing.JLabel;

import thunderheadeng.gui.GridBagHelper;

/** The "editor" of a value that has nothing to edit (e.g. a marker choice of a MultiValEditor). */
public class FixedValEditor<T> implements IValEditor<T> {
	private final Class<T> d_type;
	private final T d_value;
	private final JLabel d_comp = new JLabel();

	public FixedValEditor(Class<T> type, T value) {
		d_type = type;
		d_value = value;
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(d_comp, 1d);
	}

	@Override
	public JComponent getComponent() {
		return d_comp;
	}

	@Override
	public Class<T> getType() {
		return d_type;
	}

	@Override
	public void setValue(T value) {
	}

	@Override
	public T getValue() {
		return d_value;
	}
}
