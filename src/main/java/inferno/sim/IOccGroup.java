package inferno.sim;

import java.awt.Color;

/**
 * A group of occupants that move together (a fixed group), or a type of group that occupants form as they go.
 */
public interface IOccGroup {
    public int getID();

    public Color getColor();

    /** Distance (m) members may drift apart before they wait for each other. */
    public double getMaxDistance();

    /** Time (s) over which members slow down to regroup. */
    public double getSlowdownTime();

    public boolean requiresLeader();

    /** True if members keep the social distance also to each other. */
    public boolean respectSocialDist();

    /** Puts the agent into this group (or into a group of this type) during the simulation. */
    public void joinDynamically(OccAgent agent);
}
