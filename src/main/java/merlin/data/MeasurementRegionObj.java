/*
 * Models a box-shaped density measurement region whose bounds feed both the JSON handed to the
 * simulator and a magenta wireframe for display. Visibility combines the user's visibility flag
 * with the enabled flag. Bounds, enabled and visible change through setProperty, which sends one
 * change event per key, and restoreFrom replays another region's fields through it with updates
 * paused.
 */
package merlin.data;

import java.util.Set;

import javax.vecmath.Point3d;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Sets;

/** A box in which the simulator measures the occupant density over time. */
public class MeasurementRegionObj extends NamedMerlinObj implements ICompElement, IGetJson, IDisplayableGeomSrc {
	private static final long serialVersionUID = 1L;

	public static final Object PROP_BOUNDS = "MeasurementRegionObj.BOUNDS";
	private static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, MerlinData.ENABLED, MerlinData.VISIBILITY, PROP_BOUNDS });

	private AABox d_bounds;
	private boolean d_enabled = true;
	private boolean d_visible = true;

	/**
	 * The bounds are stored as given and must not be null, since getJson and getGeom read them
	 * directly.
	 */
	public MeasurementRegionObj(String name, AABox bounds) {
		super(name);
		d_bounds = bounds;
	}

	public AABox getBounds() {
		return d_bounds;
	}

	public boolean isEnabled() {
		return d_enabled;
	}

	/** {"density-regions":[{"name":..,"min":"(x,y,z)","max":"(x,y,z)"}]} as the simulator reads it. */
	@Override
	@SuppressWarnings("unchecked")
	public String getJson() {
		// Example: a region named R1 from (0,0,0) to (2,3,1.5) gives one entry with name R1, min
		// "(0.0,0.0,0.0)" and max "(2.0,3.0,1.5)". JSONObject is a HashMap, so the key order in
		// the output is not fixed.
		JSONObject region = new JSONObject();
		region.put("name", getName());
		region.put("min", str(d_bounds.getMin()));
		region.put("max", str(d_bounds.getMax()));
		JSONArray regions = new JSONArray();
		regions.add(region);
		JSONObject json = new JSONObject();
		json.put("density-regions", regions);
		return json.toJSONString();
	}

	private static String str(Point3d p) {
		return "(" + p.x + "," + p.y + "," + p.z + ")";
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		PropsBuilder gprops = new PropsBuilder();
		gprops.add(new IPrimProps.Edge(java.awt.Color.MAGENTA, 1.0, 0, 0));
		return new DisplayGeom(getGeom(), gprops);
	}

	/** The edges of the box. */
	public IGeomNode getGeom() {
		// Corner i takes its x from max when bit 0 is set, its y when bit 1 is set and its z when
		// bit 2 is set. Each corner is joined to every corner that has one more bit set, which
		// yields each of the 12 edges exactly once (for example, corner 0 joins 1, 2 and 4).
		Point3d a = d_bounds.getMin(), b = d_bounds.getMax();
		Point3d[] p = new Point3d[8];
		for (int i = 0; i < 8; i++)
			p[i] = new Point3d((i & 1) == 0 ? a.x : b.x, (i & 2) == 0 ? a.y : b.y, (i & 4) == 0 ? a.z : b.z);
		java.util.List<thunderheadeng.geometry.objs.IGeom> edges = new java.util.ArrayList<>();
		for (int i = 0; i < 8; i++)
			for (int bit = 1; bit < 8; bit <<= 1)
				if ((i & bit) == 0)
					edges.add(new thunderheadeng.geometry.objs.LineSeg(p[i], p[i | bit]));
		return GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(edges));
	}

	/**
	 * A disabled region reports hidden whatever its own flag, and getProperty(VISIBILITY) returns
	 * this combined value.
	 */
	@Override
	public boolean isVisible() {
		return d_visible && d_enabled;
	}

	@Override
	public void setVisible(boolean visible) {
		if (d_visible != visible) {
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		if (property == PROP_BOUNDS)
			return new AABox(d_bounds);
		if (property == MerlinData.ENABLED)
			return d_enabled;
		if (property == MerlinData.VISIBILITY)
			return isVisible();
		return super.getProperty(property);
	}

	/**
	 * Each handled key sends its own key as the event even when the value is unchanged. Other keys
	 * return right after the superclass call, so no event is sent here for them.
	 */
	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == PROP_BOUNDS)
			d_bounds = new AABox((AABox) value);
		else if (property == MerlinData.ENABLED)
			d_enabled = (Boolean) value;
		else if (property == MerlinData.VISIBILITY)
			d_visible = (Boolean) value;
		else {
			super.setProperty(property, value);
			return;
		}
		changedEvt(property);
	}

	/**
	 * Passes the stored visible flag rather than isVisible(), so a disabled region keeps its own
	 * flag when it is restored.
	 */
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof MeasurementRegionObj))
			return;
		MeasurementRegionObj r = (MeasurementRegionObj) obj;
		pauseUpdates();
		super.restoreFrom(obj);
		setProperty(PROP_BOUNDS, r.d_bounds);
		setProperty(MerlinData.ENABLED, r.d_enabled);
		setProperty(MerlinData.VISIBILITY, r.d_visible);
		resumeUpdates();
	}
}
