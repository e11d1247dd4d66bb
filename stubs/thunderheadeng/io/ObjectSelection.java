/* Stand-in for the maker's library class thunderheadeng.io.ObjectSelection (not available): only the members this project calls, written from their callers. */
package thunderheadeng.io;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** Clipboard contents: an object in its own flavour, and a text for plain-text pastes. */
public class ObjectSelection implements Transferable {
    private final Object d_data;
    private final String d_text;
    private final DataFlavor d_flavor;

    public ObjectSelection(Object data, String text, DataFlavor flavor) {
        d_data = data;
        d_text = text;
        d_flavor = flavor;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { d_flavor, DataFlavor.stringFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return d_flavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (d_flavor.equals(flavor))
            return d_data;
        if (DataFlavor.stringFlavor.equals(flavor))
            return d_text;
        throw new UnsupportedFlavorException(flavor);
    }
}
