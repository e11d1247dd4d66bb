package merlin.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.MerlinData;

import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Edits a distribution over model objects (profiles, behaviors) as whole percentages. A button shows the distribution and
 * opens the editor (editValue); getValue() gives the distribution as an urn.
 */
public class DistributionEditor<T> extends JPanel {
	private static final long serialVersionUID = 1L;

	private final MerlinData d_data;
	private final String d_title;
	private final Composite<?> d_root;
	/** The root's place among the model's root groups: New and Open replace them. */
	private final int d_rootIx;
	private final Class<T> d_type;
	private final Predicate<? super T> d_filter;
	private final Map<Integer, String> d_btnLabels = new HashMap<>();
	private final JButton d_button = new JButton();
	private Function<MerlinData, Collection<T>> d_extraObjs = md -> Collections.emptyList();
	private List<T> d_available = new ArrayList<>();
	private Map<T, Integer> d_percents = new LinkedHashMap<>();

	/** filter null accepts all objects of the type under root (a root group: that of the model open now). */
	public DistributionEditor(MerlinData md, String title, Composite<?> root, Class<T> type, Predicate<? super T> filter) {
		super(new BorderLayout());
		d_data = md;
		d_title = title;
		d_root = root;
		d_rootIx = md.getRoots().indexOf(root);
		d_type = type;
		d_filter = filter;
		d_button.addActionListener(e -> editValue());
		add(d_button, BorderLayout.CENTER);
		updateAvailable();
	}

	/** Objects offered besides those of the model (e.g. a "no change" placeholder). */
	public void setExtraObjs(Function<MerlinData, Collection<T>> extraObjs) {
		d_extraObjs = extraObjs;
	}

	public void setButtonLabel(int button, String label) {
		d_btnLabels.put(button, label);
	}

	public List<T> getAvailable() {
		return Collections.unmodifiableList(d_available);
	}

	/** Re-reads the objects to choose from; the first gets 100% when nothing chosen remains. */
	public void updateAvailable() {
		List<T> avail = new ArrayList<>(d_extraObjs.apply(d_data));
		for (T obj : (d_rootIx < 0 ? d_root : d_data.getRoots().get(d_rootIx)).getDeepMembers(d_type))
			if (d_filter == null || d_filter.test(obj))
				avail.add(obj);
		d_available = avail;
		d_percents.keySet().retainAll(avail);
		if (d_percents.isEmpty() && !avail.isEmpty())
			d_percents.put(avail.get(0), 100);
		updateText();
	}

	/** The distribution: each object weighted by its percentage. */
	public IUrn<T> getValue() {
		List<T> items = new ArrayList<>();
		d_percents.forEach((obj, pct) -> items.addAll(Collections.nCopies(pct, obj)));
		return new Urn<>(items);
	}

	private void updateText() {
		String text = d_percents.entrySet().stream().map(e -> SetChooser.name(e.getKey()) + " " + e.getValue() + "%")
				.collect(Collectors.joining(", "));
		d_button.setText(text.isEmpty() ? Intl.intl("none") : SetChooser.shorten(text));
		d_button.setToolTipText(text);
	}

	/** Shows the percentage editor; true if the user accepted a distribution (percentages adding up to more than 0). */
	public boolean editValue() {
		updateAvailable();
		JPanel rows = new JPanel(new GridLayout(0, 2, 6, 2));
		List<JSpinner> spinners = new ArrayList<>();
		for (T obj : d_available) {
			JSpinner sp = new JSpinner(new SpinnerNumberModel((int) d_percents.getOrDefault(obj, 0), 0, 100, 1));
			spinners.add(sp);
			rows.add(new JLabel(SetChooser.name(obj)));
			rows.add(sp);
		}
		JScrollPane scroll = new JScrollPane(rows);
		scroll.setPreferredSize(new java.awt.Dimension(300, Math.min(400, 30 + 26 * d_available.size())));
		String ok = d_btnLabels.getOrDefault(1, Intl.intl("OK"));
		String cancel = d_btnLabels.getOrDefault(8, Intl.intl("Cancel"));
		while (true) {
			int res = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this), scroll, d_title, JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE, null, new Object[] { ok, cancel }, ok);
			if (res != 0)
				return false;
			Map<T, Integer> pcts = new LinkedHashMap<>();
			int total = 0;
			for (int i = 0; i < d_available.size(); i++) {
				int p = (Integer) spinners.get(i).getValue();
				if (p > 0)
					pcts.put(d_available.get(i), p);
				total += p;
			}
			if (total != 100) {
				JOptionPane.showMessageDialog(this, String.format(Intl.intl("The percentages add up to %d%%, not 100%%."), total),
						d_title, JOptionPane.ERROR_MESSAGE);
				continue;
			}
			d_percents = pcts;
			updateText();
			return true;
		}
	}
}
