/*
 * Drives a RotateManip through three committed stages: a base point, an angle-base direction out
 * from the base, and an angle measured from that direction around an axis taken from the camera
 * view on activation. d_step and three commit flags track the stage. Mouse moves preview the
 * uncommitted stage, and left presses commit it. A left release applies the transform once the
 * manip reports canTransform. Both the angle base and the angle come from intersecting the pick
 * ray with the plane through the base, normal to the axis. RotateDisp redraws the base, the
 * reference and rotated rays clipped to the view frustum, and an arc.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.util.Arrays;
import java.util.Observable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

/**
 * Tool for rotating.
 */
public class RotateTool extends ATransformTool<RotateManip> {

	private final RotateDisp d_display;

	public RotateTool(ModelView mv) {
		super(mv, new RotateTool.Func());
		d_display = new RotateDisp();
	}
	
	public IDisplayable getDisplay() {
		return d_display;
	}
	
	@Override
	public void activate() {
		super.activate();

		//set rotation axis to the view normal
		final Camera cam = getView().getCamera();
		final Vector3d axis = cam.getViewVector();
		// Negating the view vector points the axis toward the viewer, so rotation happens in a
		// plane facing the screen.
		axis.negate();
		axis.normalize();
		props().setRotateAxis(axis);
	}
	
	@Override
	public void update(Observable o, Object arg) {
		// The display is rebuilt only when the manip reports a transform change, not on every
		// property notification.
		if (props().aPropChanged(TranslateManip.TRANSFORM_CHANGED)) {
			d_display.update();
		}
		super.update(o, arg);
	}
	
	@Override
	public void reset() {
		// Only the tool's own stage state is cleared here; the manip's base, axis and angle stay
		// as they were until the next setBase or setAngle.
		d_angleBase = null;
		d_angleCommitted = false;
		d_baseCommitted = false;
		d_angleBaseCommitted = false;
		d_step = STEP_SETBASE;
		d_display.update();
	}
	
	//===============================================================
	// BEGIN ROTATE TRANSFORMS
	//===============================================================
	
	private static final int STEP_SETBASE = 0;
	private static final int STEP_SETANGLEBASE = 1;
	private static final int STEP_SETANGLE = 2;
	private static final int STEP_TRANSFORM = 3;
	
	private Vector3d d_angleBase = null;
	private int d_step = STEP_SETBASE;
	private boolean d_angleBaseCommitted = false;
	private boolean d_baseCommitted = false;
	private boolean d_angleCommitted = false;
	
	private void setBase(UnitPoint3D base, boolean commit) {
		// A null base can never count as committed. It reverts the manip to its center base and
		// keeps the stage at STEP_SETBASE.
		d_baseCommitted = base != null && commit;
		d_step = base != null ? STEP_SETANGLEBASE : STEP_SETBASE;
		if (base == null) {
			props().setBaseToCenter();
		} else {
			props().setBase(base);
		}
	}
	
	private void setAngleBase(Vector3d angleBase, boolean commit) {
		d_angleBase = angleBase;
		d_angleBaseCommitted = commit && angleBase != null;
		d_step = d_angleBase != null ? STEP_SETANGLE : STEP_SETANGLEBASE;
		d_display.update();
	}
	
	private void setAngle(UnitDouble angle, boolean commit) {
		d_angleCommitted = angle != null && commit;
		// A null angle keeps the stage at STEP_SETANGLE and sets the manip to 0 degrees, so a
		// failed intersection shows no rotation rather than a stale one.
		d_step = angle == null ? STEP_SETANGLE : STEP_TRANSFORM;
		if (angle == null) {
			angle = new UnitDouble(0.0, NonSI.DEGREE_ANGLE);
		}
		props().setAngle(angle);
	}
	
	private Vector3d getAngleBase(UnitPoint3D p1, Point3d p2) {
		final Vector3d axis = props().getAxis();
		
		//intersect pick ray with the plane through the base, normal to the axis
		final Point3d p1a = p1.getPoint3dValue(Geometry.LENGTH_UNIT);
		final Plane3d plane = new Plane3d(axis, p1a);
		final CursorTool.Ray pickRay = getPickRay(p2);
		final Point3d isect = Inter3D.linePlaneIntersection(pickRay.begin, pickRay.dir,
			plane, 1e-6);
		// A ray parallel to the plane, or a hit on the base itself within 1e-6, gives no usable
		// direction. Returning null keeps the tool in the angle-base stage.
		if (isect == null || p1a.epsilonEquals(isect, 1e-6)) {
			//bad intersect
			return null;
		}
		
		return Util3D.vectorN(p1a, isect);
	}
	
