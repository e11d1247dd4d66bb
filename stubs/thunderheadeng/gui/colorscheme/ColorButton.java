/* Stand-in for the maker's library class thunderheadeng.gui.colorscheme.ColorButton (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import thunderheadeng.Intl;

/** A button showing a color; pressing it lets the user choose another. Fires its action listeners after a change. */
public class ColorButton extends JButton {
    private static final long serialVersionUID = 1L;

    private Color d_color = Color.WHITE;

    /** The options of the maker's button (color scheme choices) are not offered: any value gives a plain chooser. */
    public ColorButton(int options) {
        setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.setColor(d_color);
                g.fillRect(x, y, getIconWidth(), getIconHeight());
                g.setColor(Color.DARK_GRAY);
                g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
            }

            @Override
            public int getIconWidth() {
                return 32;
            }

            @Override
            public int getIconHeight() {
                return 14;
            }
        });
        addActionListener(e -> {
            if (e.getModifiers() == -1)
                return;
            Color c = JColorChooser.showDialog(this, Intl.intl("Choose Color"), d_color);
            if (c != null && !c.equals(d_color)) {
                setColor(c);
                fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "color", -1));
            }
        });
    }

    public Color getColor() {
        return d_color;
    }

    public void setColor(Color color) {
        d_color = color;
        repaint();
    }
}
