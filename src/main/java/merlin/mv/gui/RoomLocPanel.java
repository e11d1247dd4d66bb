/*
 * Casts a vertical segment down from the typed point and stores, through the caller's setter, the
 * room it hits with that face's normal and the hit point. If nothing is hit, it stores the typed
 * point with no room and an upward normal. updateFromProps only copies the getter's point back
 * into the fields.
 */
package merlin.mv.gui;

import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.builders.ARoomLocBuilder;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitPoint3D;

/** Edits a location in a room: the typed point is dropped onto the room below it (room null if there is none). */
public class RoomLocPanel<T extends ARoomLocBuilder> extends LocationPanel<T> {
	private static final long serialVersionUID = 1L;

	public interface ISetter<T> {
		void set(T props, IEgressOccupiable room, Vector3d normal, UnitPoint3D loc);
	}

	private final ISetter<T> d_setter;
	private final Function<T, UnitPoint3D> d_getter;

	public RoomLocPanel(ISetter<T> setter, Function<T, UnitPoint3D> getter, Object... interestingChanges) {
		super(1, interestingChanges);
		d_setter = setter;
		d_getter = getter;
	}

	@Override
	protected void updateToProps(T props) {
		MerlinData md = MerlinApp.getApp().getData();
		// The room search reads the model, so it runs under the read lock; finally releases the
		// lock even when getValue or the search throws.
		md.beginRead();
		try {
			UnitPoint3D spec = getValue();
			Point3d p1 = spec.getPoint3dValue(Geometry.LENGTH_UNIT);
			// Lifting the start by 1e-6 keeps a point typed exactly on a floor just above it, so
			// the segment still crosses that floor.
			p1.z += 1e-6;
			// The segment ends just below the model's lowest bound, so every room beneath the
			// point lies on it. Typing (4, 6, 2) over a model whose bottom is at 0 searches from
			// (4, 6, 2.000001) to (4, 6, -0.000001).
			Point3d p2 = new Point3d(p1.x, p1.y, md.geomLocation.getBounds().getMinZ() - 1e-6);
			GeomUtil.FindResult find = GeomUtil.findRoom(md, p1, p2, 1);
			if (find != null)
				d_setter.set(props, find.room, find.faceNormal, new UnitPoint3D(find.p, Geometry.LENGTH_UNIT));
			else
				d_setter.set(props, null, GeomConstants.VEC3D_ZPOS, spec);
		} finally {
			md.endRead();
		}
	}

	@Override
	protected void updateFromProps(T props) {
		setValue(d_getter.apply(props));
	}
}
