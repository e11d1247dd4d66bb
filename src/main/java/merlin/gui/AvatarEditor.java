/*
 * Lets the user pick a weighted set of avatars through a button. The button text names the avatars
 * in the current value. Clicking it opens a dialog of check boxes listing the current avatars,
 * plus the default occupant avatars when the type is OCCUPANT. Confirming with at least one box
 * checked builds a new weighted urn, stores it through setValue and fires a "value" property
 * change to the listeners added with addValueListener.
 */
package merlin.gui;

import java.awt.GridLayout;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

/** Chooses the 3D models (avatars) drawn for occupants: a button listing them opens a check list. */
public class AvatarEditor extends HTMLBtn {
	private static final long serialVersionUID = 1L;

	private final ResourceAvatar.Type d_type;
	private Property<IUrn<IAvatar>> d_value = Property.of(null);

	/** options: unused display options of the caller; type: the kind of avatars offered. */
	public AvatarEditor(int options, ResourceAvatar.Type type) {
		super("");
		d_type = type;
		addActionListener(e -> edit());
	}

	public void addValueListener(PropertyChangeListener l) {
		addPropertyChangeListener("value", l);
	}

	public Property<IUrn<IAvatar>> getValue() {
		return d_value;
	}

	public void setValue(Property<IUrn<IAvatar>> value) {
		d_value = value;
		IUrn<IAvatar> urn = value.get();
		// A null urn shows as mixed; otherwise the name of each unique avatar is joined with
		// commas and shortened.
		setText(SetChooser.shorten(urn == null ? Intl.intl("&lt;mixed&gt;")
				: urn.getUnique().stream().map(AvatarEditor::name).collect(Collectors.joining(", "))));
	}

	private static String name(IAvatar a) {
		String s = String.valueOf(a);
		// Keeps the text after the last slash and drops the extension only when a dot follows that
		// slash: "models/man.obj" gives "man", while "a.b/c" gives "c".
		int slash = s.lastIndexOf('/'), dot = s.lastIndexOf('.');
		return dot > slash ? s.substring(slash + 1, dot) : s.substring(slash + 1);
	}

	private void edit() {
		IUrn<IAvatar> cur = d_value.get();
		Set<IAvatar> avail = new LinkedHashSet<>();
		if (d_type == ResourceAvatar.Type.OCCUPANT)
			avail.addAll(OccProfile.getDefaultAvatars());
		if (cur != null)
			avail.addAll(cur.getUnique());
		JPanel list = new JPanel(new GridLayout(0, 1));
		List<JCheckBox> boxes = new ArrayList<>();
		List<IAvatar> avatars = new ArrayList<>(avail);
		for (IAvatar a : avatars) {
			JCheckBox cb = new JCheckBox(name(a), cur != null && cur.getUnique().contains(a));
			boxes.add(cb);
			list.add(cb);
		}
		if (JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), new JScrollPane(list), Intl.intl("3D Models"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		Map<IAvatar, Double> weights = new LinkedHashMap<>();
		// Avatars that were checked before keep their old weight, and newly checked ones get
		// weight 1.0.
		Map<IAvatar, Double> old = cur != null ? cur.getWeights() : new LinkedHashMap<>();
		for (int i = 0; i < avatars.size(); i++)
			if (boxes.get(i).isSelected())
				weights.put(avatars.get(i), old.getOrDefault(avatars.get(i), 1.0));
		// Unchecking every box leaves the value as it was and fires no event.
		if (weights.isEmpty())
			return;
		// The previous property is kept so the change event carries both the old and the new
		// value.
		Property<IUrn<IAvatar>> prev = d_value;
		setValue(Property.of(UrnUtil.newUrn(weights)));
		firePropertyChange("value", prev, d_value);
	}
}
