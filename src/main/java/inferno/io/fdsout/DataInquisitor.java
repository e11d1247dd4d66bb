package inferno.io.fdsout;

import java.io.Serializable;

/**
 * Answers questions about the fire data that a DataFinder locates.
 */
public class DataInquisitor implements Serializable {
    static final long serialVersionUID = 1L;

    private final DataFinder d_finder;

    public DataInquisitor(DataFinder finder) {
        d_finder = finder;
    }

    public DataFinder.Quantity[] getQuantities() {
        return d_finder.getQuantities();
    }
}
