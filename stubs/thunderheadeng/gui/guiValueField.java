/* Stand-in for the maker's library class thunderheadeng.gui.guiValueField (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.math.MathContext;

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
        return value == null ? "" : value instanceof Double ? num((Double) value) : value.toString();
    }

    /** A number with at most 8 significant digits and no trailing zeros. */
    static String num(double v) {
        return Double.isFinite(v) ? new BigDecimal(v).round(new MathContext(8)).stripTrailingZeros().toPlainString() : Double.toString(v);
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
        setValue(v != null ? v : d_value);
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

    /** Sets the value; the text is only replaced when it shows something else (no document events otherwise). */
    public void setValue(Object value) {
        d_value = value;
        String shown = value != null && value.equals(d_aliasValue) ? d_aliases[0] : format(value);
        if (!shown.equals(getText()))
            super.setText(shown);
    }
}
