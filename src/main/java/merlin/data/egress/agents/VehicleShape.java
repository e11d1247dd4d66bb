/*
 * Holds a vehicle's settings in one PropertySet keyed by the static Prop constants: the body
 * polygon around a pivot, height, attached occupant positions, animation type, avatar model,
 * avatar offset and sideways motion. Typed reads go straight to the set. The generic getProperty
 * and setProperty send Prop keys to it and any other key, such as the name, to the superclass.
 * clone and restoreFrom copy the whole set, and surrogateEquals compares the name plus every Prop
 * value.
 */
package merlin.data.egress.agents;

import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

/**
 * The shape of a vehicle (wheelchair, bed, ...) an occupant moves with: a polygon around a pivot, the places of the
 * attached occupants, and how it is drawn. A profile without vehicle uses NONE (null) and a cylinder body.
 */
public class VehicleShape extends NamedMerlinObj implements ICompElement, ISurrogate {
	private static final long serialVersionUID = 1L;

	/** No vehicle. */
	public static final VehicleShape NONE = null;

	public enum ShapeType { CYLINDER, POLYGON }

	/** How the results animate the occupant with the vehicle. */
	public enum AnimType { NORMAL, WHEELCHAIR, BED }

	/**
	 * Default body: a 1.0 m by 0.7 m rectangle centered on the origin in the z=0 plane (x from
	 * -0.5 to 0.5, y from -0.35 to 0.35).
	 */
	public static final IPropertySet.Prop<IPolygon> PROP_POINTS = new IPropertySet.Prop<>("VehicleShape.POINTS",
			PolyUtil.newPoly(new Point3d[] { new Point3d(-0.5, -0.35, 0), new Point3d(0.5, -0.35, 0), new Point3d(0.5, 0.35, 0), new Point3d(-0.5, 0.35, 0) }));
	public static final IPropertySet.Prop<Point3d> PROP_PIVOT = new IPropertySet.Prop<>("VehicleShape.PIVOT", new Point3d());
	public static final IPropertySet.Prop<UnitDouble> PROP_HEIGHT = new IPropertySet.Prop<>("VehicleShape.HEIGHT", new UnitDouble(1.0, SI.METER));
	/**
	 * Defaults to null, so a new shape has no attached occupant positions.
	 */
	public static final IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS = new IPropertySet.Prop<>("VehicleShape.ATTACHED_AGENTS_POSITIONS", null);
	public static final IPropertySet.Prop<AnimType> PROP_ANIM_TYPE = new IPropertySet.Prop<>("VehicleShape.ANIM_TYPE", AnimType.NORMAL);
	public static final IPropertySet.Prop<IAvatar> PROP_MODEL = new IPropertySet.Prop<>("VehicleShape.MODEL", new ShapeAvatar());
	public static final IPropertySet.Prop<UnitPoint3D> PROP_OCCAVATAR_OFFSET = new IPropertySet.Prop<>("VehicleShape.OCCAVATAR_OFFSET", new UnitPoint3D(0, 0, 0, SI.METER));
	/** May the vehicle move sideways. */
	public static final IPropertySet.Prop<Boolean> PROP_ALLOW_LATERAL = new IPropertySet.Prop<>("VehicleShape.ALLOW_LATERAL", false);
	/**
	 * getPropTypes returns this same shared set for every option, and surrogateEquals iterates it.
	 */
	private static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, PROP_POINTS, PROP_PIVOT, PROP_HEIGHT,
			PROP_ATTACHED_AGENTS_POSITIONS, PROP_ANIM_TYPE, PROP_MODEL, PROP_OCCAVATAR_OFFSET, PROP_ALLOW_LATERAL });

	private PropertySet d_props = new PropertySet();

	public VehicleShape(String name) {
		super(name);
	}

	public <T> T getProperty(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	/** The outline of the vehicle body. */
	public Point3d[] getBodyPoints() {
		// Read from PROP_POINTS on each call, so it follows later edits to the polygon.
		return PolyUtil.getLoop(getProperty(PROP_POINTS), 0, false);
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		if (property instanceof IPropertySet.Prop)
			return getProperty((IPropertySet.Prop<?>) property);
		return super.getProperty(property);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		if (property instanceof IPropertySet.Prop) {
			// Writes and fires only when the value differs by Objects.equals; array values such as
			// the attached positions are compared by reference here.
			if (!Objects.equals(d_props.get((IPropertySet.Prop<T>) property), value)) {
				d_props.setIfNotDefault((IPropertySet.Prop<T>) property, value);
				changedEvt(property);
			}
		} else
			super.setProperty(property, value);
	}

	@Override
	public VehicleShape clone() {
		VehicleShape clone = (VehicleShape) super.clone();
		// The copy gets a cloned PropertySet rather than sharing this one.
		clone.d_props = d_props.clone();
		return clone;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof VehicleShape))
			return;
		// super.restoreFrom handles the inherited state, then the property set is replaced with a
		// clone of the snapshot's, so the snapshot stays separate; one changedEvt follows.
		pauseUpdates();
		super.restoreFrom(obj);
		d_props = ((VehicleShape) obj).d_props.clone();
		changedEvt();
		resumeUpdates();
	}

	@Override
	public boolean surrogateEquals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		VehicleShape v = (VehicleShape) o;
		if (!Objects.equals(getName(), v.getName()))
			return false;
		// Objects.deepEquals compares arrays element by element; keys that are not Props are
		// skipped, and the name is compared above.
		for (Object p : PROP_TYPES)
			if (p instanceof IPropertySet.Prop && !Objects.deepEquals(getProperty(p), v.getProperty(p)))
				return false;
		return true;
	}

	@Override
	public String toString() {
		// A null name reads as the localized "None".
		return getName() == null ? Intl.intl("None") : getName();
	}
}
