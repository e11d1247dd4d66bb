package merlin.builders;

import java.awt.Component;
import java.awt.Shape;

import merlin.data.MerlinData;
import merlin.util.MerlinProps;

/** Builds a shape on a working plane; when complete the geometry builder turns it into model objects. */
public abstract class PlanarGeomBuilder extends MerlinProps {
	public static final Object COMPLETED = "PlanarGeomBuilder.COMPLETED";
	public static final Object CANCELLED = "PlanarGeomBuilder.CANCELLED";

	protected final MerlinData d_data;
	private final WorkingPlane d_plane;
	private final IGeomBuilder d_builder;

	public PlanarGeomBuilder(MerlinData data, WorkingPlane workingPlane, IGeomBuilder builder) {
		d_data = data;
		d_plane = workingPlane;
		d_builder = builder;
	}

	public WorkingPlane getWorkingPlane() {
		return d_plane;
	}

	/** The shape drawn so far, in working plane coordinates. */
	public abstract Shape getShape();

	/** Back to the ready-to-begin state. */
	protected abstract void reset();

	public boolean isReadyToBegin() {
		return true;
	}

	protected void addGeom(Component c) {
		d_builder.build(c, d_plane, getShape());
	}

	public void cancel() {
		pause();
		reset();
		firePropChanged(CANCELLED);
		resume();
	}
}
