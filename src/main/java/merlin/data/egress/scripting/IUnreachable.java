package merlin.data.egress.scripting;

import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

/** Why a destination cannot be reached from a place. */
public interface IUnreachable {
	/** The error to report for the object (occupant, occupant source, ...) that cannot reach the destination. */
	SimError getError(IMerlinObj source);
}
