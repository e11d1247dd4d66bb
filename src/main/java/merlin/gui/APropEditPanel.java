package merlin.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.text.JTextComponent;

import merlin.util.MerlinProps;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiValueField;

/**
 * A panel that edits a props object (builder, manipulator) of the model view's tools: its fields write their values to
 * the props (updateToProps) when edited, and show the props' values (updateFromProps) when the props report one of the
 * interesting changes (all changes if none are given). Sections added with addSection share the props.
 */
public class APropEditPanel<T extends MerlinProps> extends guiPanel implements Observer {
	private static final long serialVersionUID = 1L;

	/** Writes the panel's values to the props when a field changes. */
	public class UpdateToCommand {
		public void updateProp(Object source, boolean hardValidate) {
			T props = d_props;
			if (props == null || d_updating)
				return;
			if (!validateData(hardValidate, hardValidate))
				return;
			d_updating = true;
			props.pause();
			try {
				updateToProps(props);
			} finally {
				props.resume();
				d_updating = false;
			}
		}
	}

	private final List<Object> d_interesting;
	private final List<guiValueField> d_valueFields = new ArrayList<>();
	private final UpdateToCommand d_updateCmd = new UpdateToCommand();
	private T d_props;
	private boolean d_updating = false;
	private int d_row = 0;

	public APropEditPanel(Object... interestingChanges) {
		d_interesting = Arrays.asList(interestingChanges);
		setLayout(new GridBagLayout());
	}

	public T props() {
		return d_props;
	}

	/** Connects the panel and its sections to the props (null disconnects) and shows their values. */
	public void setProps(T props) {
		if (d_props != null)
			d_props.deleteObserver(this);
		d_props = props;
		for (APropEditPanel<T> s : getSubPanels(this, new ArrayList<>()))
			s.setProps(props);
		if (props != null) {
			props.addObserver(this);
			showProps();
		}
	}

	/** Called when the panel is shown for its tool. */
	public void activate() {
	}

	public UpdateToCommand getUpdateToCommand() {
		return d_updateCmd;
	}

	protected void updateToProps(T props) {
	}

	protected void updateFromProps(T props) {
	}

	private void showProps() {
		if (d_updating)
			return;
		d_updating = true;
		try {
			updateFromProps(d_props);
		} finally {
			d_updating = false;
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		if (d_props == null)
			return;
		boolean interesting = d_interesting.isEmpty();
		for (Object key : d_interesting)
			interesting |= d_props.aPropChanged(key);
		if (interesting)
			showProps();
	}

	/** Commits the text of the value fields; false if a value is not acceptable. */
	public boolean validateData(boolean showErrors, boolean hard) {
		for (guiValueField f : d_valueFields)
			if (f.isVisible() && f.getValue() == null)
				return false;
		for (APropEditPanel<T> s : getSubPanels(this, new ArrayList<>()))
			if (!s.validateData(showErrors, hard))
				return false;
		return true;
	}

	/** The edit panels inside c (not inside other edit panels), which edit the same props. */
	@SuppressWarnings("unchecked")
	private List<APropEditPanel<T>> getSubPanels(java.awt.Container c, List<APropEditPanel<T>> out) {
		for (Component child : c.getComponents()) {
			if (child instanceof APropEditPanel)
				out.add((APropEditPanel<T>) child);
			else if (child instanceof java.awt.Container)
				getSubPanels((java.awt.Container) child, out);
		}
		return out;
	}

	/** Adds a section below the others; the edit panels in it edit the same props. */
	public void addSection(Component c) {
		add(c, cell(6));
		if (d_props != null)
			setProps(d_props);
	}

	public JSeparator addSeparator() {
		JSeparator sep = new JSeparator();
		GridBagConstraints c = cell(3);
		c.fill = GridBagConstraints.HORIZONTAL;
		add(sep, c);
		return sep;
	}

	private GridBagConstraints cell(int space) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = d_row++;
		c.weightx = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(space, 0, space, 0);
		return c;
	}

	/** A field that writes to the props when committed (Enter, focus loss). */
	public <F extends JComponent> F initValueField(F field) {
		if (field instanceof guiValueField)
			d_valueFields.add((guiValueField) field);
		if (field instanceof JTextComponent) {
			if (field instanceof javax.swing.JTextField)
				((javax.swing.JTextField) field).addActionListener(e -> componentModified(field, true));
			field.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					componentModified(field, false);
				}
			});
		}
		return field;
	}

	public <C extends JComboBox<?>> C initComboBox(C combo) {
		combo.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED)
				componentModified(combo, true);
		});
		return combo;
	}

	public <B extends AbstractButton> B initButton(B button) {
		addDefaultListener(button);
		return button;
	}

	/** A button whose action gets the button and whether to validate hard (always, for a click). */
	public <B extends AbstractButton> B initButton(B button, BiConsumer<Component, Boolean> action) {
		button.addActionListener(e -> action.accept(button, true));
		return button;
	}

	public void addDefaultListener(AbstractButton button) {
		button.addActionListener(e -> componentModified(button, true));
	}

	public void componentModified(Component c, boolean hardValidate) {
		setModified(true);
		d_updateCmd.updateProp(c, hardValidate);
	}
}
