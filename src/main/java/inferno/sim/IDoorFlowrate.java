package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;

/**
 * The flowrate (persons per second) a door lets through.
 */
public interface IDoorFlowrate extends Serializable {
    /** Specific flow of doors in the SFPE model (pers/s/m of effective width). */
    public static final double SFPE_MAX_SPECIFIC_FLOW = 1.32;

    /** No limit. */
    public static final IDoorFlowrate UNLIMITED = new Fixed(Double.POSITIVE_INFINITY);

    /** The simulation's maximum specific flowrate times the door width. */
    public static final IDoorFlowrate SPECIFIC_FLOW = new IDoorFlowrate() {
        private static final long serialVersionUID = 1L;

        @Override
        public double getFlowrate(KB kb, DoorQueue dq, DoorDir dir) {
            return kb.getParams().specific_flowrate_max * dq.getEffWidth();
        }

        @Override
        public boolean isFinite(KB kb) {
            return Double.isFinite(kb.getParams().specific_flowrate_max);
        }
    };

    /** The SFPE maximum specific flow times the door width. */
    public static final IDoorFlowrate SFPE_SPECIFIC_FLOW = new IDoorFlowrate() {
        private static final long serialVersionUID = 1L;

        @Override
        public double getFlowrate(KB kb, DoorQueue dq, DoorDir dir) {
            return SFPE_MAX_SPECIFIC_FLOW * dq.getEffWidth();
        }

        @Override
        public boolean isFinite(KB kb) {
            return true;
        }
    };

    /**
     * SFPE flow from the density of the room the occupants come from: Fs = S * D with S = 1.40 (1 - 0.266 D),
     * capped by the SFPE maximum specific flow.
     */
    public static final IDoorFlowrate SFPE_FROM_DENSITY = new IDoorFlowrate() {
        private static final long serialVersionUID = 1L;

        @Override
        public double getFlowrate(KB kb, DoorQueue dq, DoorDir dir) {
            ANode src = dq.getAdjNode(dq.dest(dir));
            double density = 0;
            if (src != null && src.getArea() > 0) {
                density = Math.min(src.getNumOccupants() / src.getArea(), kb.getParams().density_max);
            }
            // below 0.54 pers/m^2 occupants walk freely; use that density so a queue still drains
            density = Math.max(density, 0.54);
            double fs = 1.40 * (1 - 0.266 * density) * density;
            return Math.max(Math.min(fs, SFPE_MAX_SPECIFIC_FLOW), 0.1) * dq.getEffWidth();
        }

        @Override
        public boolean isFinite(KB kb) {
            return true;
        }
    };

    /** @return persons per second through the door in the direction */
    public double getFlowrate(KB kb, DoorQueue dq, DoorDir dir);

    /** True if the flowrate limits the flow (agents queue). */
    public boolean isFinite(KB kb);

    /** A fixed total flowrate. */
    public static class Fixed implements IDoorFlowrate {
        private static final long serialVersionUID = 1L;

        public final double flowrate;

        public Fixed(double flowrate) {
            this.flowrate = flowrate;
        }

        @Override
        public double getFlowrate(KB kb, DoorQueue dq, DoorDir dir) {
            return flowrate;
        }

        @Override
        public boolean isFinite(KB kb) {
            return Double.isFinite(flowrate);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Fixed && ((Fixed) obj).flowrate == flowrate;
        }

        @Override
        public int hashCode() {
            return Double.hashCode(flowrate);
        }
    }
}
