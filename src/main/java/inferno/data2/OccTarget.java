package inferno.data2;

import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.OccAgent;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/** A spot occupants can go to and hold (a seat, a desk); one occupant at a time reserves it. */
public class OccTarget implements Serializable {

	static final long serialVersionUID = 1L;

	/** how close an occupant must be to stand at the target */
	private static final double RADIUS = 0.2;

	public final int id;
	public final String name;
	public final TriPoint location;
	/** direction to face there, or null */
	public final Vector3d orient;
	public final double priority;

	private OccAgent d_reservedBy;
	/**
	 * Transient, so it is rebuilt by asSeekArea after deserialization.
	 */
	private transient PointSeekArea d_area;

	public OccTarget(int id, String name, TriPoint location, Vector3d orient, double priority) {
		this.id = id;
		this.name = name;
		this.location = location;
		this.orient = orient;
		this.priority = priority;
	}

	public boolean isReserved(OccAgent occ) {
		// With a null argument this is true exactly when the target is free.
		return d_reservedBy == occ;
	}

	/** free, or already held by the occupant */
	public boolean isAvailable(OccAgent occ) {
		return d_reservedBy == null || d_reservedBy == occ;
	}

	OccAgent getReservedBy() {
		return d_reservedBy;
	}

	void setReservedBy(OccAgent occ) {
		d_reservedBy = occ;
	}

	/** the area an occupant holding the target stands in */
	public PointSeekArea asSeekArea() {
		// Built on first use and reused afterwards; the orientation is passed on only when one is
		// set.
		if (d_area == null)
			d_area = orient != null ? new PointSeekArea(location, RADIUS, orient, 0) : new PointSeekArea(location, RADIUS, 0);
		return d_area;
	}

	@Override
	public String toString() {
		return name;
	}
}
