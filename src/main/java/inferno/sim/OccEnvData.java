package inferno.sim;

import inferno.io.fdsout.KbLink;

import java.io.Serializable;

/**
 * The environment (fire simulation results) the occupants are exposed to.
 */
public class OccEnvData implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient KbLink d_link;

    /** Connects to the fire simulation results of the KB, if any. */
    public void init(KB kb) {
        d_link = kb.getFdsOutputData();
    }
}
