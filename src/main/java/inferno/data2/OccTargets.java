package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** All occupant targets of the model and who holds them. */
public class OccTargets implements Serializable {

	static final long serialVersionUID = 1L;

	private final List<OccTarget> d_targets = new ArrayList<>();

	public void add(OccTarget target) {
		d_targets.add(target);
	}

	/** called once all targets are added: orders them by id */
	public void initTargets() {
		// List.sort is stable, so targets with equal ids keep the order they were added in.
		d_targets.sort(Comparator.comparingInt(t -> t.id));
	}

	public List<OccTarget> getAll() {
		return Collections.unmodifiableList(d_targets);
	}

	/** the targets the agent holds */
	public synchronized List<OccTarget> getReservations(OccAgent occ) {
		List<OccTarget> result = new ArrayList<>();
		for (OccTarget t : d_targets) {
			if (t.isReserved(occ))
				result.add(t);
		}
		return result;
	}

	/** the agent takes the target, unless another agent holds it */
	public synchronized boolean reserve(KB kb, OccAgent occ, OccTarget target) {
		// Reserving a target the same agent already holds succeeds again.
		if (!target.isAvailable(occ))
			return false;
		target.setReservedBy(occ);
		return true;
	}

	public synchronized void cancelReservation(KB kb, OccAgent occ, OccTarget target) {
		if (target.isReserved(occ))
			target.setReservedBy(null);
	}

	/** releases the agent's targets: those it stands at (inUse) and/or those it has not reached yet (pending) */
	public synchronized void cancelReservations(KB kb, OccAgent occ, boolean inUse, boolean pending) {
		for (OccTarget t : d_targets) {
			if (!t.isReserved(occ))
				continue;
			// Uses the occupant's current location, so one call can free a target it stands at and
			// keep one it is still walking to.
			boolean at = t.asSeekArea().contains(kb, occ.getLoc());
			if (at ? inUse : pending)
				t.setReservedBy(null);
		}
	}
}
