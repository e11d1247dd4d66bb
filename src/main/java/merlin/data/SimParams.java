package merlin.data;

import java.io.Serializable;

import merlin.actions.InfernoGeomBuilder;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** The simulation parameters of a model. */
public class SimParams implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Steering mode (true) or SFPE mode (false). */
	public boolean reactiveSteering = true;
	/** Tolerances used when building the navigation mesh from the geometry. */
	public double edgeError = 0.01;
	public double faceError = 0.001;
	/** SFPE mode: use the profiles' own fundamental diagram and speeds instead of the SFPE ones. */
	public boolean useProfileFundamental = false;
	public boolean useAdvancedProfileSpeeds = false;
	/** SFPE mode: the least fraction of the free speed an occupant keeps in dense crowds. */
	public double minSFPEVelFrac = 0.15;
	public boolean enableVehicleLateralMovementVis = false;
	/** Time between steering updates. */
	public UnitDouble dtSteerUpdate = new UnitDouble(0.1, SI.SECOND);

	/** The settings of the navigation mesh builder: points closer than the edge tolerance are welded. */
	public InfernoGeomBuilder.Param getMeshBuilderParams() {
		return new InfernoGeomBuilder.Param(edgeError);
	}
}
