/* Stand-in for the maker's library class thunderheadeng.gui.guiDoubleField (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import thunderheadeng.util.DoubleVR;

/** A field for a number (a Double), optionally limited to a range. */
public class guiDoubleField extends guiValueField {
    private static final long serialVersionUID = 1L;

    private final DoubleVR d_range;

    public guiDoubleField() {
        this(0.0, null);
    }

    public guiDoubleField(double value) {
        this(value, null);
    }

    public guiDoubleField(DoubleVR range) {
        this(Math.max(0.0, range.getMin()), range);
    }

    private guiDoubleField(double value, DoubleVR range) {
        super(value);
        d_range = range;
    }

    @Override
    protected Object parse(String text) {
        try {
            double v = Double.parseDouble(text);
            return d_range == null || d_range.contains(v) ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
