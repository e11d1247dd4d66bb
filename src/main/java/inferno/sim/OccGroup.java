package inferno.sim;

import inferno.data2.Occupant;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A group of occupants moving together: members regroup when they drift apart and may follow a leader.
 */
public class OccGroup implements IOccGroup, Serializable {
    private static final long serialVersionUID = 1L;

    private final int d_id;
    public final String groupName;
    private final double d_maxDistance;
    private final double d_slowdownTime;
    private final boolean d_requiresLeader;
    private final boolean d_respectSocialDist;
    private final Color d_color;
    /** Color of the group's members when formed from a group type, or null */
    public final Color templateColor;
    /** The group type this group was formed from, or null for groups given in the model */
    public final OccGroupType type;
    /** Number of members a dynamic group is formed with */
    final int targetSize;

    private List<Occupant> d_initOccs;
    private Occupant d_initLeader;
    private final List<OccAgent> d_members = new ArrayList<>();

    public OccGroup(int id, String name, double maxDistance, double slowdownTime, boolean requiresLeader,
            boolean respectSocialDist, Color color, Color templateColor) {
        this(id, name, maxDistance, slowdownTime, requiresLeader, respectSocialDist, color, templateColor, null, Integer.MAX_VALUE);
    }

    OccGroup(int id, String name, double maxDistance, double slowdownTime, boolean requiresLeader,
            boolean respectSocialDist, Color color, Color templateColor, OccGroupType type, int targetSize) {
        d_id = id;
        groupName = name;
        d_maxDistance = maxDistance;
        d_slowdownTime = slowdownTime;
        d_requiresLeader = requiresLeader;
        d_respectSocialDist = respectSocialDist;
        d_color = color;
        this.templateColor = templateColor;
        this.type = type;
        this.targetSize = targetSize;
    }

    @Override
    public int getID() {
        return d_id;
    }

    @Override
    public Color getColor() {
        return d_color;
    }

    @Override
    public double getMaxDistance() {
        return d_maxDistance;
    }

    @Override
    public double getSlowdownTime() {
        return d_slowdownTime;
    }

    @Override
    public boolean requiresLeader() {
        return d_requiresLeader;
    }

    @Override
    public boolean respectSocialDist() {
        return d_respectSocialDist;
    }

    /** Adds an occupant given as member in the model (before the agents exist). */
    public void addOccOnInit(Occupant occ) {
        if (d_initOccs == null) {
            d_initOccs = new ArrayList<>();
        }
        d_initOccs.add(occ);
        occ.occupantGroup = this;
    }

    public void addLeaderOnInit(Occupant occ) {
        if (d_initOccs == null || !d_initOccs.contains(occ)) {
            addOccOnInit(occ);
        }
        d_initLeader = occ;
    }

    /** Members given in the model, or null. */
    public Collection<Occupant> getInitOccs() {
        return d_initOccs;
    }

    public Occupant getInitLeader() {
        return d_initLeader;
    }

    /** Registers the agent of a member (called when the agent is created or joins). */
    void addMember(OccAgent agent) {
        if (!d_members.contains(agent)) {
            d_members.add(agent);
        }
    }

    /** The agents of the group (including finished ones). */
    public List<OccAgent> getMembers() {
        return d_members;
    }

    /** Number of members still in the simulation. */
    public int getCurrentSize() {
        int n = 0;
        for (OccAgent a : d_members) {
            if (!a.isDone()) {
                n++;
            }
        }
        return n;
    }

    /** True if a group formed from a type still takes members. */
    boolean isOpen() {
        return d_members.size() < targetSize;
    }

    @Override
    public void joinDynamically(OccAgent agent) {
        agent.getOcc().occupantGroup = this;
        addMember(agent);
    }

    @Override
    public String toString() {
        return groupName;
    }
}
