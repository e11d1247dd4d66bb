package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * The queue of a door: meters the occupants crossing it in each direction to the door's flowrate, and makes them
 * wait the door's delay. Direction POSITIVE leads into room r1, NEGATIVE into room r2 (a null room is outside).
 */
public class DoorQueue implements Serializable {
    private static final long serialVersionUID = 1L;
    /** An agent not asking to cross for this long has gone elsewhere and leaves the queue (s). */
    private static final double STALE_TIME = 1.0;
    /**
     * Mixed with the occupant's seed and the door node's hash, so each agent draws the same wait
     * at a given door whenever it asks.
     */
    private static final long WAIT_SEED = 0x5d1f3a9b2c47L;

    private final ANode d_node;
    private final ANode d_r1, d_r2;
    private final IDoorFlowrate d_flowrate;
    private final double d_effWidth;
    private final IDistributedVal<UnitDouble> d_waitTime;

    private final Side d_pos = new Side(), d_neg = new Side();

    /**
     * @param flowrate the door's flowrate, or null for the simulation default
     * @param waitTime the delay each occupant waits at the door, or null
     */
    public DoorQueue(ANode node, ANode r1, ANode r2, IDoorFlowrate flowrate, double effWidth, IDistributedVal<UnitDouble> waitTime) {
        d_node = node;
        d_r1 = r1;
        d_r2 = r2;
        d_flowrate = flowrate;
        d_effWidth = effWidth;
        d_waitTime = waitTime;
    }

    public ANode getNode() {
        return d_node;
    }

    public ANode getR1() {
        return d_r1;
    }

    public ANode getR2() {
        return d_r2;
    }

    public double getEffWidth() {
        return d_effWidth;
    }

    /** The flowrate given for the door, or null if the default applies. */
    public IDoorFlowrate getFlowrate() {
        return d_flowrate;
    }

    public IDoorFlowrate getFinalFlowrate(KB kb) {
        return d_flowrate != null ? d_flowrate : kb.getDefaultFlowrate();
    }

    public IDistributedVal<UnitDouble> getWaitTime() {
        return d_waitTime;
    }

    /** Flowrate (pers/s) through the door in the direction. */
    public double getNominalFlowrate(KB kb, DoorDir dir) {
        return getFinalFlowrate(kb).getFlowrate(kb, this, dir);
    }

    /** The room entered when crossing in the direction (null: outside). */
    public ANode dest(DoorDir dir) {
        return dir == DoorDir.POSITIVE ? d_r1 : d_r2;
    }

    /** The direction leading into the room. */
    public DoorDir getDir(ANode destNode) {
        // Any room other than r1, null included, gives NEGATIVE; a null destination gives POSITIVE
        // only when r1 is itself null.
        return destNode == d_r1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
    }

    /** The room on the other side of the door from the given room. */
    public ANode getAdjNode(ANode node) {
        return node == d_r1 ? d_r2 : d_r1;
    }

    public boolean isExitDoor() {
        return d_r1 == null || d_r2 == null;
    }

    /** The direction leading out of the building. */
    public DoorDir getExitDir() {
        // Meaningful only for exit doors; a door with both rooms set gives NEGATIVE.
        return d_r1 == null ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
    }

    public boolean isElevatorDoor() {
        return (d_r1 != null && d_r1.getElevatorLevel() != null) || (d_r2 != null && d_r2.getElevatorLevel() != null);
    }

    /** True if occupants queue at the door (crossing in the direction, or any direction if null). */
    public boolean isQueueable(KB kb, DoorDir dir) {
        if (dir != null && d_node.getOnewayDir() != null && d_node.getOnewayDir() != dir) {
            return false;
        }
        // Only a finite flowrate or a wait delay makes occupants queue.
        return getFinalFlowrate(kb).isFinite(kb) || d_waitTime != null;
    }

    /** True if the agent is waiting at the door. */
    public boolean contains(OccAgent agent) {
        return d_pos.waiting.containsKey(agent) || d_neg.waiting.containsKey(agent);
    }

    private Side side(DoorDir dir) {
        return dir == DoorDir.POSITIVE ? d_pos : d_neg;
    }

