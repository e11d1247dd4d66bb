/*
 * Stores a saved viewpoint as a CameraRecord, plus optional security-camera settings (pan, tilt,
 * zoom and orientation) in a PropertySet reached through the IPropertySet methods. For the 3D
 * view, the record becomes a point at the location and a segment to the look-at point. setGeom
 * reads such a segment back to move the camera, keeping up vector, zoom and frustum. set, remove
 * and setVisible each fire a change event, and clone gives the copy its own property set.
 */
package merlin.data.camera;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.NamedMerlinObj;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/** A saved view: the camera state, and for a security camera its pan, tilt and zoom abilities. */
public class Camera extends NamedMerlinObj implements ICameraObj, IPropertySet {
	private static final long serialVersionUID = 1L;

	/** Range and speed of one pan, tilt or zoom axis. */
	public static class PTZSpec implements Serializable {
		private static final long serialVersionUID = 1L;

		public final double rangeMin, rangeMax, maxSpeed;

		public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.maxSpeed = maxSpeed;
		}
	}

	public static final Prop<Boolean> PROP_SECURITY = new Prop<>("Camera.SECURITY", false);
	/**
	 * The default orientation is the +z unit vector.
	 */
	public static final Prop<Vector3d> PROP_PTZ_ORIENT = new Prop<>("Camera.PTZ_ORIENT", new Vector3d(0, 0, 1));
	public static final Prop<PTZSpec> PROP_PAN_INFO = new Prop<>("Camera.PAN_INFO", new PTZSpec(-Math.PI, Math.PI, Math.PI / 4));
	public static final Prop<PTZSpec> PROP_TILT_INFO = new Prop<>("Camera.TILT_INFO", new PTZSpec(-Math.PI / 2, Math.PI / 2, Math.PI / 4));
	public static final Prop<PTZSpec> PROP_ZOOM_INFO = new Prop<>("Camera.ZOOM_INFO", new PTZSpec(1, 10, 1));

	private CameraRecord d_state;
	private PropertySet d_props = new PropertySet();
	private boolean d_visible = true;

	public Camera(String name, CameraRecord state) {
		super(name);
		d_state = state;
	}

	public CameraRecord getCameraState() {
		return d_state;
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		// Fires a change event for the prop on every call, even when the value is the same.
		d_props.setIfNotDefault(prop, val);
		changedEvt(prop);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_props.isDefined(prop);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		d_props.remove(prop);
		changedEvt(prop);
	}

	@Override
	public <T> T get(Prop<T> prop) {
		return d_props.get(prop);
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		d_visible = visible;
		changedEvt();
	}

	/** The camera's location and its line of sight to the point it looks at. */
	@Override
	public IGeomNode getGeom() {
		// The group holds the location point first, then the segment from location to reference
		// point; setGeom depends on finding that segment.
		return GeomNodeUtil.newNode(GeomUtil.group(Arrays.asList(new Point(d_state.loc), new LineSeg(d_state.loc, d_state.ref))));
	}

	/** Moves the camera with the location and look-at point of the given geometry. */
	@Override
	public void setGeom(IGeomNode geom) {
		// Takes the first line segment in the flattened geometry; its start becomes the location
		// and its end the look-at point. If there is no segment, get(0) throws. The points are
		// copied into new Point3d objects, so the record does not share them with the geometry.
		LineSeg sight = GeomUtil.explode(geom.flatten().getLocalGeom(), LineSeg.class).get(0);
		d_state = new CameraRecord(new Point3d(sight.p1), new Point3d(sight.p2), d_state.up, d_state.zoom, d_state.zoomLoc, d_state.frustum);
		changedEvt();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		PropsBuilder pb = new PropsBuilder();
		// Draws in blue: the vertex marks the location and the edge the line of sight.
		pb.add(new IPrimProps.Vertex(Color.BLUE, 8.0));
		pb.add(new IPrimProps.Edge(Color.BLUE, 1.0, IPrimProps.DEF_STIPPLE, 0));
		return new DisplayGeom(getGeom(), pb.finalizeProps());
	}

	@Override
	public Camera clone() {
		Camera clone = (Camera)super.clone();
		clone.d_props = d_props.clone();
		return clone;
	}

	@Override
	public void restoreFrom(Object obj) {
		if(!(obj instanceof Camera))
			return;
		// Takes the other camera's record and property set objects directly, then fires one change
		// event; d_visible keeps its current value.
		super.restoreFrom(obj);
		Camera c = (Camera)obj;
		d_state = c.d_state;
		d_props = c.d_props;
		changedEvt();
	}
}
