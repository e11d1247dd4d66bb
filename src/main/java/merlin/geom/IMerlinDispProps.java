package merlin.geom;

import java.awt.Color;
import java.util.EnumSet;

import merlin.data.IMerlinObj;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;

/** The editor's display settings: how each kind of model primitive is drawn. */
public interface IMerlinDispProps extends IDisplayProps {
	/** The kinds of model primitives drawn differently. */
	enum EgressType {
		ROOM, CORRIDOR, BOUNDARY, DOOR, THIN_DOOR, THICK_DOOR, EXIT_DOOR, BLOCKAGE, BLOCKAGE_SEARCH, QUEUE_PATH, QUEUE_SERV, OCC_TARGET, WAYPOINT, AGENT
	}

	/**
	 * Returned as a set, so several options can apply at once.
	 */
	enum BlockageOptions {
		/** Also draw the search geometry made from imported (CAD) geometry. */
		SHOW_CAD_SEARCH
	}

	/** @param setColor the object's own color, null for the default of the type; primOpacity scales the opacity. */
	IPrimProps getEdgeProps(IMerlinObj obj, EgressType primType, Color setColor, float primOpacity);

	/**
	 * Takes the same arguments as getEdgeProps, plus the material of the face.
	 */
	IPrimProps getFaceProps(IMerlinObj obj, EgressType primType, IMaterial material, Color setColor, float primOpacity);

	EnumSet<BlockageOptions> getBlockageOptions();
}
