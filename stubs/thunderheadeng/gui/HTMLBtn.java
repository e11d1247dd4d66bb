/* Stand-in for the maker's library class thunderheadeng.gui.HTMLBtn (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import javax.swing.JButton;

/** A button whose text is HTML (entities and tags are rendered). */
public class HTMLBtn extends JButton {
    private static final long serialVersionUID = 1L;

    public HTMLBtn(String text) {
        setText(text);
    }

    @Override
    public void setText(String text) {
        super.setText(text.startsWith("<html>") ? text : "<html>" + text + "</html>");
    }
}
