package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TaskProgress;

/**
 * Places occupants in rooms without overlap: at random or on a uniform lattice, away from the walls where possible, then
 * pushed apart (each step an occupant moves at most 1 m/s times the time step) until none overlaps or the step limit is
 * reached. All occupants are taken to have the largest diameter.
 */
public class OccGenerator {
	/** Placement methods. */
	public static final int UNIFORM = 0, RANDOM = 1;
	/** What to do when occupants still overlap: keep the placement, keep it and record a SimError, or fail. */
	public static final int ERROR_IGNORE = 0, ERROR_REPORT = 1, ERROR_FAIL = 2;

	private static final double MAX_SPEED = 1.0;	// m/s while pushing occupants apart

	private final Random d_rng;
	private final double d_radius;
	private final double d_dt;
	private final int d_maxSteps;
	private final TaskProgress d_progress;
	private final List<SimError> d_errors;
	private final List<Place> d_tris = new ArrayList<>();
	private final Map<Long, List<Place>> d_cells = new HashMap<>();
	private double d_area;
	private double d_cell;

	private static class Place {
		final Triangle tri;
		final double area;

		Place(Triangle tri, double area) {
			this.tri = tri;
			this.area = area;
		}
	}

	/** progress (checked for cancelling) and errors (where ERROR_REPORT records overlaps) may be null. */
	public OccGenerator(MerlinData md, Random rng, Map<IEgressOccupiable, Model> models, UnitDouble maxDiam, UnitDouble dt, int maxSteps,
			TaskProgress progress, List<SimError> errors) {
		d_rng = rng;
		d_radius = maxDiam.getValue(SI.METER) / 2;
		d_dt = dt.getValue(SI.SECOND);
		d_maxSteps = maxSteps;
		d_progress = progress;
		d_errors = errors;
		for (Model model : models.values()) {
			for (Face f : model.getFaces()) {
				for (Triangle t : GeomUtil.convertToTriangles(0.01, f.toGeomFace())) {
					double a = area(t);
					if (a > 0) {
						d_tris.add(new Place(t, a));
						d_area += a;
					}
				}
			}
		}
		// index the triangles in square cells for finding the surface under a point
		d_cell = Math.max(Math.sqrt(d_area / Math.max(1, d_tris.size())) * 2, 4 * d_radius + 0.1);
		for (Place p : d_tris) {
			Point3d a = p.tri.getPoint(0), b = p.tri.getPoint(1), c = p.tri.getPoint(2);
			for (long x = cell(Math.min(a.x, Math.min(b.x, c.x))); x <= cell(Math.max(a.x, Math.max(b.x, c.x))); x++)
				for (long y = cell(Math.min(a.y, Math.min(b.y, c.y))); y <= cell(Math.max(a.y, Math.max(b.y, c.y))); y++)
					d_cells.computeIfAbsent(key(x, y), k -> new ArrayList<>()).add(p);
		}
	}

	private long cell(double v) {
		return (long) Math.floor(v / d_cell);
	}

	private static long key(long x, long y) {
		return x * 73856093L ^ y * 19349663L;
	}

	/** The walkable surfaces of the rooms. */
	public static Map<IEgressOccupiable, Model> getModels(Set<IEgressOccupiable> rooms) {
		Map<IEgressOccupiable, Model> models = new LinkedHashMap<>();
		for (IEgressOccupiable room : rooms)
			models.put(room, room.getModel());
		return models;
	}

	/** The largest diameter any of the profiles can give an occupant. */
	public static UnitDouble getMaxDiam(Set<OccProfile> profiles) {
		double max = 0;
		for (OccProfile prof : profiles)
			max = Math.max(max, prof.getProperty(OccProfile.PROP_DIAMETER).getMax().getValue(Geometry.LENGTH_UNIT));
		return new UnitDouble(max, Geometry.LENGTH_UNIT);
	}

