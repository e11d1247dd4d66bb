/*
 * Renders egress door entries in a Swing list as text, showing each door's name or a localized
 * "Nearest" label for a null entry, and lets the default renderer draw that text.
 */
package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.data.egress.geom.EgressDoor;

public class EgressDoorListCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 4754156063795684889L;
	@Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Any list value other than an EgressDoor or null makes this cast throw
		// ClassCastException.
		EgressDoor door=(EgressDoor)value;
		String str=door!=null ? door.getName() : Intl.intl("Nearest");
		// Passing the string rather than the door keeps the default selection and focus styling
		// while showing only the chosen text.
		return super.getListCellRendererComponent(list, str, index, isSelected, cellHasFocus);
	}
}