	private void updateAngleBase(boolean commit) {
		setAngleBase(getAngleBase(props().getBase(), getP1().referenceSnap), commit);
	}
	
	private UnitDouble getAngle(UnitPoint3D p1, Point3d p2) {
		final Vector3d axis = props().getAxis();
		// d_angleBase must already be set, which the stage order guarantees, because it is the
		// zero reference of the angle.
		final Vector3d angleBase = d_angleBase;
		
		//intersect pick ray with the plane through the base, normal to the axis
		final Point3d p1a = p1.getPoint3dValue(Geometry.LENGTH_UNIT);
		final Plane3d plane = new Plane3d(axis, p1a);
		final CursorTool.Ray pickRay = getPickRay(p2);
		final Point3d isect = Inter3D.linePlaneIntersection(pickRay.begin, pickRay.dir,
			plane, 1e-6);
		if (isect == null || p1a.epsilonEquals(isect, 1e-6)) {
			//bad intersect
			return null;
		}
		
		// The signed angle runs from the angle base to the cursor direction about the axis. For
		// example, a cursor lying along the angle base gives 0 radians.
		final double angle = Util3D.angle(angleBase, Util3D.vectorN(p1a, isect), axis);
		return new UnitDouble(angle, SI.RADIAN);
	}
	
	private void updateAngle(boolean commit) {
		final UnitDouble angle = getAngle(props().getBase(), getP1().referenceSnap);
		setAngle(angle, commit);
	}
	
	protected static class Func extends ATransformTool.Func<RotateManip, RotateTool> {
		
		@Override
		public void mouseExited(RotateTool tool, MouseEvent e) {
			if (!tool.d_baseCommitted) {
				//remove base location feedback
				tool.setBase(null, false);
			}
		}
		
		@Override
		public void mouseMoved(RotateTool tool, MouseEvent e) {
			if (!tool.d_baseCommitted) {
				//set 1st point if not already set
				tool.setBase(tool.getFirstPoint(false), false);
			} else if (!tool.d_angleBaseCommitted) {
				tool.updateAngleBase(false);
			} else {
				// After the angle is committed, moves still recompute it and keep the commit flag
				// true. The manip follows the cursor until it transforms.
				tool.updateAngle(tool.d_angleCommitted);
			}
		}
		
		@Override
		public void mousePressed(RotateTool tool, MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			if (!tool.d_baseCommitted) {
				//snap to other objects on press and use that as the base
				tool.setBase(tool.getFirstPoint(true), true);	
			} else if (!tool.d_angleBaseCommitted) {
				// Presses use the press point P0, while moves use the current point P1.
				tool.setAngleBase(tool.getAngleBase(tool.props().getBase(), tool.getP0().referenceSnap), true);
			} else {
				final UnitDouble angle = tool.getAngle(tool.props().getBase(), tool.getP0().referenceSnap);
				tool.setAngle(angle, true);
			}
		}
		
		@Override
		public void mouseReleased(RotateTool tool, MouseEvent e) {
			final int pressedButton = e.getButton();
			if (pressedButton == MouseEvent.BUTTON1) {
				//if drag during angle base completion, use that as angle base
				tool.props().pause();
				// A drag past tolerance during the angle-base stage commits the release direction,
				// so one press, drag and release sets the base and the angle base together.
				if (tool.d_baseCommitted && !tool.d_angleBaseCommitted && tool.dragAboveTolerance(0)) {
					tool.updateAngleBase(true);
				}
				
				//apply the rotation once it is complete
				if (tool.props().canTransform()) {
					tool.props().transform(e.getComponent());
				}
				tool.props().resume();
			}
		}
		
	}
	
	//===============================================================
	// BEGIN DISPLAY CODE
	//===============================================================

	public class RotateDisp extends GenericActor {
		private static final long serialVersionUID = -2577306930324410585L;
		
		public RotateDisp() {
			setPointSize(10);
			setLineWidth(2);
		}
		
