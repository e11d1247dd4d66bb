/*
 * Supplies the colors, line widths, stipple patterns and face options that the egress views use to
 * draw each primitive type, on top of a native display-properties base. getEdgeProps and
 * getFaceProps each pick a color from the primitive type, the current coloring modes and an
 * optional per-object color. They then replace its alpha with one derived from the caller's
 * opacity. The room and target coloring modes are kept here as mutable state, as are the draw
 * options for stairs, doors (bitmasks) and blockages (an enum set). As an event observer it
 * refreshes display tolerances from preferences, keeps registered materials in step with material
 * events and drops its cached target-priority range when targets change.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.EnumSet;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.material.Material;
import merlin.geom.IMerlinDispProps;
import merlin.mv.MerlinColors;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.DefNativeDisplayProps;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

public class MerlinDispProps extends DefNativeDisplayProps implements IMerlinDispProps, IEventObserver {
	public static final Color DOORWAY_COLOR = new Color(0.9f, 0.7f, 0.0f, 1.0f);
	public static final Color CORRIDOR_COLOR = new Color(0.9f, 0.7f, 0.6f, 1.0f);
	public static final Color STAIR_EDGE_COLOR = Color.BLACK;
	public static final Color GOAL_COLOR = new Color(50, 255, 50);
	public static final Color FLOOR_COLOR = new Color(0.7f, 0.7f, 0.9f, 1.0f);
	public static final Color QUEUE_COLOR = new Color(255, 180, 105);
	public static final Color OCC_TARGET_EDGE_COLOR = Color.BLACK;
	
	/**
	 * prefId is set independently of declaration order (SET_COLOR has 1, OCC_DENSITY has 0), so it
	 * does not match ordinal().
	 */
	public static enum ColorRoomsBy {
		SET_COLOR(1, Intl.intl("Default"), Intl.intl("Show the color set on each room.")),
		OCC_DENSITY(0, Intl.intl("By Occupant Density"), Intl.intl("Use an intensity map to show number of occupants/room area.")),
		MIXED(2, Intl.intl("Mixed"), Intl.intl("If no occupants in a room, use room color; otherwise, use occupant density.")),
		TYPE(3, Intl.intl("By Room Type"), Intl.intl("Color by the type of room, such as \"normal\" or \"refuge\"."));
		public final String desc;
		public final String longDesc;
		public final int prefId;
		ColorRoomsBy(int prefId, String desc, String longDesc) {
			this.desc = desc;
			this.longDesc = longDesc;
			this.prefId = prefId;
		}
	}
	
	public static enum ColorOccTargetsBy {
		DEFAULT(0, Intl.intl("Default"), Intl.intl("Show the default Occupant Target color.")),
		PRIORITY(1, Intl.intl("By Priority"), Intl.intl("Use a color map to show the priorities of the targets.")),
		;
		
		public final String desc;
		public final String longDesc;
		public final int prefId;
		ColorOccTargetsBy(int prefId, String desc, String longDesc) {
			this.desc = desc;
			this.longDesc = longDesc;
			this.prefId = prefId;
		}
	}
	
	/**
	 * As with the other modes, prefId does not follow declaration order; SET_COLOR carries 9.
	 */
	public static enum ColorAgentsBy {
		 DEFAULT(0, Intl.intl("Default")),
		 SET_COLOR(9, Intl.intl("By Occupant Color")),
		 MOVEMENT_GROUP(1, Intl.intl("By Movement Group")),
		 MOVEMENT_GROUP_TEMPLATE(2, Intl.intl("By Movement Group Template")),
		 BEHAVIOR(3, Intl.intl("By Behavior")),
		 PROFILE(4, Intl.intl("Profile")),
		 ;
		
		public final String desc;
		public final int prefId;
		ColorAgentsBy(int prefId, String desc) {
			 this.desc = desc;
			 this.prefId = prefId;
		 }
	 }
	
	/**
	 * Model data read when coloring by occupant density and when scanning occupant target
	 * priorities.
	 */
	private MerlinData d_md;
	/**
	 * Palette that supplies the boundary color for blockage, boundary and blockage-search edges.
	 */
	private final MerlinColors d_colors; 
	
	private ColorRoomsBy d_colorRoomsByType;
	private ColorOccTargetsBy d_colorOccTargetByType;
	
	/** Bitmask flags for drawing corridors/stairs **/
	private int d_stairDrawOptions;
	/** Bitmask flags for drawing doors **/
	private int d_doorDrawOptions;
	/** Combination of blockage drawing options from IMerlinDispProps **/
	private EnumSet<BlockageOptions> d_blockageDrawOptions;

	/**
	 * Starts with rooms in their set color, targets in the default color, stair mask 3, door mask
	 * 1 and no blockage options, then reads the edge and face error tolerances from preferences.
	 */
	public MerlinDispProps(MerlinData md, MerlinColors colors) {
		super();
		this.d_md = md;
		this.d_colors = colors;
		
		d_colorRoomsByType = ColorRoomsBy.SET_COLOR;
		d_colorOccTargetByType = ColorOccTargetsBy.DEFAULT;

		d_stairDrawOptions = 3;
		d_doorDrawOptions = 1;
		d_blockageDrawOptions = EnumSet.noneOf(BlockageOptions.class);
		
		updateDisplayError();
	}
	
	/**
	 * Copies the edge and face display error values from preferences into the base class; runs at
	 * construction and again in update when preferences change.
	 */
	private void updateDisplayError() {
		setCurveError(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
		setFaceError(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
	}
	
	public void setColorRoomsBy(ColorRoomsBy cb) {
		d_colorRoomsByType = cb;
	}
	
	public ColorRoomsBy getColorRoomsBy() {
		return d_colorRoomsByType;
	}
	
	public void setColorOccTargetsBy(ColorOccTargetsBy cb) {
		d_colorOccTargetByType = cb;
	}
	
	public ColorOccTargetsBy getColorOccTargetsBy() {
		return d_colorOccTargetByType;
	}
	
	/**
	 * Builds the edge display setup (color, stipple pattern and line width) for the given primitive type.
	 * 
	 * @param primOpacity scales the opacity value of the color from getLineColor.
	 */
	public IPrimProps getEdgeProps(IMerlinObj obj, EgressType primType, Color setColor, float primOpacity) {
		// Width, color and stipple are each chosen by a switch on primType; a BLOCKAGE edge, for
		// example, comes out 2 wide, boundary-colored and stippled.
		double lineWidth = getLineWidth(primType);
		Color c = getLineColor(primType,setColor);
		int stipple = getLineStipple(primType);
		// Resolve final color, handling alpha if needed.
		c = applyAlpha(c, primOpacity);
		return new IPrimProps.Edge(c, lineWidth, stipple, 0);
	}
	/**
	 * Only BLOCKAGE gets a non-default stipple pattern.
	 */
	private static int getLineStipple(EgressType primType) {
		switch (primType) {
		case BLOCKAGE:
			return IPrimProps.Edge.makeStipple(1, (short)0xff00);
		default:
			return IPrimProps.Edge.DEF_STIPPLE;
		}
	}
	private static double getLineWidth(EgressType primType) {
		switch (primType) {
		case BLOCKAGE:case BOUNDARY:
			return 2d;
		case EXIT_DOOR:
			return 5d;
		case THIN_DOOR:
			return 3d;
		case QUEUE_PATH:
			return 5d;
		case QUEUE_SERV:
			return 2d;
		case OCC_TARGET:
			return 2d;
		case BLOCKAGE_SEARCH:
		default:
			return 1;
		}
	}
	/**
	 * A non-null setColor replaces the default only for exit doors, thin doors and the two queue
	 * types. Blockage, boundary and blockage-search edges always take the palette boundary color.
	 * Occupant targets and corridors are always black.
	 */
	private Color getLineColor(EgressType primType, Color setColor) {
		switch (primType) {
		case BLOCKAGE:case BOUNDARY:
		case BLOCKAGE_SEARCH: // offset blockage
			return d_colors.getColor(MerlinColors.BOUNDARY_COLOR);
		case EXIT_DOOR:
			return setColor != null ? setColor : GOAL_COLOR;
		case THIN_DOOR:
			return setColor != null ? setColor : DOORWAY_COLOR;
		case QUEUE_PATH:
		case QUEUE_SERV:
			return setColor != null ? setColor : QUEUE_COLOR;
		case OCC_TARGET:
			return OCC_TARGET_EDGE_COLOR;
		case CORRIDOR:
			return STAIR_EDGE_COLOR;
		case THICK_DOOR:
		default:
			return Color.WHITE;
		}
	}
	
	/**
	 * Only BLOCKAGE_SEARCH faces get a nonzero options value; every other type gets 0.
	 */
	private int getFaceOptions(IMerlinObj obj, EgressType primType) {
		switch (primType) {
		case BLOCKAGE_SEARCH:
			return 2;
		}
		return 0;
	}
	/**
	 * Builds the polygon display setup (coloring and material) for the given primitive type.
	 * 
	 * @param primType
	 * @param primOpacity scales the opacity value of the color from getFaceColor.
	 */
	public IPrimProps getFaceProps(IMerlinObj obj, EgressType primType, IMaterial material, Color setColor, float primOpacity) {
		Color c = getFaceColor(obj, primType, setColor);
		// Resolve final color, handling alpha if needed.
		c = applyAlpha(c, primOpacity);
		return new IPrimProps.Face(c, material, getFaceOptions(obj, primType));
	}
	/**
	 * Room and corridor colors depend on the room coloring mode and occupant target colors on the
	 * target mode. Everything else, and any room or corridor that falls through, goes to the type
	 * switch at the end, where setColor takes priority over the default.
	 */
	private Color getFaceColor(IMerlinObj obj, EgressType primType, Color setColor) {
		if (primType == EgressType.ROOM || primType == EgressType.CORRIDOR) {
			// check to show occupancy color colormap
			if (d_colorRoomsByType == ColorRoomsBy.OCC_DENSITY || d_colorRoomsByType == ColorRoomsBy.MIXED) {
				// The cast requires obj to implement IEgressOccupiable whenever rooms are colored
				// by density or in mixed mode.
				IEgressOccupiable occ = (IEgressOccupiable)obj;
				IOccArea oa = occ.getOccupancy().getOccDensity(d_md.occAreas);
				double den = 0.0;
				// A room whose occupant area is the default one keeps den at 0.
				if (!d_md.occAreas.isDefault(oa)) {
					Unit ostiArea = SIUS.getInstance().getOccDensity();
					double densityM = oa.getArea().getValue(ostiArea);
					double minDensityM = d_md.occAreas.getMinDensity().getValue(ostiArea);
					double maxDensityM = d_md.occAreas.getMaxDensity().getValue(ostiArea);
					// Density is normalized against the model-wide min and max and then inverted,
					// so the densest rooms map to 0; e.g. min 0.5, max 2.5 and density 1.0 give 1
					// - 0.5/2 = 0.75.
					den = 1.0-((densityM-minDensityM)/(maxDensityM-minDensityM));
				}
				if (d_colorRoomsByType == ColorRoomsBy.OCC_DENSITY) return IntensityColorMap.color(den, 1);
				// In MIXED mode a nonzero den uses the color map; den 0 falls through, so the room
				// or corridor gets its set or default color.
				if (den != 0) return IntensityColorMap.color(den, 1);
				// else fall-through
			} else if (d_colorRoomsByType == ColorRoomsBy.TYPE) {
				IEgressOccupiable occ = (IEgressOccupiable)obj;
				// A room counts as a refuge when its tags contain "safe", and is then drawn green.
				boolean refuge = occ.getTags().contains("safe");
				return refuge ? Color.GREEN : FLOOR_COLOR;
			}
			// fall-through
		}
		else if (primType == EgressType.OCC_TARGET) {
			switch (this.d_colorOccTargetByType) {
			case DEFAULT:
				return Color.PINK;
			case PRIORITY:
				// obj must be an OccTarget when targets are colored by priority.
				OccTarget occ = (OccTarget)obj;
				double priority = occ.get(OccTarget.PRIORITY).doubleValue();
				double[] range = getOccTargetPriorityRange();
				// Priority is scaled linearly over the cached range: with range [1, 5], priority 3
				// gives (3 - 1) / (5 - 1) = 0.5. A range whose top is 0 or whose ends are equal
				// gives intensity 0.
				double intensity = (range[1] == 0 || range[1] == range[0]) ? 0 : (priority - range[0]) / (range[1] - range[0]);
				return IntensityColorMap.color(intensity, 1);
			default: assert false;
			}
		}
		
		switch (primType) {
		case BLOCKAGE:case BLOCKAGE_SEARCH:
			return setColor != null ? setColor : Color.WHITE;
		case EXIT_DOOR:
			return setColor != null ? setColor : GOAL_COLOR;
		case QUEUE_PATH:case QUEUE_SERV:
			return setColor != null ? setColor : QUEUE_COLOR;
		case CORRIDOR:
			return setColor != null ? setColor : CORRIDOR_COLOR;
		case THICK_DOOR:
			return setColor != null ? setColor : DOORWAY_COLOR;
		case ROOM:
			return setColor != null ? setColor : FLOOR_COLOR;
		default:
			return Color.WHITE;
		}
	}
	/**
	 * Cached [min, max] of all occupant target priorities; null until first needed, and reset to
	 * null by update when targets are added, removed or change priority.
	 */
	private double[] d_occTargetPriorityRange;
	/**
	 * Scans every occupant target once to fill the cache, then returns the same array until update
	 * clears it.
	 */
	private synchronized double[] getOccTargetPriorityRange() {
		if (d_occTargetPriorityRange != null) return d_occTargetPriorityRange;
		double minVal = Double.POSITIVE_INFINITY, maxVal = Double.NEGATIVE_INFINITY;
		for (OccTarget t : d_md.occTargets.flatten(OccTarget.class)) {
			double p = t.get(OccTarget.PRIORITY).doubleValue();
			if (p < minVal) minVal = p;
			if (p > maxVal) maxVal = p;
		}
		d_occTargetPriorityRange = new double[] { minVal, maxVal };
		return d_occTargetPriorityRange;
	}
	/**
	 * Opacity runs 0 to 1 and is truncated onto 0–255, e.g. 0.5 gives 127. A new Color is built
	 * only when that alpha differs from the current one; otherwise the argument is returned as is.
	 */
	public static Color applyAlpha(Color c, float opacity) {
		int alpha = (int)(opacity * 255);
		if (alpha != c.getAlpha())
			c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
		return c;
	}
	
	/**
	 * Sets or clears the given bits in the stair mask; e.g. enabling 4 on the initial 3 gives 7,
	 * and disabling 1 from 3 gives 2.
	 */
	public void setStairDrawOptions(int options, boolean enabled) {
		if (enabled) d_stairDrawOptions |= options;
		else d_stairDrawOptions &= ~options;
	}

	/**
	 * Returns the same mask that setStairDrawOptions changes.
	 */
	public int getCorridorDrawOptions() {
		return d_stairDrawOptions;
	}
	
	public void setDoorDrawOptions(int options, boolean enabled) {
		if (enabled) d_doorDrawOptions |= options;
		else d_doorDrawOptions &= ~options;
	}

	public int getDoorDrawOptions() {
		return d_doorDrawOptions;
	}

	/**
	 * Adds or removes all the given options at once; getBlockageOptions returns this same set
	 * object, not a copy.
	 */
	public void setBlockageOptions(EnumSet<BlockageOptions> options, boolean enabled) {
		if (enabled) d_blockageDrawOptions.addAll(options);
		else d_blockageDrawOptions.removeAll(options);
	}
	
	public EnumSet<BlockageOptions> getBlockageOptions() {
		return d_blockageDrawOptions;
	}

	/**
	 * Handles a preference change first, then material additions, removals and changes in that
	 * order. It clears the priority cache only when targets are added or removed, or change on the
	 * general or PRIORITY channel.
	 */
	@Override
	public void update(Events events) {
		if (events.getEvents(MerlinData.class, new Class<?>[0]).containsChange(MerlinData.PREFS_CHANGED))
			this.updateDisplayError();
		
		IEventRecord<Material> texEvts = events.getEvents(Material.class, new Class<?>[0]);
		for (Material tadded : texEvts.getAddedObjs()) {
			registerMat(tadded);
		}
		for (Material tremoved : texEvts.getRemovedObjs()) {
			removeMat(tremoved);
		}
		for (Material tchanged : texEvts.getChangedObjs()) {
			updateMat(tchanged);
		}
		
		// Invalidate the cached priority range when targets or their priorities change
		IEventRecord<OccTarget> tevts = events.getEvents(OccTarget.class, new Class<?>[0]);
		if (tevts.hasAddedObjs() || tevts.hasRemovedObjs() || tevts.hasChangedObjs(new Object[]{EventChannel.EVT_GENERAL, OccTarget.PRIORITY})) {
			d_occTargetPriorityRange = null;
		}
	}
}
