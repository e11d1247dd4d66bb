package merlin.gui.value;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

/** An editor panel: the subclass loads a value into its fields and saves one from them; edits call updateValue. */
public abstract class AValEditor<T> extends guiPanel implements IValEditor<T> {
	private static final long serialVersionUID = 1L;

	private final Class<T> d_type;
	private T d_value;
	private boolean d_loading = false;

	protected AValEditor(Class<T> type) {
		d_type = type;
	}

	protected abstract void loadValue(T value);

	protected abstract T saveValue();

	@Override
	public Class<T> getType() {
		return d_type;
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1d);
	}

	@Override
	public void setValue(T value) {
		d_value = value;
		if (value == null)
			return;
		d_loading = true;
		try {
			loadValue(value);
		} finally {
			d_loading = false;
		}
		setModified(false);
	}

	@Override
	public T getValue() {
		return saveValue();
	}

	/** A field changed: marks the editor modified and fires "value". */
	protected void updateValue() {
		if (d_loading)
			return;
		T old = d_value;
		d_value = saveValue();
		setModified(true);
		firePropertyChange("value", old, d_value);
	}

	/** A sub-editor (IValEditor, or component firing "value") whose changes are changes of this editor. */
	protected <E> E registerEd(E editor) {
		if (editor instanceof IValEditor)
			((IValEditor<?>) editor).addValueListener(e -> updateValue());
		else
			((java.awt.Component) editor).addPropertyChangeListener("value", e -> updateValue());
		return editor;
	}
}