		/**
		 * Finds where the ray from p1 along dir leaves the view frustum. Each face plane is tried
		 * in turn; degenerate faces and intersections at or behind p1 are skipped. The first hit
		 * inside its face polygon is returned, and if none exists the result is a point 1e20 along
		 * dir.
		 */
		private Point3d getInfP2(Point3d p1, Vector3d dir) {
			final View v = RotateTool.this.getView();
			final Box3d frustum = v.getFrustum();
			
			for (Point3d[] face : frustum.getFaces()) {
				final Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
				if (plane == null) {
					continue;
				}
				final double t = Inter3D.linePlaneIntersectionT(p1, dir, plane, 1e-6);
				if (Double.isNaN(t) || theUtil.le0(t, 1e-6)) {
					//doesn't intersect positive dir
					continue;
				}
				
				final Point3d isect = Util3D.linePoint(p1, dir, t);
				if (Inter3D.pointInPoly(1e-6, isect, face)) {
					return isect;
				}
			}
			//didn't find intersect; return an arbitrary point far away
			final Vector3d dirn = Util3D.normalize(dir);
			dirn.scale(1e20);
			return Util3D.add(p1, dirn);
		}
		
		public void update() {
			resetData();
			// Drawing is cumulative by stage: past STEP_SETBASE the red base point, past
			// STEP_SETANGLEBASE a red reference ray, and past STEP_SETANGLE a green rotated ray
			// and a blue arc.
			if (d_step > STEP_SETBASE) {
				Point3d base = RotateTool.this.props().getBase().getPoint3dValue(Geometry.LENGTH_UNIT);
				addPoint(base, Color.RED);
				
				if (d_step > STEP_SETANGLEBASE) {
					//add line through angle base, intersected with frustum
					//in the positive direction
					Vector3d dir = new Vector3d(d_angleBase);
					dir.normalize();
					//find intersect with frustum, draw line
					Point3d p2 = getInfP2(base, dir);
					addLine(base, p2, Color.RED);
					
					if (d_step > STEP_SETANGLE) {
						//add line from angle base in the direction of the angle
						Vector3d axis = RotateTool.this.props().getAxis();
						assert axis != null;
						double angle = RotateTool.this.props().getAngle().getValue(Geometry.ANGLE_UNIT);
						// The reference direction is rotated by the manip's angle about the axis
						// to get the green ray's direction.
						AxisAngle4d aa = new AxisAngle4d(axis, angle);
						Matrix4d mat = new Matrix4d();
						mat.set(aa);
						mat.transform(dir);
						//find intersect with frustum, draw line
						p2 = getInfP2(base, dir);
						addLine(base, p2, Color.GREEN);
						//draw arc indicating angle
						Arc2D.Double arc;
						double angleRadius = 1.0;
						final View view = RotateTool.this.getView();
						// The radius is the world length of 25 pixels at the base, so the arc
						// keeps the same screen size at any zoom.
						angleRadius = view.screenToWorld(25.0, base);
						final Vector3d localX = d_angleBase;
						final Vector3d localZ = RotateTool.this.props().getAxis();
						final Vector3d localY = Util3D.cross(localZ, localX);
						Matrix4d xform = Util.translateMat(base.x, base.y, base.z);
						// The columns localX, localY and localZ map the arc's XY plane onto the
						// plane normal to the axis, with X along the angle base. The translation
						// then moves the arc's origin to the base.
						Matrix4d arcXform = new Matrix4d(localX.x, localY.x, localZ.x, 0,
							localX.y, localY.y, localZ.y, 0,
							localX.z, localY.z, localZ.z, 0,
							 0,       0,        0,        1);
						xform.mul(arcXform);
						// The arc sweeps from 0 to the angle, and the sign of the angle picks its
						// direction.
						arc = ShapeUtil.newCircularArc(0, 0, angleRadius, 0, angle, angle >= 0);
						IGeom geom = new ShapeGeom(arc, xform);
						for (LineSeg seg : GeomUtil.convertToLineSegs(0.1, geom)) {
							addLine(seg.p1, seg.p2, Color.BLUE);
						}
					}
				}
			}
			// finalizeData completes the rebuilt geometry before the surface is asked to repaint.
			finalizeData();
			RotateTool.this.repaintSurface();
		}
	}
}