	/**
	 * Places the first count occupants (placement UNIFORM or RANDOM); returns false if they could not be placed without
	 * overlap and errorAction is ERROR_FAIL (the occupants are then left where they were).
	 */
	public boolean generate(int count, int placement, int errorAction, Collection<EgressAgent> occupants) {
		List<EgressAgent> occs = new ArrayList<>(occupants).subList(0, Math.min(count, occupants.size()));
		if (occs.isEmpty())
			return true;
		if (d_tris.isEmpty())
			return false;
		List<Point3d> pts = placement == UNIFORM ? uniform(occs.size()) : new ArrayList<>();
		while (pts.size() < occs.size())
			pts.add(randomPoint());
		if (placement == UNIFORM)
			Collections.shuffle(pts, d_rng);
		boolean overlap = relax(pts);
		if (overlap) {
			if (errorAction == ERROR_FAIL)
				return false;
			if (errorAction == ERROR_REPORT && d_errors != null)
				d_errors.add(new SimError(SimError.Level.MODERATE, Intl.intl("Some occupants could not be placed without overlap."),
						Intl.intl("Place fewer occupants or enlarge the rooms."), occs));
		}
		for (int m = 0; m < occs.size(); m++) {
			occs.get(m).setLocation(new OccLocation(pts.get(m)));
			occs.get(m).setOrientSeed(d_rng.nextLong());
		}
		return true;
	}

	/** Points of a square lattice over the rooms, spaced so that about n fall on them. */
	private List<Point3d> uniform(int n) {
		double spacing = Math.sqrt(d_area / n);
		for (int tries = 0; tries < 20; tries++, spacing *= 0.9) {
			List<Point3d> pts = new ArrayList<>();
			double ox = d_rng.nextDouble() * spacing, oy = d_rng.nextDouble() * spacing;
			for (Place p : d_tris) {
				Point3d a = p.tri.getPoint(0), b = p.tri.getPoint(1), c = p.tri.getPoint(2);
				double minX = Math.min(a.x, Math.min(b.x, c.x)), maxX = Math.max(a.x, Math.max(b.x, c.x));
				double minY = Math.min(a.y, Math.min(b.y, c.y)), maxY = Math.max(a.y, Math.max(b.y, c.y));
				for (double x = ox + Math.ceil((minX - ox) / spacing) * spacing; x < maxX; x += spacing)
					for (double y = oy + Math.ceil((minY - oy) / spacing) * spacing; y < maxY; y += spacing) {
						Point3d q = onTri(p.tri, x, y);
						if (q != null && clear(q) && !contains(pts, q))
							pts.add(q);
					}
			}
			if (pts.size() >= n) {
				// spread the extra lattice points out evenly
				List<Point3d> chosen = new ArrayList<>(n);
				for (int m = 0; m < n; m++)
					chosen.add(pts.get((int) ((long) m * pts.size() / n)));
				return chosen;
			}
		}
		return new ArrayList<>();
	}

	private static boolean contains(List<Point3d> pts, Point3d q) {
		for (Point3d p : pts)
			if (p.distance(q) < 1e-6)
				return true;
		return false;
	}

	/** The point of the triangle above or below (x, y), null if outside. */
	private static Point3d onTri(Triangle t, double x, double y) {
		Point3d a = t.getPoint(0), b = t.getPoint(1), c = t.getPoint(2);
		double det = (b.y - c.y) * (a.x - c.x) + (c.x - b.x) * (a.y - c.y);
		if (Math.abs(det) < 1e-12)
			return null;
		double l1 = ((b.y - c.y) * (x - c.x) + (c.x - b.x) * (y - c.y)) / det;
		double l2 = ((c.y - a.y) * (x - c.x) + (a.x - c.x) * (y - c.y)) / det;
		double l3 = 1 - l1 - l2;
		if (l1 < 0 || l2 < 0 || l3 < 0)
			return null;
		return new Point3d(x, y, l1 * a.z + l2 * b.z + l3 * c.z);
	}

	/** A random point of the rooms, away from the walls if one can be found. */
	private Point3d randomPoint() {
		Point3d p = randomSurfacePoint();
		for (int m = 0; m < 50 && !clear(p); m++)
			p = randomSurfacePoint();
		return p;
	}

