package merlin.data;

import java.io.Serializable;

import merlin.actions.InfernoGeomBuilder;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.nmt.Face;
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
	/** Stop the simulation at runTimeMax. */
	public boolean runTimeMaxFlag = false;
	public UnitDouble runTimeMax = new UnitDouble(3600, SI.SECOND);
	public boolean showVis = false;
	/** Steering mode: limit door flow rates with queues (specificFlowSteering per metre of door width). */
	public boolean useDoorQueues = false;
	public UnitDouble specificFlowSteering = SIUS.newud(1.32, 12);
	public boolean doorFlowDensityFlag = false;
	/** SFPE mode: the highest density (occupants per area). */
	public UnitDouble densityMax = SIUS.newud(0.28, 3);
	public boolean handleCollisions = true;
	/** Deprecated (files before 1.39): keep occupants apart; replaced by the profiles' social distance. */
	public boolean forceSeparation = false;
	public UnitDouble doorBoundaryLayer = new UnitDouble(0.15, SI.METER);
	public UnitDouble dtCSV = new UnitDouble(1, SI.SECOND);
	public UnitDouble dtSim = new UnitDouble(0.025, SI.SECOND);
	public UnitDouble dtVis = new UnitDouble(0.25, SI.SECOND);
	public UnitDouble dtStatus = new UnitDouble(1, SI.SECOND);
	/** 0 for no snapshots. */
	public UnitDouble dtSnapshot = new UnitDouble(0, SI.SECOND);
	public boolean socialDistanceEnable = false;
	public UnitDouble socialDistance = new UnitDouble(1.8288, SI.METER);
	public double minFlowrateFactor = 0.1;
	public UnitDouble maxTrimError = new UnitDouble(0.1, SI.METER);
	public UnitDouble lowSpeedThreshold = new UnitDouble(0.1, SI.METER.divide(SI.SECOND));
	public boolean occCSVFileAsOne = false;
	public boolean writeOccParamsFile = false;
	public boolean measurementRegionSeekSpeed = false;
	/** Read smoke data (FDS Plot3D) for the occupants' speeds and hypoxia. */
	public boolean smvDataEnable = false;
	public String smvDataFileName = "";
	public UnitDouble hypoxiaLimit = new UnitDouble(0, Unit.ONE);
	public UnitDouble attractorDefaultIdleTime = new UnitDouble(10, SI.SECOND);
	public UnitDouble occTargetConflictResolveTime = new UnitDouble(5, SI.SECOND);

	/** How the faces of rooms are triangulated for display. */
	public Face.RefinementOptions getFaceRefinementOptions() {
		return new Face.RefinementOptions();
	}

	/** The settings of the navigation mesh builder: points closer than the edge tolerance are welded. */
	public InfernoGeomBuilder.Param getMeshBuilderParams() {
		return new InfernoGeomBuilder.Param(edgeError);
	}
}
