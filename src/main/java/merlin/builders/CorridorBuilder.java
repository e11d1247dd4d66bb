/*
 * Collects the points, widths and termination criteria of a straight corridor, then turns them
 * into a room and two end doors. In two point mode the end is the stored point 2. In one point
 * mode the end is computed from points 0 and 1, the slope and the criteria. Each setter fires its
 * own key plus VALIDITY_CHANGES as one batch. finish checks isValid, builds a quad face and two
 * doors, adds them to the active floor in one undoable write, then clears the points and fires
 * COMPLETED.
 */
package merlin.builders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.SimpleOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;

/**
 * Builds a straight corridor (ramp) with a door at each end. Two point mode: from point 0 to point 2. One point mode:
 * from point 0 toward point 1 until the termination criteria are met. Subclasses (stairs) give the slope and the room.
 */
public class CorridorBuilder extends MerlinProps {
	public enum Mode { ONE_POINT, TWO_POINT }

	public static final Object VALIDITY_CHANGES = "CorridorBuilder.VALIDITY_CHANGES";
	public static final Object POINT_SET = "CorridorBuilder.POINT_SET";
	public static final Object WIDTH_CHANGED = "CorridorBuilder.WIDTH_CHANGED";
	public static final Object DOOR1_WIDTH_CHANGED = "CorridorBuilder.DOOR1_WIDTH_CHANGED";
	public static final Object DOOR2_WIDTH_CHANGED = "CorridorBuilder.DOOR2_WIDTH_CHANGED";
	public static final Object TERM_CRITERIA_CHANGED = "CorridorBuilder.TERM_CRITERIA_CHANGED";
	public static final Object COMPLETED = "CorridorBuilder.COMPLETED";

	protected final MerlinData d_data;
	private final Mode d_mode;
	/**
	 * Slot 0 is the start, slot 1 the direction point and slot 2 the end. In one point mode
	 * getPoint computes slot 2 and does not read it.
	 */
	private final Point3d[] d_points = new Point3d[3];
	private UnitDouble d_width = new UnitDouble(1.2, Geometry.LENGTH_UNIT);
	private UnitDouble d_door1Width = EgressCorridor.DOOR_STAIR_WIDTH;
	private UnitDouble d_door2Width = EgressCorridor.DOOR_STAIR_WIDTH;
	/**
	 * By default the run is 5 whatever the slope, because RunTermCrit returns its run unchanged.
	 */
	private CorridorUtil.ITermCriteria d_term = new CorridorUtil.RunTermCrit(5);

	public CorridorBuilder(MerlinData md, Mode mode) {
		d_data = md;
		d_mode = mode;
	}

	public Mode getMode() {
		return d_mode;
	}

	/** Point 0: start, 1: direction (one point mode), 2: end; in one point mode the end follows from the criteria. */
	public Point3d getPoint(int i) {
		if (i == 2 && d_mode == Mode.ONE_POINT)
			return computeEnd();
		return d_points[i];
	}

	/** commit: the user fixed the point (else it follows the cursor); either way it is the current point. */
	public void setPoint(int i, Point3d p, boolean commit) {
		// Storing null clears the slot; finish clears all three slots this way.
		d_points[i] = p;
		changed(POINT_SET);
	}

	public UnitDouble getWidth() { return d_width; }
	public UnitDouble getDoor1Width() { return d_door1Width; }
	public UnitDouble getDoor2Width() { return d_door2Width; }
	public CorridorUtil.ITermCriteria getTermCriteria() { return d_term; }

	public void setWidth(UnitDouble w) { d_width = w; changed(WIDTH_CHANGED); }
	public void setDoor1Width(UnitDouble w) { d_door1Width = w; changed(DOOR1_WIDTH_CHANGED); }
	public void setDoor2Width(UnitDouble w) { d_door2Width = w; changed(DOOR2_WIDTH_CHANGED); }
	public void setTermCriteria(CorridorUtil.ITermCriteria term) { d_term = term; changed(TERM_CRITERIA_CHANGED); }

	/**
	 * Both events are sent between pause and resume, so listeners handle the specific change and
	 * the validity change together.
	 */
	private void changed(Object key) {
		pause();
		firePropChanged(key);
		firePropChanged(VALIDITY_CHANGES);
		resume();
	}

	/** Rise per horizontal run for the one point mode (0: level corridor). */
	protected double getSlope() {
		// The base corridor is level; subclasses return a nonzero rise per run, so computeEnd
		// lifts the end point.
		return 0;
	}

