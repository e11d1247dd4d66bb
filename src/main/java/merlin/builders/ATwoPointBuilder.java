package merlin.builders;

import java.awt.Component;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.nmt.Model;

/** Builds objects from two picked points (e.g. the corners of a rectangle) and the model region they span. */
public abstract class ATwoPointBuilder extends MerlinProps {
	public static final Object POINTS_CHANGED = "ATwoPointBuilder.POINTS_CHANGED";

	protected final MerlinData d_data;
	protected Point3d d_p0, d_p1;
	protected Model d_region;

	public ATwoPointBuilder(MerlinData md) {
		d_data = md;
	}

	public void setP0(Point3d p) {
		d_p0 = p;
		d_p1 = p;
		firePropChanged(POINTS_CHANGED);
	}

	public void setP1(Point3d p) {
		d_p1 = p;
		firePropChanged(POINTS_CHANGED);
	}

	/** The faces of the model the two points span. */
	public void setRegion(Model region) {
		d_region = region;
	}

	public abstract void create(Component c);

	public void reset() {
		d_p0 = d_p1 = null;
		d_region = null;
		firePropChanged(POINTS_CHANGED);
	}
}
