/*
 * Rotation tool that holds a base point, a unit axis and an angle, and turns them into a rotation
 * transform for ATransformManip. The base starts at the center of the selection's bounds, the axis
 * at +z and the angle at 0. Reset clears only the angle, so base and axis carry over between runs.
 */
package merlin.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Rotates the selected objects about an axis through a base point. */
public class RotateManip extends ATransformManip {
	private UnitPoint3D d_base;
	private Vector3d d_axis = new Vector3d(0, 0, 1);
	private UnitDouble d_angle = new UnitDouble(0, NonSI.DEGREE_ANGLE);

	public RotateManip(MerlinData md) {
		super(md);
		setBaseToCenter();
	}

	public UnitPoint3D getBase() {
		return d_base;
	}

	public void setBase(UnitPoint3D base) {
		d_base = base;
		transformChanged();
	}

	/** Puts the base at the center of the selected objects' bounds (the origin if nothing is selected). */
	public void setBaseToCenter() {
		AABox box = null;
		// Objects without bounds are skipped.
		for (IMerlinGeomSrc src : d_data.selection.flatten(IMerlinGeomSrc.class)) {
			AABox b = src.getBounds();
			if (b == null)
				continue;
			if (box == null)
				box = new AABox(b);
			else
				box.add(b);
		}
		Point3d c = new Point3d();
		// An empty selection leaves c at the origin. Otherwise c is the box midpoint; for example,
		// bounds from (0,0,0) to (4,2,0) give (2,1,0).
		if (box != null)
			c.interpolate(box.getMin(), box.getMax(), 0.5);
		setBase(new UnitPoint3D(c, Geometry.LENGTH_UNIT));
	}

	public Vector3d getAxis() {
		return d_axis;
	}

	public void setRotateAxis(Vector3d axis) {
		// A null or zero-length axis cannot be normalized, so it is ignored and the previous axis
		// stays.
		if (axis == null || axis.lengthSquared() == 0)
			return;
		d_axis = new Vector3d(axis);
		d_axis.normalize();
		transformChanged();
	}

	public UnitDouble getAngle() {
		return d_angle;
	}

	public void setAngle(UnitDouble angle) {
		d_angle = angle;
		transformChanged();
	}

	@Override
	protected ITransform getTransform() {
		if (d_base == null || d_angle == null)
			return null;
		double a = d_angle.getValue(Geometry.ANGLE_UNIT);
		// A zero angle yields no transform, so canTransform is false and transform does nothing
		// until a nonzero angle is set.
		return a == 0 ? null : new RotateXform(d_base.getPoint3dValue(Geometry.LENGTH_UNIT), d_axis, a);
	}

	@Override
	protected String getName() {
		return Intl.intl("Rotate");
	}

	@Override
	public void reset() {
		d_angle = new UnitDouble(0, NonSI.DEGREE_ANGLE);
		transformChanged();
	}
}
