package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The assisted-evacuation state of an agent that needs assistance (the client): the spots around it that
 * assistants reserve and attach to, and the formation the client and its attached assistants form.
 */
public class AssistedEvacClientAgent implements IFormationLeaderAgent, Serializable {
    private static final long serialVersionUID = 1L;

    private final OccAgent d_client;
    private final Mesh d_mesh;
    /** Assistant spots relative to the client (x ahead, y to the left) */
    private final List<Point3d> d_spots;
    private final int d_required;
    private final Map<OccAgent, Integer> d_reservations = new IdentityHashMap<>();
    private final Set<OccAgent> d_attached = new LinkedIdentityHashSet<>();
    private final Map<DoorQueue, Set<OccAgent>> d_partialDoors = new IdentityHashMap<>();
    private boolean d_released;

    public AssistedEvacClientAgent(KB kb, OccAgent client) {
        d_client = client;
        d_mesh = kb.getMesh();
        if (client.hasVehicle() && !client.getVehicle().body.getStaticAttachedAgentsPositions().isEmpty()) {
            d_spots = new ArrayList<>(client.getVehicle().body.getStaticAttachedAgentsPositions());
            d_required = Math.max(1, client.getVehicle().body.getRequiredAttachedAgentsCount());
        } else {
            // one assistant, just behind the client
            double dist = client.getCollisionShape().getEnclosingRadius() * 2 + client.getOcc().comfortDist;
            d_spots = Collections.singletonList(new Point3d(-dist, 0, 0));
            d_required = 1;
        }
    }

    public OccAgent getClient() {
        return d_client;
    }

    /**
     * The spot reserved for the assistant (reserving a free one if needed), falling back to the client's location
     * where the spot is off the mesh.
     * @return null if all spots are taken by others
     */
    public ITpSource getReservedSpotWithBackup(OccAgent assistant) {
        Integer ix = d_reservations.get(assistant);
        if (ix == null) {
            for (int m = 0; m < d_spots.size(); m++) {
                if (!d_reservations.containsValue(m)) {
                    ix = m;
                    d_reservations.put(assistant, m);
                    break;
                }
            }
            if (ix == null) {
                return null;
            }
        }
        return new SpotTpSource(d_client, d_mesh, d_spots.get(ix));
    }

    /** The assistant is now attached at its spot. */
    public void attachAgent(OccAgent assistant) {
        d_attached.add(assistant);
        assistant.getOcc().formationLeader = this;
        d_client.getOcc().formationLeader = this;
        d_released = false;
    }

    public void detachAgent(OccAgent assistant) {
        d_attached.remove(assistant);
        d_reservations.remove(assistant);
        if (assistant.getOcc().formationLeader == this) {
            assistant.getOcc().formationLeader = null;
        }
        if (d_attached.isEmpty()) {
            d_client.getOcc().formationLeader = null;
            d_partialDoors.clear();
        }
    }

    /** Releases the client from assistance: it no longer needs (or waits for) assistants. */
    public void release() {
        d_released = true;
    }

    public boolean isAttached(OccAgent assistant) {
        return d_attached.contains(assistant);
    }

    public List<OccAgent> getAttached() {
        return new ArrayList<>(d_attached);
    }

    /** True once enough assistants are attached to move the client. */
    public boolean isFullyOccupied() {
        return d_attached.size() >= d_required;
    }

    /** True if the client will not need assistance any more (it is done, or was released). */
    public boolean willEnd() {
        return d_client.isDone() || (d_released && d_attached.isEmpty());
    }

    @Override
    public List<OccAgent> getFormation() {
        List<OccAgent> result = new ArrayList<>(d_attached.size() + 1);
        result.add(d_client);
        result.addAll(d_attached);
        return result;
    }

    @Override
    public int getFormationCorrespondingOccCount() {
        int n = 0;
        for (OccAgent a : getFormation()) {
            n += a.getCorrespondingOccCount();
        }
        return n;
    }

    @Override
    public boolean isFreePassDoor(DoorQueue dq) {
        return d_partialDoors.containsKey(dq);
    }

    @Override
    public void memberCrossedDoor(OccAgent member, DoorQueue dq) {
        Set<OccAgent> crossed = d_partialDoors.computeIfAbsent(dq, d -> new IdentityHashSet<>());
        crossed.add(member);
        if (crossed.containsAll(getFormation())) {
            d_partialDoors.remove(dq);
        }
    }

    /** A spot next to the client, turned with the client's heading. */
    private static class SpotTpSource implements ITpSource, Serializable {
        private static final long serialVersionUID = 1L;

        private final OccAgent d_client;
        private final Mesh d_mesh;
        private final Point3d d_offset;

        SpotTpSource(OccAgent client, Mesh mesh, Point3d offset) {
            d_client = client;
            d_mesh = mesh;
            d_offset = offset;
        }

        @Override
        public boolean isEqual(ITpSource src) {
            return src instanceof SpotTpSource && ((SpotTpSource) src).d_client == d_client && ((SpotTpSource) src).d_offset.equals(d_offset);
        }

        @Override
        public boolean isStatic() {
            return false;
        }

        @Override
        public TriPoint getTriPoint() {
            Vector3d h = new Vector3d(d_client.getOcc().orient);
            h.z = 0;
            if (h.lengthSquared() == 0) {
                h.x = 1;
            }
            h.normalize();
            Point3d c = d_client.getPos();
            Point3d p = new Point3d(c.x + d_offset.x * h.x - d_offset.y * h.y, c.y + d_offset.x * h.y + d_offset.y * h.x, c.z);
            Tri tri = d_mesh.getTri(p);
            return tri != null ? new TriPoint(tri, p) : d_client.getLoc();
        }
    }
}
