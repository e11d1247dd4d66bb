package merlin.manip;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.geom.Geometry;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitPoint3D;

/** Moves the selected objects by a vector. */
public class TranslateManip extends ATransformManip {
	private UnitPoint3D d_moveVec;

	public TranslateManip(MerlinData md) {
		super(md);
	}

	public UnitPoint3D getMoveVec() {
		return d_moveVec;
	}

	/** Reports a change only if the vector changed (the tool sets it again when told of the change). */
	public void setMoveVec(UnitPoint3D moveVec) {
		boolean same = d_moveVec != null && moveVec != null
				&& d_moveVec.getPoint3dValue(Geometry.LENGTH_UNIT).equals(moveVec.getPoint3dValue(Geometry.LENGTH_UNIT));
		d_moveVec = moveVec;
		if (!same)
			transformChanged();
	}

	@Override
	protected ITransform getTransform() {
		if (d_moveVec == null)
			return null;
		javax.vecmath.Point3d v = d_moveVec.getPoint3dValue(Geometry.LENGTH_UNIT);
		return v.x == 0 && v.y == 0 && v.z == 0 ? null : TransformUtil.translate(v.x, v.y, v.z);
	}

	@Override
	protected String getName() {
		return Intl.intl("Move");
	}

	@Override
	public void reset() {
		d_moveVec = null;
		transformChanged();
	}
}
