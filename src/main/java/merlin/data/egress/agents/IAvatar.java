package merlin.data.egress.agents;

import java.io.Serializable;

/** The 3D model drawn for an occupant or vehicle in the results. */
public interface IAvatar extends Serializable {
}
