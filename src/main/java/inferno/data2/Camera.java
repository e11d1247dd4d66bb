package inferno.data2;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.PropertySet;

/** A camera of the model (a view for results, or a controllable security camera), as a set of properties. */
public class Camera extends PropertySet {

	static final long serialVersionUID = 1L;

	public enum Type {
		ORTHO,
		PERSPECTIVE
	}

	/** range and speed of one pan/tilt/zoom axis of a security camera */
	public static class PTZSpec implements java.io.Serializable {
		static final long serialVersionUID = 1L;

		public final double rangeMin, rangeMax, maxSpeed;

		public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.maxSpeed = maxSpeed;
		}
	}

	public static final Prop<String> PROP_NAME = new Prop<>("Camera.NAME", "");
	public static final Prop<Type> PROP_TYPE = new Prop<>("Camera.TYPE", Type.PERSPECTIVE);
	/** field of view (radians), or the world height seen by an ortho camera */
	public static final Prop<Double> PROP_FOV = new Prop<>("Camera.FOV", Math.PI / 4);
	public static final Prop<Point3d> PROP_LOC = new Prop<>("Camera.LOC", new Point3d());
	public static final Prop<Point3d> PROP_REF = new Prop<>("Camera.REF", new Point3d(1, 0, 0));
	public static final Prop<Vector3d> PROP_UP = new Prop<>("Camera.UP", new Vector3d(0, 0, 1));
	public static final Prop<Double> PROP_ZOOM = new Prop<>("Camera.ZOOM", 1.0);
	public static final Prop<Point2d> PROP_ZOOM_LOC = new Prop<>("Camera.ZOOM_LOC", new Point2d());
	public static final Prop<Boolean> PROP_SECURITY = new Prop<>("Camera.SECURITY", false);
	public static final Prop<Vector3d> PROP_PTZ_ORIENT = new Prop<>("Camera.PTZ_ORIENT", new Vector3d(0, 0, 1));
	public static final Prop<PTZSpec> PROP_PAN_INFO = new Prop<>("Camera.PAN_INFO", new PTZSpec(-Math.PI, Math.PI, Math.PI / 4));
	public static final Prop<PTZSpec> PROP_TILT_INFO = new Prop<>("Camera.TILT_INFO", new PTZSpec(-Math.PI / 2, Math.PI / 2, Math.PI / 4));
	public static final Prop<PTZSpec> PROP_ZOOM_INFO = new Prop<>("Camera.ZOOM_INFO", new PTZSpec(1, 10, 1));

	public final int id;

	public Camera(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return get(PROP_NAME);
	}
}
