package inferno.sim;

import java.io.Serializable;

/**
 * Per-simulation state used to break waiting cycles between occupants.
 */
public class CycleBreaker implements Serializable {
    static final long serialVersionUID = 1L;
}
