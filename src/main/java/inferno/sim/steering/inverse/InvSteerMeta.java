/*
 * Final fields hold one agent's inverse-steering state for passing between steers: a
 * raised-priority window and filter, sensed memory, a memento, geometry and wall-stuck markers,
 * and lane leadership. isValidMeta checks against the world's current simulation time whether any
 * of it still carries information.
 */
package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;

/**Communication between invsteers*/
public class InvSteerMeta implements Serializable {
static final long serialVersionUID = 1L;
public final double tRaisedPriorityEnd, tRaisedPriorityBegin, tStuckOnWallsBegin;
public final Predicate<OccAgent> raisedPriorityFilter;
public final Senses.Memory senseMemory;
public final Memento memento;
public final boolean tightGeometry, isLaneLeader;
/**
 * The wall-stuck start time comes after tightGeometry in the argument order, unlike the field
 * declarations.
 */
public InvSteerMeta(double tRaisedPriorityEnd, double tRaisedPriorityBegin, Predicate<OccAgent> raisedPriorityFilter, Senses.Memory senseMemory, Memento memento, boolean tightGeometry, double stuckOnWallsBegin, boolean isLaneLeader) {
 this.senseMemory = senseMemory;
 this.tRaisedPriorityEnd = tRaisedPriorityEnd; this.tRaisedPriorityBegin = tRaisedPriorityBegin; this.raisedPriorityFilter = raisedPriorityFilter;
 this.memento = memento; this.tightGeometry = tightGeometry; this.tStuckOnWallsBegin = stuckOnWallsBegin; this.isLaneLeader = isLaneLeader;
}
/**
 * True if any part differs from its empty form; a NaN stuck-on-walls time means not stuck, and
 * isLaneLeader alone never makes this true.
 */
public boolean isValidMeta(KB world) {
 return this.tRaisedPriorityEnd > world.getCurrentSimTime() || this.tRaisedPriorityBegin > world.getCurrentSimTime() || !Filters.alwaysFalse(this.raisedPriorityFilter)
 || !this.senseMemory.isEmpty() || !this.memento.equals(Memento.DEFAULT) || this.tightGeometry || !Double.isNaN(this.tStuckOnWallsBegin);
}
public static class Memento implements Serializable {
static final long serialVersionUID = 1L;
public static final Memento DEFAULT = new Memento(false);
public final boolean separating;
public Memento(boolean separating) {this.separating = separating;}
/**
 * Compares only the separating flag, so any Memento(false) equals DEFAULT.
 */
@Override public boolean equals(Object obj) {return obj == this || (obj instanceof Memento && ((Memento)obj).separating == this.separating);}
}
}