	/**
	 * Only the horizontal direction from p0 to p1 counts; the z of p1 is ignored. Example: p0
	 * (0,0,0), p1 (3,4,7), run 5 and slope 0 give dir (0.6,0.8) and end (3,4,0). With slope 0.5
	 * the end z is 2.5.
	 */
	private Point3d computeEnd() {
		Point3d p0 = d_points[0], p1 = d_points[1];
		if (p0 == null || p1 == null || d_term == null)
			return null;
		Vector3d dir = new Vector3d(p1.x - p0.x, p1.y - p0.y, 0);
		double run = d_term.getRun(getSlope());
		// There is no end when p1 sits directly above or on p0, or when the criteria give NaN, as
		// RiseTermCrit does on a level corridor.
		if (dir.lengthSquared() < 1e-12 || Double.isNaN(run))
			return null;
		dir.normalize();
		return new Point3d(p0.x + dir.x * run, p0.y + dir.y * run, p0.z + run * getSlope());
	}

	public boolean isValid() {
		Point3d p0 = getPoint(0), p2 = getPoint(2);
		// The endpoints must be apart horizontally, so a purely vertical segment is invalid. The
		// width must be positive.
		return p0 != null && p2 != null && Math.hypot(p2.x - p0.x, p2.y - p0.y) > 1e-6
				&& d_width != null && d_width.getValue(Geometry.LENGTH_UNIT) > 0;
	}

	/** The room for the corridor (stairs override). */
	protected EgressCorridor newRoom(String name) {
		return new EgressCorridor(name);
	}

	public void finish(Component c) {
		if (!isValid())
			return;
		Point3d p0 = getPoint(0), p2 = getPoint(2);
		double w = d_width.getValue(Geometry.LENGTH_UNIT);
		// This is the horizontal perpendicular to the axis, turned left: an axis along +x gives a
		// side along +y.
		Vector3d side = new Vector3d(-(p2.y - p0.y), p2.x - p0.x, 0);
		side.normalize();
		// Example: p0 (0,0,0), p2 (4,0,0) and w 1.2 give a (0,0.6), b (4,0.6), cc (4,-0.6) and d
		// (0,-0.6).
		Point3d a = offset(p0, side, w / 2), b = offset(p2, side, w / 2), cc = offset(p2, side, -w / 2), d = offset(p0, side, -w / 2);
		Vector3d n = new Vector3d();
		// For that example, (4,0,0) x (0,-1.2,0) = (0,0,-4.8). It is negated next, so the face
		// normal points up.
		n.cross(new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z), new Vector3d(d.x - a.x, d.y - a.y, d.z - a.z));
		if (n.z < 0)
			n.negate();
		n.normalize();
		Model model = new Model();
		model.addPolygonFace(0, new Plane3d(n, a), n.z >= 0 ? new Point3d[] { a, d, cc, b } : new Point3d[] { a, b, cc, d });
		// Corridors on every floor are counted, including instances of subclasses. Three existing
		// ones give "Corridor 04".
		final String name = String.format("%s %02d", Intl.intl("Corridor"), d_data.floors.flatten(EgressCorridor.class).size() + 1);
		final EgressCorridor room = newRoom(name);
		room.setModel(model);
		final List<ICompElement> objs = new ArrayList<>();
		objs.add(room);
		objs.add(door(name + "_door1", p0, side, w, d_door1Width));
		objs.add(door(name + "_door2", p2, side, w, d_door2Width));
		// The objects are built before the op and captured by it. The finally block ends the undo
		// entry and the write even if adding throws.
		UIHook.run(c, "CorridorBuilder.finish", new SimpleOp((app, md) -> {
			md.beginWrite();
			Undo.begin(Intl.intl("Add Corridor"));
			try {
				Floor floor = md.floors.getActive();
				Composite<? super ICompElement> parent = floor;
				AddObject.add(md, parent, objs); // joining the model connects the room and its doors
			} finally {
				Undo.end(md);
				md.endWrite();
			}
		}), 0);
		// Clearing the points and sending COMPLETED happen as one batch, after the add was handed
		// to UIHook.
		pause();
		for (int i = 0; i < 3; i++)
			setPoint(i, null, false);
		firePropChanged(COMPLETED);
		resume();
	}

	private static Point3d offset(Point3d p, Vector3d dir, double d) {
		return new Point3d(p.x + dir.x * d, p.y + dir.y * d, p.z + dir.z * d);
	}

	/** A thin door across the corridor end, centered; DOOR_STAIR_WIDTH (negative) means the full width. */
	private static EgressDoor door(String name, Point3d p, Vector3d side, double corridorWidth, UnitDouble width) {
		double w = width.getValue(Geometry.LENGTH_UNIT);
		// A door wider than the corridor is also clamped to it: 1.5 on a 1.2 corridor gives 1.2.
		if (w <= 0 || w > corridorWidth)
			w = corridorWidth;
		// Example: a 0.9 door on a 1.2 corridor spans from +0.45 to -0.45 along the side, centered
		// on the end point.
		LineSeg ls = new LineSeg(offset(p, side, w / 2), offset(p, side, -w / 2));
		return new EgressDoor(name, false, null, null, new EgressDoor.DoorGeom(null, null, ls, ls, new Point3d[] { ls.p1, ls.p2 }, null, true));
	}
}
