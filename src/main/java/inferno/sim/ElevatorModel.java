package inferno.sim;

import inferno.data2.ElevatorLevel;
import inferno.data2.IElevator;
import inferno.data2.Tri;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The elevators of the simulation and the groups of elevators that share calls.
 */
public class ElevatorModel implements Serializable {
    static final long serialVersionUID = 1L;

    private final List<IElevator> d_elevators = new ArrayList<>();

    private final List<Set<IElevator>> d_linked = new ArrayList<>();

    public void addElevator(IElevator elevator) {
        d_elevators.add(elevator);
    }

    public IElevator getElevator(int index) {
        return d_elevators.get(index);
    }

    public List<IElevator> getElevators() {
        return Collections.unmodifiableList(d_elevators);
    }

    /** Makes the elevators a group that answers calls together. */
    public void linkElevators(Collection<IElevator> elevators) {
        d_linked.add(new LinkedIdentityHashSet<>(elevators));
    }

    public Collection<Set<IElevator>> getLinkedElevators() {
        return Collections.unmodifiableList(d_linked);
    }

    /** The elevator that serves the level, or null. */
    public IElevator findElevator(ElevatorLevel level) {
        for (IElevator elevator : d_elevators) {
            if (elevator.getLevels().contains(level)) {
                return elevator;
            }
        }
        return null;
    }

    /** Sets the connections the path search follows out of each triangle: its neighbors across its edges. */
    public void initTriSearchConnections(Tri[] tris) {
        for (Tri tri : tris) {
            PathGen.SearchConnection[] conns = new PathGen.SearchConnection[tri.eu.length];
            for (int i = 0; i < conns.length; i++) {
                conns[i] = new PathGen.SearchConnection(tri.eu[i], i < tri.t.length ? tri.t[i] : null);
            }
            tri.searchConnections = conns;
        }
    }

    /** Called when the simulation starts; each elevator was already completed by its endInit(). */
    public void init() {
    }

    /** Advances every elevator by one time step. */
    public void update(KB kb, double dt) {
        for (IElevator elevator : d_elevators) {
            elevator.update(kb, dt);
        }
    }
}
