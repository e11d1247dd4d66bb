package merlin.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;

/** An editor of a value of type T; a change by the user fires the property "value" on its component. */
public interface IValEditor<T> {
	/** Adds the editor's component(s) to the current row of the layout. */
	void add(GridBagHelper gb);

	JComponent getComponent();

	Class<T> getType();

	void setValue(T value);

	T getValue();

	default void addValueListener(PropertyChangeListener l) {
		getComponent().addPropertyChangeListener("value", l);
	}
}
