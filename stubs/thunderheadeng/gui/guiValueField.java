/* Stand-in for the maker's library class thunderheadeng.gui.guiValueField (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/** A text field holding a typed value: the text is parsed on commit (Enter or focus loss); bad or out-of-range text goes back to the last good value. */
public abstract class guiValueField extends JTextField {
    private static final long serialVersionUID = 1L;

    private Object d_value;
    /** A special value shown as a word (first alias); typing any alias gives it. */
    private Object d_aliasValue;
    private String[] d_aliases = {};

    protected guiValueField(Object value) {
        setColumns(8);
        setHorizontalAlignment(RIGHT);
        setValue(value);
        addActionListener(e -> commitText());
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitText();
            }
        });
    }

    /** The value of the text, or null if it is not valid. */
    protected abstract Object parse(String text);

    protected String format(Object value) {
        return value == null ? "" : value.toString();
    }

    /** Shows value as aliases[0]; any of the aliases (ignoring case) typed in gives value. */
    public void aliasValue(Object value, String[] aliases) {
        d_aliasValue = value;
        d_aliases = aliases;
        setValue(d_value);
    }

    private void commitText() {
        String text = getText().trim();
        Object v = null;
        for (String a : d_aliases)
            if (a.equalsIgnoreCase(text))
                v = d_aliasValue;
        if (v == null)
            v = parse(text);
        if (v != null && !v.equals(d_value))
            setValue(v);
        else
            setValue(d_value);
    }

    /** Whether the text is the value or an alias of one. */
    boolean isTextValid() {
        String text = getText().trim();
        for (String a : d_aliases)
            if (a.equalsIgnoreCase(text))
                return true;
        return parse(text) != null;
    }

    public Object getValue() {
        commitText();
        return d_value;
    }

    public void setValue(Object value) {
        d_value = value;
        super.setText(value != null && value.equals(d_aliasValue) ? d_aliases[0] : format(value));
    }
}
