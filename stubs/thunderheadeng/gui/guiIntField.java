/* Stand-in for the maker's library class thunderheadeng.gui.guiIntField (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import thunderheadeng.util.IntVR;

/** A field for a whole number (an Integer) limited to a range. */
public class guiIntField extends guiValueField {
    private static final long serialVersionUID = 1L;

    private final IntVR d_range;

    public guiIntField(IntVR range) {
        this(range.contains(0) ? 0 : firstIn(range), range);
    }

    public guiIntField(int value, IntVR range) {
        super(value);
        d_range = range;
    }

    private static int firstIn(IntVR range) {
        int v = 0;
        while (!range.contains(v) && v < Integer.MAX_VALUE)
            v++;
        return v;
    }

    @Override
    public Integer getValue() {
        return (Integer) super.getValue();
    }

    @Override
    protected Object parse(String text) {
        try {
            int v = Integer.parseInt(text);
            return d_range.contains(v) ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
