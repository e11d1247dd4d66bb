package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;

/**
 * A door-usage column of the door history output: the crossings of one door in one direction (or both).
 */
public class DoorUsageSnapshot implements Serializable {
    static final long serialVersionUID = 1L;

    public final ANode node;

    public final String name;

    /** The direction counted, or null for both. */
    public final DoorDir dir;

    private int d_usage;

    public DoorUsageSnapshot(ANode node, String name, DoorDir dir) {
        this.node = node;
        this.name = name;
        this.dir = dir;
    }

    /** Reads the current cumulative usage and returns it. */
    public int updateUsage() {
        d_usage = dir == null ? node.getTotalUsage() : node.getTotalUsage(dir);
        return d_usage;
    }
}