	private Point3d randomSurfacePoint() {
		double r = d_rng.nextDouble() * d_area;
		Place p = d_tris.get(d_tris.size() - 1);
		for (Place q : d_tris) {
			if (r < q.area) {
				p = q;
				break;
			}
			r -= q.area;
		}
		double u = d_rng.nextDouble(), v = d_rng.nextDouble();
		if (u + v > 1) {
			u = 1 - u;
			v = 1 - v;
		}
		Point3d a = p.tri.getPoint(0), b = p.tri.getPoint(1), c = p.tri.getPoint(2);
		return new Point3d(a.x + u * (b.x - a.x) + v * (c.x - a.x), a.y + u * (b.y - a.y) + v * (c.y - a.y), a.z + u * (b.z - a.z) + v * (c.z - a.z));
	}

	/** Pushes overlapping occupants apart, staying on the rooms; true if some still overlap. */
	private boolean relax(List<Point3d> pts) {
		double minDist = 2 * d_radius, maxMove = MAX_SPEED * d_dt;
		for (int step = 0; step <= d_maxSteps; step++) {
			if (d_progress != null)
				d_progress.check();
			double[][] push = new double[pts.size()][2];
			boolean overlap = false;
			for (int i = 0; i < pts.size(); i++) {
				for (int j = i + 1; j < pts.size(); j++) {
					Point3d a = pts.get(i), b = pts.get(j);
					if (Math.abs(a.z - b.z) > 1)
						continue;
					double dx = b.x - a.x, dy = b.y - a.y, d = Math.hypot(dx, dy);
					if (d >= minDist - 1e-6)
						continue;
					overlap = true;
					if (d < 1e-9) {
						double ang = d_rng.nextDouble() * 2 * Math.PI;
						dx = Math.cos(ang);
						dy = Math.sin(ang);
						d = 1;
					}
					double s = (minDist - Math.hypot(b.x - a.x, b.y - a.y)) / 2 / d;
					push[i][0] -= dx * s;
					push[i][1] -= dy * s;
					push[j][0] += dx * s;
					push[j][1] += dy * s;
				}
			}
			if (!overlap)
				return false;
			if (step == d_maxSteps)
				break;
			for (int i = 0; i < pts.size(); i++) {
				double len = Math.hypot(push[i][0], push[i][1]);
				if (len == 0)
					continue;
				double f = Math.min(1, maxMove / len);
				Point3d q = project(pts.get(i).x + push[i][0] * f, pts.get(i).y + push[i][1] * f, pts.get(i).z);
				if (q != null && (clear(q) || !clear(pts.get(i))))
					pts.set(i, q);
			}
		}
		return true;
	}

	/** The point of the rooms at (x, y) nearest in height to z, null if (x, y) is off the rooms. */
	private Point3d project(double x, double y, double z) {
		Point3d best = null;
		for (Place p : d_cells.getOrDefault(key(cell(x), cell(y)), Collections.emptyList())) {
			Point3d q = onTri(p.tri, x, y);
			if (q != null && (best == null || Math.abs(q.z - z) < Math.abs(best.z - z)))
				best = q;
		}
		return best;
	}

	/** True if an occupant of the largest diameter standing at p stays on the rooms (does not overlap a wall). */
	private boolean clear(Point3d p) {
		for (int m = 0; m < 8; m++) {
			double ang = m * Math.PI / 4;
			Point3d q = project(p.x + d_radius * Math.cos(ang), p.y + d_radius * Math.sin(ang), p.z);
			if (q == null || Math.abs(q.z - p.z) > d_radius)
				return false;
		}
		return true;
	}

	private static double area(Triangle t) {
		Point3d a = t.getPoint(0), b = t.getPoint(1), c = t.getPoint(2);
		double ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z, vx = c.x - a.x, vy = c.y - a.y, vz = c.z - a.z;
		double x = uy * vz - uz * vy, y = uz * vx - ux * vz, z = ux * vy - uy * vx;
		return Math.sqrt(x * x + y * y + z * z) / 2;
	}
}
