package inferno.io.fdsout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Links the simulation to fire data: the data source and the quantities (sensors) the occupants sample.
 */
public class KbLink implements Serializable {
    static final long serialVersionUID = 1L;

    private final DataInquisitor d_inquisitor;

    private final List<SensorInfo> d_sensors = new ArrayList<>();

    public KbLink(DataInquisitor inquisitor) {
        d_inquisitor = inquisitor;
    }

    public void addSensor(SensorInfo sensor) {
        d_sensors.add(sensor);
    }

    /** A quantity sampled for the occupants, with the label shown for it. */
    public static class SensorInfo implements Serializable {
        static final long serialVersionUID = 1L;

        public final DataFinder.Quantity quantity;

        public final String label;

        public SensorInfo(DataFinder.Quantity quantity, String label) {
            this.quantity = quantity;
            this.label = label;
        }
    }
}