    /**
     * Asks to cross the door in the direction. An agent that may not cross yet joins (or stays in) the queue.
     * @return true if the agent may cross now
     */
    public boolean requestCrossing(KB kb, OccAgent agent, DoorDir dir) {
        // This includes crossings against a one-way door: they are not metered here.
        if (!isQueueable(kb, dir)) {
            return true;
        }
        Side s = side(dir);
        // A release from updateQueue is used up by the agent's next request, so each release lets
        // exactly one crossing through.
        if (s.permitted.remove(agent) != null) {
            return true;
        }
        double t = kb.getCurrentSimTime();
        Entry e = s.waiting.get(agent);
        // The delay is drawn only on the first request, so repeated requests do not re-draw it or
        // push the agent's ready time back.
        if (e == null) {
            double delay = 0;
            if (d_waitTime != null) {
                delay = d_waitTime.getValue(new Random(agent.getOcc().rseed ^ WAIT_SEED ^ d_node.hashCode())).get(SI.SECOND);
            }
            e = new Entry(t + delay);
            s.waiting.put(agent, e);
            if (dest(dir) != null) {
                dest(dir).setEntering(agent, true);
            }
        }
        // Refreshed on every request; an entry not refreshed within STALE_TIME is dropped by
        // updateQueue.
        e.tLastRequest = t;
        // the first in line crosses at once when the door has a crossing available
        if (s.credit >= 1 && e.tReady <= t && s.waiting.keySet().iterator().next() == agent) {
            s.waiting.remove(agent);
            s.credit -= 1;
            return true;
        }
        return false;
    }

    /**
     * Lets the flow of one time step through: releases waiting agents in arrival order as the flowrate allows.
     * @return true (the door's update needs no further passes)
     */
    public boolean updateQueue(KB kb, double dt) {
        double t = kb.getCurrentSimTime();
        for (DoorDir dir : new DoorDir[] { DoorDir.POSITIVE, DoorDir.NEGATIVE }) {
            Side s = side(dir);
            ANode dest = dest(dir);
            s.waiting.entrySet().removeIf(en -> {
                // Leaving the queue also clears the agent's entering mark on the room beyond.
                boolean gone = en.getKey().isDone() || t - en.getValue().tLastRequest > STALE_TIME;
                if (gone && dest != null) {
                    dest.setEntering(en.getKey(), false);
                }
                return gone;
            });
            // The stored value is the release time, so a release not used within STALE_TIME
            // lapses.
            s.permitted.entrySet().removeIf(en -> en.getKey().isDone() || t - en.getValue() > STALE_TIME);
            double flow = getNominalFlowrate(kb, dir);
            if (s.waiting.isEmpty()) {
                // an idle door starts with one crossing available
                s.credit = Math.min(s.credit + flow * dt, 1);
                continue;
            }
            // An infinite flow releases every ready agent this step; Infinity − 1 stays infinite,
            // so the reset below is needed.
            s.credit = Double.isInfinite(flow) ? Double.POSITIVE_INFINITY : s.credit + flow * dt;
            // Whole credits release agents; a fraction carries to the next step. With credit 1, a
            // flow of 1.5 pers/s and dt = 1, the credit becomes 2.5, two agents are released and
            // 0.5 remains.
            for (Iterator<Map.Entry<OccAgent, Entry>> it = s.waiting.entrySet().iterator(); it.hasNext() && s.credit >= 1;) {
                Map.Entry<OccAgent, Entry> en = it.next();
                // The head of the line blocks everyone behind it until its delay ends; the credit
                // is capped at 1 so it does not pile up during the wait.
                if (en.getValue().tReady > t) {
                    s.credit = Math.min(s.credit, 1);
                    break;
                }
                it.remove();
                s.permitted.put(en.getKey(), t);
                s.credit -= 1;
            }
            // Brings an infinite credit back to one crossing so later finite arithmetic stays
            // meaningful.
            if (Double.isInfinite(s.credit)) {
                s.credit = 1;
            }
        }
        return true;
    }

    /** Called when an agent has crossed the door. */
    public void agentCrossed(KB kb, OccAgent agent, double t) {
        for (DoorDir dir : new DoorDir[] { DoorDir.POSITIVE, DoorDir.NEGATIVE }) {
            Side s = side(dir);
            // The non-short-circuit | runs both removals, so an agent is cleared from the waiting
            // and the permitted map even when found in the first.
            if (s.waiting.remove(agent) != null | s.permitted.remove(agent) != null) {
                if (dest(dir) != null) {
                    dest(dir).setEntering(agent, false);
                }
            }
        }
    }

    private static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;

        final double tReady;
        double tLastRequest;

        Entry(double tReady) {
            this.tReady = tReady;
        }
    }

    /** Queue state for one direction. */
    private static class Side implements Serializable {
        private static final long serialVersionUID = 1L;

        /** Waiting agents, in arrival order */
        final Map<OccAgent, Entry> waiting = new LinkedHashMap<>();
        /** Agents released, with the release time */
        final Map<OccAgent, Double> permitted = new IdentityHashMap<>();
        /**
         * Starts at one, so the first arrival at an idle door crosses at once.
         */
        double credit = 1;
    }
}
