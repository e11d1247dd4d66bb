/* Stand-in for the maker's library class thunderheadeng.gui.GridBagUtil (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/** Adds a component to a GridBagLayout container with all its constraints given at once. */
public class GridBagUtil {
    public static void add(Container cont, Component comp, int x, int y, int w, int h, double wx, double wy,
        int top, int left, int bottom, int right, int fill, int anchor) {
        if (!(cont.getLayout() instanceof GridBagLayout))
            cont.setLayout(new GridBagLayout());
        cont.add(comp, new GridBagConstraints(x, y, w, h, wx, wy, anchor, fill, new Insets(top, left, bottom, right), 0, 0));
    }
}
