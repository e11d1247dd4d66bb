package merlin.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.INamed;
import merlin.data.MerlinData;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Chooses a set of model objects: a button shows the chosen ones and opens a check list of the objects of the type under
 * the root. A finished edit fires the property change "edit" (true if accepted) and notifies the observers.
 */
public class SetChooser<T> extends JPanel {
	private static final long serialVersionUID = 1L;
	/** Button ids for setButtonLabel: accept the edit, go back (leave the edit unchanged). */
	public static final int OK_BUTTON = 1, CANCEL_BUTTON = 8;

	protected final MerlinData d_data;
	private final String d_title, d_noneText;
	private final Composite<?> d_root;
	private final Class<T> d_type;
	private final Predicate<T> d_filter;
	private final Map<Integer, String> d_btnLabels = new HashMap<>();
	private final JButton d_button = new JButton();
	private final Observable d_observable = new Observable() {
		@Override
		public void notifyObservers(Object arg) {
			setChanged();
			super.notifyObservers(arg);
		}
	};
	private Set<T> d_objs = new LinkedIdentityHashSet<>();

	/** options: unused bits for the caller's layout (kept for compatibility); allowed null accepts all. */
	public SetChooser(MerlinData md, String title, String noneText, int options, Composite<?> root, Class<T> type,
			Predicate<? super T> allowed) {
		super(new BorderLayout());
		d_data = md;
		d_title = title;
		d_noneText = noneText;
		d_root = root;
		d_type = type;
		d_filter = allowed == null ? o -> true : allowed::test;
		d_button.addActionListener(e -> edit());
		add(d_button, BorderLayout.CENTER);
		updateText();
	}

	public Predicate<T> getFilter() {
		return d_filter;
	}

	public void setButtonLabel(int button, String label) {
		d_btnLabels.put(button, label);
	}

	public void addObserver(Observer o) {
		d_observable.addObserver(o);
	}

	public Set<T> getObjs() {
		return new LinkedIdentityHashSet<>(d_objs);
	}

	public void setObjs(Collection<? extends T> objs) {
		d_objs = objs == null ? new LinkedIdentityHashSet<>() : new LinkedIdentityHashSet<>(objs);
		updateText();
	}

	/** The objects that can be chosen. */
	public List<T> getAvailable() {
		List<T> out = new ArrayList<>();
		if (d_type.isInstance(d_root) && d_filter.test(d_type.cast(d_root)))
			out.add(d_type.cast(d_root));
		for (T obj : d_root.getDeepMembers(d_type))
			if (d_filter.test(obj))
				out.add(obj);
		return out;
	}

	static String name(Object obj) {
		return obj instanceof INamed ? ((INamed) obj).getName() : String.valueOf(obj);
	}

	/** The text of a chooser's button: long lists are cut to 40 characters. */
	static String shorten(String text) {
		return text.length() > 40 ? text.substring(0, 37) + "..." : text;
	}

	private void updateText() {
		String text = d_objs.isEmpty() ? d_noneText : d_objs.stream().map(SetChooser::name).collect(Collectors.joining(", "));
		d_button.setText(shorten(text));
		d_button.setToolTipText(text);
	}

	/** Shows the check list; true if the user accepted it (the set is then updated). */
	public boolean edit() {
		List<T> avail = getAvailable();
		JPanel list = new JPanel(new GridLayout(0, 1));
		List<JCheckBox> boxes = new ArrayList<>();
		for (T obj : avail) {
			JCheckBox cb = new JCheckBox(name(obj), d_objs.contains(obj));
			boxes.add(cb);
			list.add(cb);
		}
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new java.awt.Dimension(260, Math.min(400, 30 + 24 * avail.size())));
		String ok = d_btnLabels.getOrDefault(OK_BUTTON, Intl.intl("OK"));
		String cancel = d_btnLabels.getOrDefault(CANCEL_BUTTON, Intl.intl("Cancel"));
		int res = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this), scroll, d_title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, new Object[] { ok, cancel }, ok);
		boolean accepted = res == 0;
		if (accepted) {
			Set<T> objs = new LinkedIdentityHashSet<>();
			for (int i = 0; i < avail.size(); i++)
				if (boxes.get(i).isSelected())
					objs.add(avail.get(i));
			setObjs(objs);
			d_observable.notifyObservers(objs);
		}
		firePropertyChange("edit", !accepted, accepted);
		return accepted;
	}
}
