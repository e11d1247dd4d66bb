/* Stand-in for the maker's library class thunderheadeng.gui.LinkStatus (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

/** Links the enabled state of components to a check box or radio button: they are enabled while it is selected. */
public class LinkStatus {
    public static void link(AbstractButton control, Component... comps) {
        Runnable sync = () -> {
            boolean on = control.isSelected() && control.isEnabled();
            for (Component c : comps)
                c.setEnabled(on);
        };
        control.addItemListener(e -> sync.run());
        control.addPropertyChangeListener("enabled", e -> sync.run());
        sync.run();
    }
}
