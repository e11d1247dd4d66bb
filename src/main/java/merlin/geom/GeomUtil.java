package merlin.geom;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.Opacity;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/** Geometry helpers of the editor's model: finding the room under a point, marker geometry with handles, imported geometry settings. */
public class GeomUtil {
	/** Properties of imported (CAD) geometry that an object showing it lets the user edit: they apply to all its faces. */
	public static final Set<Object> CAD_GEOM_PROPS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(MerlinData.COLOR, MerlinData.MATERIAL, MerlinData.OPACITY)));

	private static final double EPS = 1e-6;

	/** A room face hit: the room, the face's upward normal and the point. */
	public static class FindResult {
		public final IEgressOccupiable room;
		public final Vector3d faceNormal;
		public final Point3d p;
		private final double d_t;

		private FindResult(IEgressOccupiable room, Vector3d faceNormal, Point3d p, double t) {
			this.room = room;
			this.faceNormal = faceNormal;
			this.p = p;
			d_t = t;
		}
	}

	/** The room face hit nearest to p1 on the segment p1-p2 (options bit 1) or on the whole line through them (options 0). */
	public static FindResult findRoom(MerlinData md, Point3d p1, Point3d p2, int options) {
		List<FindResult> hits = findRooms(md, p1, p2, options);
		return hits.isEmpty() ? null : hits.get(0);
	}

	/** The room face at p (searched along the vertical through p). */
	public static FindResult findRoom(MerlinData md, Point3d p, int options) {
		return findRoom(md, p, new Point3d(p.x, p.y, p.z - 1), options & ~1);
	}

	public static List<FindResult> findRooms(MerlinData md, Point3d rayBegin, Vector3d rayDir, double maxDist, int options) {
		Vector3d d = new Vector3d(rayDir);
		d.normalize();
		if(Double.isInfinite(maxDist)) {
			List<FindResult> hits = findRooms(md, rayBegin, new Point3d(rayBegin.x + d.x, rayBegin.y + d.y, rayBegin.z + d.z), options & ~1);
			hits.removeIf(h -> h.d_t < -EPS);
			return hits;
		}
		d.scale(maxDist);
		return findRooms(md, rayBegin, new Point3d(rayBegin.x + d.x, rayBegin.y + d.y, rayBegin.z + d.z), options | 1);
	}

	/** Every room face hit by the segment (options bit 1) or line p1-p2, nearest to p1 first. */
	public static List<FindResult> findRooms(MerlinData md, Point3d p1, Point3d p2, int options) {
		List<FindResult> hits = new ArrayList<>();
		if(md == null)
			return hits;
		Vector3d d = new Vector3d();
		d.sub(p2, p1);
		AABox seg = new AABox(new Point3d(Math.min(p1.x, p2.x) - EPS, Math.min(p1.y, p2.y) - EPS, Math.min(p1.z, p2.z) - EPS),
				new Point3d(Math.max(p1.x, p2.x) + EPS, Math.max(p1.y, p2.y) + EPS, Math.max(p1.z, p2.z) + EPS));
		for(Composite<?> root : md.getRoots()) {
			for(IEgressOccupiable room : root.flatten(IEgressOccupiable.class)) {
				Model model = room.getModel();
				if(model == null || (options & 1) != 0 && !seg.intersects(model.getBoundingBox()))
					continue;
				for(Face face : model.getFaces()) {
					Plane3d pl = face.plane;
					double nd = pl.x * d.x + pl.y * d.y + pl.z * d.z;
					if(Math.abs(nd) < 1e-12)
						continue;
					double t = -pl.dot(p1) / nd;
					if((options & 1) != 0 && (t < -EPS || t > 1 + EPS))
						continue;
					Point3d p = new Point3d(d);
					p.scaleAdd(t, p1);
					if(face.toGeomFace().project(p).distance(p) > EPS)
						continue;
					Vector3d n = pl.getNormal();
					n.normalize();
					if(n.z < 0)
						n.negate();
					hits.add(new FindResult(room, n, p, t));
				}
			}
		}
		hits.sort((a, b) -> Double.compare(Math.abs(a.d_t), Math.abs(b.d_t)));
		return hits;
	}

	/** The orientation (in Geometry.ANGLE_UNIT) of an occupant at loc facing target. */
	public static UnitDouble getOccOrient(Point3d loc, Point3d target) {
		return new UnitDouble(Math.atan2(target.y - loc.y, target.x - loc.x), Geometry.ANGLE_UNIT);
	}

	public static void addFaceToModel(IFace face, Model model, int group, double edgeErr, double faceErr) {
		addFaceToModel(face, true, model, group, edgeErr, faceErr);
	}

	/** Adds a face to a navigation model as polygons in the group, turned to face the way <i>ccw</i> says (error tolerances are not used). */
	public static void addFaceToModel(IFace face, boolean ccw, Model model, int group, double edgeErr, double faceErr) {
		List<Point3d[]> polys = new ArrayList<>();
		if(face instanceof IPolygon)
			polys.add(PolyUtil.getLoop((IPolygon)face, 0, false));
		else {
			Mesh m = face.triangulate(faceErr);
			for(int i = 0; i + 2 < m.indices.length; i += 3)
				polys.add(new Point3d[] { m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]], m.vertices[m.indices[i + 2]] });
		}
		for(Point3d[] pts : polys) {
			if(!ccw)
				Collections.reverse(Arrays.asList(pts));
			Vector3d n = new Vector3d();
			for(int m = 0; m < pts.length; m++) {
				Point3d a = pts[m], b = pts[(m + 1) % pts.length];
				n.x += (a.y - b.y) * (a.z + b.z);
				n.y += (a.z - b.z) * (a.x + b.x);
				n.z += (a.x - b.x) * (a.y + b.y);
			}
			if(n.lengthSquared() == 0)
				continue;
			n.normalize();
			model.addPolygonFace(group, new Plane3d(n, pts[0]), pts);
		}
	}

	public static ICurve toGeomCurve(LineSeg3D curve) {
		return new LineSeg(curve.getP1(), curve.getP2());
	}

	/** The face's outline in its own plane's coordinates. */
	public static Area toArea(Face face) {
		return toArea(face, face.plane);
	}

	/** The face's outline, seen along the plane's normal, as a 2D area (in the plane's own coordinates). */
	public static Area toArea(Face face, Plane3d plane) {
		Matrix4d w2l = Util.getWorldToLocalXform(plane);
		IPolygon poly = (IPolygon)face.toGeomFace();
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for(int l = 0; l < poly.getNumLoops(); l++) {
			for(int m = 0; m < poly.getNumPoints(l); m++) {
				Point3d p = poly.getPoint(l, m);
				w2l.transform(p);
				if(m == 0)
					path.moveTo(p.x, p.y);
				else
					path.lineTo(p.x, p.y);
			}
			path.closePath();
		}
		return new Area(path);
	}

	/** The geometry with texture coordinates for its textured faces; this stand-in leaves them to the renderer and gives the geometry back. */
	public static IGeomNode finalizeTexCoords(IGeomNode geom, IPropsSrc props) {
		return geom;
	}

	/** The geometry prepared for a material that needs texture coordinates or not; left to the renderer like the above. */
	public static IGeomNode finalizeTexCoords(IGeomNode geom, boolean needsTexCoords) {
		return geom;
	}

	/** The distinct materials of the faces of displayed geometry. */
	private static IMaterial[] getMaterials(IGeomNode node, IPropsSrc props) {
		Set<IMaterial> mats = new LinkedHashSet<>();
		int n = node.getNumPrims(7);
		for(int off = 0; off < n; off += props.getUniformCount(off, n - off)) {
			IPrimProps pp = props.get(off);
			if(pp instanceof IPrimProps.Face && pp.getMaterial() != null)
				mats.add(pp.getMaterial());
		}
		return mats.toArray(new IMaterial[0]);
	}

	/** The value of a CAD_GEOM_PROPS property over the faces: the materials used, or the color or opacity if all faces share it (else null). */
	public static Object getCadGeomProp(IGeomNode node, IPropsSrc props, Object property) {
		if(property == MerlinData.MATERIAL)
			return getMaterials(node, props);
		Object common = null;
		int n = node.getNumPrims(7);
		for(int off = 0; off < n; off += props.getUniformCount(off, n - off)) {
			IPrimProps pp = props.get(off);
			if(!(pp instanceof IPrimProps.Face))
				continue;
			Color c = pp.getColor();
			Object v = property == MerlinData.OPACITY ? (c == null ? null : new Opacity(c.getAlpha() / 255f)) : c;
			if(common != null && !common.equals(v))
				return null;
			common = v;
		}
		return common;
	}

	/** The displayed geometry with a CAD_GEOM_PROPS property set on all its faces (a material array gives its first material). */
	public static DisplayGeom setCadGeomProp(IGeomNode node, IPropsSrc props, Object property, Object value) {
		return mapFaces(node, props, f -> {
			Color c = f.color == null ? Color.WHITE : f.color;
			if(property == MerlinData.MATERIAL) {
				IMaterial[] mats = (IMaterial[])value;
				return new IPrimProps.Face(f.color, mats.length == 0 ? null : mats[0], f.options);
			}
			if(property == MerlinData.OPACITY)
				return new IPrimProps.Face(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(((IOpacity)value).getValue() * 255)), f.material, f.options);
			Color nc = (Color)value;
			return new IPrimProps.Face(nc == null ? null : new Color(nc.getRed(), nc.getGreen(), nc.getBlue(), c.getAlpha()), f.material, f.options);
		});
	}

	private static DisplayGeom mapFaces(IGeomNode node, IPropsSrc props, UnaryOperator<IPrimProps.Face> map) {
		PropsBuilder pb = new PropsBuilder();
		int n = node.getNumPrims(7);
		for(int off = 0; off < n;) {
			int count = props.getUniformCount(off, n - off);
			IPrimProps pp = props.get(off);
			pb.add(pp instanceof IPrimProps.Face ? map.apply((IPrimProps.Face)pp) : pp, count);
			off += count;
		}
		return new DisplayGeom(node, pb.finalizeProps());
	}

	/** Records the materials the displayed geometry uses. */
	public static void takeDepSnapshotCadGeom(DepList deps, IGeomNode node, IPropsSrc props) {
		deps.add(DLink.WEAK, (Object[])getMaterials(node, props));
	}

	/** The displayed geometry with the material <i>old</i> replaced, null if it does not use it. */
	public static DisplayGeom replaceDependency(MerlinData md, Object old, Object replacement, IGeomNode node, IPropsSrc props) {
		if(!Arrays.asList(getMaterials(node, props)).contains(old))
			return null;
		return mapFaces(node, props, f -> f.material == old ? new IPrimProps.Face(f.color, (IMaterial)replacement, f.options) : f);
	}

	private static MerlinData getModel(IEgressOccupiable room) {
		if(room != null && room.getDomain() != null)
			return room.getDomain();
		MerlinApp app = MerlinApp.getApp();
		return app == null ? null : app.getData();
	}

	/**
	 * A marker drawn as a circle on a room face: its outline, the disk if solid, the center point, then the extra geometry.
	 * Moving it finds the room under the new center.
	 */
	public static abstract class ACircleGeometry implements IGeom {
		private static final long serialVersionUID = 1L;

		public final IEgressOccupiable room;
		public final Vector3d normal;
		public final Point3d location;
		public final double radius;
		public final boolean solid;
		private final IGeom[] d_extras;

		public ACircleGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double radius, boolean solid, IGeom[] extras) {
			this.room = room;
			this.normal = new Vector3d(normal);
			this.location = new Point3d(location);
			this.radius = radius;
			this.solid = solid;
			d_extras = extras;
		}

		/** The marker moved to newLoc with newRadius, on the room found there (find null if none). */
		protected abstract IGeom constructTransformedGeom(FindResult find, Point3d newLoc, double newRadius);

		/** The same kind of marker with another place and size. */
		public abstract ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius);

		private Point3d[] circle() {
			Vector3d n = new Vector3d(normal);
			if(n.lengthSquared() == 0)
				n.set(0, 0, 1);
			n.normalize();
			Vector3d u = Math.abs(n.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(1, 0, 0);
			Vector3d a = new Vector3d(), b = new Vector3d();
			a.cross(u, n);
			a.normalize();
			b.cross(n, a);
			int segs = 32;
			Point3d[] pts = new Point3d[segs];
			for(int m = 0; m < segs; m++) {
				double t = 2 * Math.PI * m / segs;
				pts[m] = new Point3d(location);
				pts[m].scaleAdd(radius * Math.cos(t), a, pts[m]);
				pts[m].scaleAdd(radius * Math.sin(t), b, pts[m]);
			}
			return pts;
		}

		@Override
		public List<? extends IGeom> getParts() {
			Point3d[] c = circle();
			Point3d[] closed = Arrays.copyOf(c, c.length + 1);
			closed[c.length] = c[0];
			List<IGeom> parts = new ArrayList<>();
			parts.add(new PolyLine(closed));
			if(solid)
				parts.add(PolyUtil.newPoly(c));
			parts.add(new Point(location));
			parts.addAll(Arrays.asList(d_extras));
			return parts;
		}

		@Override
		public int getNumPrims(int types) {
			int n = 0;
			for(IGeom g : getParts())
				n += g.getNumPrims(types);
			return n;
		}

		@Override
		public AABox getBoundingBox(AABox box) {
			for(IGeom g : getParts())
				g.getBoundingBox(box);
			return box;
		}

		@Override
		public IGeom transform(TransformInfo ti, int options) {
			Point3d newLoc = ti.transform(location);
			return constructTransformedGeom(findRoom(getModel(room), newLoc, 0), newLoc, radius * ti.getPlanarScale());
		}
	}

	/** Drags the center of a circle marker onto a room. */
	public static class LocationHandle implements IHandle {
		/** What the dragged center snaps to: any geometry, or room areas only. */
		public enum GEOM_TYPE {
			POINT, AREA
		}

		private final GEOM_TYPE d_type;
		private ACircleGeometry d_geom;

		public LocationHandle(ACircleGeometry geom) {
			this(geom, GEOM_TYPE.POINT);
		}

		public LocationHandle(ACircleGeometry geom, GEOM_TYPE type) {
			d_geom = geom;
			d_type = type;
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || obj instanceof LocationHandle;
		}

		@Override
		public int hashCode() {
			return LocationHandle.class.hashCode();
		}

		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(new Point(d_geom.location));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return d_type == GEOM_TYPE.AREA ? new Pair<>(SnapMode.FILTERED_TWO_PASS, isect -> isect.obj instanceof IEgressOccupiable) : null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return null;
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
		}

		@Override
		public ACircleGeometry modify(Point3d newLoc) throws ManipException {
			FindResult find = findRoom(getModel(d_geom.room), newLoc, 0);
			if(find == null)
				throw new ManipException();
			d_geom = d_geom.getConstructedTransform(find.room, find.faceNormal, find.p, d_geom.radius);
			return d_geom;
		}

		@Override
		public ACircleGeometry end() {
			return d_geom;
		}
	}

	/** Drags a point on the rim of a circle marker to change its radius. */
	public static class RadiusHandle implements IHandle {
		private ACircleGeometry d_geom;

		public RadiusHandle(ACircleGeometry geom) {
			d_geom = geom;
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || obj instanceof RadiusHandle;
		}

		@Override
		public int hashCode() {
			return RadiusHandle.class.hashCode();
		}

		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(new Point(d_geom.circle()[0]));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location));
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
		}

		@Override
		public ACircleGeometry modify(Point3d newLoc) throws ManipException {
			Vector3d v = new Vector3d();
			v.sub(newLoc, d_geom.location);
			Vector3d n = new Vector3d(d_geom.normal);
			if(n.lengthSquared() > 0) {
				n.normalize();
				v.scaleAdd(-v.dot(n), n, v);
			}
			d_geom = d_geom.getConstructedTransform(d_geom.room, d_geom.normal, d_geom.location, v.length());
			return d_geom;
		}

		@Override
		public ACircleGeometry end() {
			return d_geom;
		}
	}
}
