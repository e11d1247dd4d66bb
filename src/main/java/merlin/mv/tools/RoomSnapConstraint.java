package merlin.mv.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Snap constraint to snap to a room. Be careful with this, it does not respect
 * the overall transform of the render object.
 */
public class RoomSnapConstraint implements ISnapConstraint {
	
	/** The MerlinData instance containing building information. */
	public final MerlinData md;

	/** The instance to use to find snaps when a room is not encountered (can be null). */
	public final ISnapConstraint backupConstraint;

	/** Filter applied to existing snaps on rooms. */
	public final Predicate<IsectInfo> snapFilter;

	/**
	 * Builds snap constraint.
	 * @param backupConstraint Instance to use to find snaps when a room is not encountered.
	 */
	public RoomSnapConstraint(MerlinData md,
		ISnapConstraint backupConstraint,
		Predicate<IsectInfo> snapFilter)
	{
		this.md = md;
		this.backupConstraint = backupConstraint;
		this.snapFilter = snapFilter;
	}
	
	@Override
	public Pair<Point3d, Collection<IsectInfo>> snapRay(Point3d rayBegin, Vector3d rayDir) {
		Collection<IsectInfo> iis = findRoomIsects(rayBegin, rayDir);
		if (iis.isEmpty()) {
			return backupConstraint != null ? backupConstraint.snapRay(rayBegin, rayDir) : null;
		}
		Point3d rayPoint = iis.iterator().next().isectPoint;
		return new Pair<Point3d, Collection<IsectInfo>>(rayPoint, iis);
	}

	@Override
	public Collection<IsectInfo> snapPoint(Point3d p) {
		Collection<IsectInfo> isects = findRoomIsects(p, GeomConstants.VEC3D_ZNEG);
		if (!isects.isEmpty()) {
			return isects;
		}
		return backupConstraint != null ? backupConstraint.snapPoint(p) : Collections.emptyList();
	}

	public Collection<IsectInfo> snapPoint(Collection<IsectInfo> snaps, Vector3d projectionDir) {
		//check for any snaps that are the interest of the filter
		Collection<IsectInfo> roomSnaps = theUtil.filter(snaps, (IsectInfo snap)->{
			return snap.obj instanceof IEgressOccupiable && snapFilter.test(snap);
		});
		if (!roomSnaps.isEmpty()) {
			return roomSnaps;
		}
		
		//find rooms using projection dir
		final Vector3d searchDir = projectionDir != null ? projectionDir
			: GeomConstants.VEC3D_ZNEG;
		final Collection<IsectInfo> roomIsects = findRoomIsects(snaps.iterator().next().isectPoint,
			searchDir);
		if (!roomIsects.isEmpty()) {
			return roomIsects;
		}
		
		//fallback to original snaps
		return snaps;
	}
	
	private Collection<IsectInfo> findRoomIsects(Point3d rayBegin, Vector3d rayDir) {
		Collection<GeomUtil.FindResult> rooms = GeomUtil.findRooms(md, rayBegin, rayDir, Double.POSITIVE_INFINITY, 0);
		if (rooms.isEmpty()) {
			return Collections.emptyList();
		}
		
		final List<IsectInfo> iis = new ArrayList<IsectInfo>(rooms.size());
		for (GeomUtil.FindResult fr : rooms) {
			final Vector3d normal = fr.faceNormal;
			iis.add(new IsectInfo(GeomType.FACE, fr.room, fr.p, null,
				()->normal, null, null));
		}
		return iis;
	}

	public ISnapConstraint transform(Matrix4d xform) {
		return this;
	}
}
