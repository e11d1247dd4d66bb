package inferno.io.fdsout;

import java.io.Serializable;

/**
 * Locates the output data of an FDS fire simulation.
 */
public abstract class DataFinder implements Serializable {
    static final long serialVersionUID = 1L;

    /** The quantities found in the output. */
    public abstract Quantity[] getQuantities();

    /** An output quantity: its FDS name, a readable name and its unit. */
    public static class Quantity implements Serializable {
        static final long serialVersionUID = 1L;

        public final String fdsName;

        public final String friendlyName;

        public final String unit;

        /** Position of the quantity in its data files. */
        public final int index;

        public Quantity(String fdsName, String friendlyName, String unit, int index) {
            this.fdsName = fdsName;
            this.friendlyName = friendlyName;
            this.unit = unit;
            this.index = index;
        }

        @Override
        public String toString() {
            return friendlyName;
        }
    }
}
