/*
 * Places each occupant who joins this group type into a nearby open group of the type, or into a
 * new OccGroup that the type creates and records. A new group keeps a reference back to this type.
 * It also gets a target size, drawn from the type's preferred-size curve, or from the curve of the
 * agent's profile when profile sizes are given. A group stops taking members once its member count
 * reaches that target. The type reports the same group parameters as a fixed group through
 * IOccGroup. Joining is synchronized on the type because all joining agents share the group list
 * and each group's membership.
 */
package inferno.sim;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import thunderheadeng.util.stat.ICurve;

/**
 * A type of group: occupants joining it form groups of the preferred size with other nearby occupants.
 */
public class OccGroupType implements IOccGroup, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Mixed into the occupant's random seed when drawing a new group's size, so the same occupant
     * seed always yields the same size.
     */
    private static final long SIZE_SEED = 0x61c8864680b583ebL;

    private final int d_id;
    public final String groupTypeName;
    private final double d_maxDistance;
    private final double d_slowdownTime;
    private final boolean d_requiresLeader;
    public final ICurve minNumberOfMembers;
    public final ICurve prefNumberOfMembers;
    public final boolean allowSmallerGroups;
    public final boolean useExactDistCalc;
    public final double heightMultiplier;
    /** Group sizes per profile, or null if all profiles use the type's sizes */
    public final Map<OccProfileSim, GroupCreationData> profileMap;
    /** Profile of the leaders, or null */
    public final OccProfileSim leaderProfile;
    /** Groups form only from occupants in the same room */
    public final boolean restrictRoom;
    private final Color d_color;
    /** Occupants of this type stay alone (one-member groups) */
    public final boolean isNoGroupType;
    private final boolean d_respectSocialDist;

    /**
     * Every group this type has created, in creation order. joinDynamically searches it for an
     * open group and appends new groups. Nothing is ever removed, so groups whose members have all
     * finished stay in the list.
     */
    private final List<OccGroup> d_groups = new ArrayList<>();

    public OccGroupType(int id, String name, double maxDistance, double slowdownTime, boolean requiresLeader,
            ICurve minNumberOfMembers, ICurve prefNumberOfMembers, boolean allowSmallerGroups, boolean useExactDistCalc,
            double heightMultiplier, boolean specifyProfiles, Map<OccProfileSim, GroupCreationData> profileMap,
            OccProfileSim leaderProfile, boolean restrictRoom, Color color, boolean isNoGroupType, boolean respectSocialDist) {
        d_id = id;
        groupTypeName = name;
        d_maxDistance = maxDistance;
        d_slowdownTime = slowdownTime;
        d_requiresLeader = requiresLeader;
        this.minNumberOfMembers = minNumberOfMembers;
        this.prefNumberOfMembers = prefNumberOfMembers;
        this.allowSmallerGroups = allowSmallerGroups;
        this.useExactDistCalc = useExactDistCalc;
        this.heightMultiplier = heightMultiplier;
        // Per-profile sizes are kept only when specifyProfiles is set. Otherwise profileMap is
        // null and drawSize uses the type-wide curve for every agent.
        this.profileMap = specifyProfiles ? profileMap : null;
        this.leaderProfile = leaderProfile;
        this.restrictRoom = restrictRoom;
        d_color = color;
        this.isNoGroupType = isNoGroupType;
        d_respectSocialDist = respectSocialDist;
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

    /**
     * Puts the agent into an open group of this type near it (within the maximum distance, and in its room if
     * restricted), or starts a new group with a size drawn from the preferred number of members.
     */
    @Override
    public synchronized void joinDynamically(OccAgent agent) {
        // Tracks the group whose closest live member is nearest the joining agent. bestDist starts
        // at infinity, so the first member within range always becomes the candidate.
        OccGroup best = null;
        double bestDist = Double.POSITIVE_INFINITY;
        // A no-group type never reuses groups, so every agent falls through to a new group of its
        // own.
        if (!isNoGroupType) {
            for (OccGroup g : d_groups) {
                // Skips full groups and groups whose members have all finished. isOpen counts
                // every member ever added, so a group that reached its target stays closed even
                // after members finish.
                if (!g.isOpen() || g.getCurrentSize() == 0) {
                    continue;
                }
                for (OccAgent m : g.getMembers()) {
                    // Distance is measured only to members still in the simulation. With
                    // restrictRoom, only members whose current node is the same object as the
                    // agent's count.
                    if (m.isDone() || (restrictRoom && m.getOcc().curNode != agent.getOcc().curNode)) {
                        continue;
                    }
                    double dist = m.getPos().distance(agent.getPos());
                    // A group qualifies when any one of its members is within the maximum
                    // distance. For example, with maxDistance 2 m, one member 1.5 m away makes its
                    // group a candidate even if the others are farther off.
                    if (dist <= d_maxDistance && dist < bestDist) {
                        bestDist = dist;
                        best = g;
                    }
                }
            }
        }
        if (best == null) {
            // The new group gets id -1 and uses this type's color both as its color and as its
            // template color. For a no-group type its target is 1, so it closes as soon as this
            // agent joins.
            best = new OccGroup(-1, groupTypeName, d_maxDistance, d_slowdownTime, d_requiresLeader, d_respectSocialDist,
                    d_color, d_color, this, isNoGroupType ? 1 : drawSize(agent));
            d_groups.add(best);
        }
        // Sets the occupant's group to the chosen one and registers the agent as a member. This
        // may bring the group to its target and close it.
        best.joinDynamically(agent);
    }

    /**
     * Uses the agent profile's preferred curve when profileMap has an entry for that profile, else
     * the type's curve. A null curve yields a size of 1.
     */
    private int drawSize(OccAgent agent) {
        ICurve pref = prefNumberOfMembers;
        if (profileMap != null) {
            GroupCreationData data = profileMap.get(agent.getOcc().parentProfile);
            if (data != null) {
                pref = data.prefNumberOfMembers;
            }
        }
        if (pref == null) {
            return 1;
        }
        // A fresh Random on the occupant seed keeps the draw independent of shared random state.
        // The result is rounded and clamped to at least 1, so a draw of 2.6 gives 3 and a draw of
        // 0.2 gives 1.
        Random rnd = new Random(agent.getOcc().rseed ^ SIZE_SEED);
        return Math.max(1, (int) Math.round(pref.getValue(rnd).getValueNoUnit()));
    }

    @Override
    public String toString() {
        return groupTypeName;
    }

    /** Group sizes for the occupants of one profile. */
    public static class GroupCreationData implements Serializable {
        private static final long serialVersionUID = 1L;

        public final ICurve prefNumberOfMembers;
        public final boolean allowSmallerGroups;
        public final ICurve minNumberOfMembers;

        public GroupCreationData(ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers) {
            this.prefNumberOfMembers = prefNumberOfMembers;
            this.allowSmallerGroups = allowSmallerGroups;
            this.minNumberOfMembers = minNumberOfMembers;
        }
    }
}
