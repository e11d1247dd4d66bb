/*
 * Keeps occupant agents in an R-tree, each stored under its loose bounding box grown by the
 * distance it could travel over 20 timesteps, so most steps need no reinsertion. A batch update
 * reinserts only agents that have left their stored box, or rebuilds the whole tree once more than
 * 63% of them have. Queries use the stored boxes to find candidates, then retest those not fully
 * inside against each occupant's tight bounding box. Static helpers build cylinder, height-band
 * and half-space region tests for those queries.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * RTree-based accessor for occs
 */
public class OccLocator extends RTree<OccAgent> implements Serializable {
	private static final long serialVersionUID = -2774551795712987515L;
	
	/**
	 * Number of future timesteps of travel covered by the padding added in getFuzzyBounds.
	 */
	private static final double NUM_PREDICT_TIMESTEPS = 20;

	/**
	 * Fraction of the agents that may need reinsertion before a full rebuild is used instead of
	 * one-by-one updates.
	 */
	private final double d_crossoverFactor = .63;
	
	/**
	 * Starts at the lowest double, so the first batch update always runs.
	 */
	private double d_lastUpdateTime = -Double.MAX_VALUE;
	
	public OccLocator() {
	}
	
	public void insert(OccAgent occ, double dt) {
		insert(getFuzzyBounds(occ, dt), occ);
	}
	
	/**
	 * The old entry is removed first so the agent is never stored twice.
	 */
	public void update(OccAgent occ, double dt) {
		remove(occ);
		insert(occ, dt);
	}
	
	public void update(Collection<OccAgent> agents, double t, double dt) {
		// A second call with the same time is skipped, so the tree is refreshed at most once per
		// distinct time value.
		if (t == d_lastUpdateTime) {
			return;
		} else {
			d_lastUpdateTime = t;
		}

		// Example: 100 agents give a crossover of 63, so 64 or more stale agents trigger a
		// rebuild.
		int crossover = (int)(agents.size()*d_crossoverFactor);
		Collection<OccAgent> updateAgents = getUpdateAgents(agents, dt, crossover);
		if (updateAgents.size() > crossover) {
			// we crossed over; rebuild
			clear();
			for (OccAgent occ : agents) {
				insert(occ, dt);
			}
		} else {
			// defer to single update behavior
			for (OccAgent occ : updateAgents) {
				remove(occ);
				insert(occ, dt);
			}
		}
	}
	

	/** Finds the agents whose true bbox are not within their bound bbox; returns immediately if 
	 * number to update exceeds maxCount. */
	private Collection<OccAgent> getUpdateAgents(Collection<OccAgent> agents, double dt, int maxCount) {
		// With an empty tree every agent is returned, which exceeds the crossover for any
		// non-empty collection and forces a full build.
		if (isEmpty()) {
			// trees is empty, will need ALL of these
			return agents;
		}
		
		List<OccAgent> updateAgents = new ArrayList<>(agents.size());
		for (OccAgent occ : agents) {
			if (!needsUpdate(occ)) continue;

			updateAgents.add(occ);
			// Once the list exceeds maxCount it is incomplete, and the caller only uses its size
			// to choose a rebuild.
			if (updateAgents.size() > maxCount) {
				// short-circuit only to telegraph to upstream that we've reached crossover count
				break;
			}
		}
		return updateAgents;
	}
	
	private boolean needsUpdate(OccAgent agent) {
		AABox oldBounds = (AABox) getBounds(agent);
		if (oldBounds == null) {
			return true;
		}
		
		AABox trueBounds = agent.getOcc().getBoundingBox(false);
		// Reinsertion is needed as soon as the loose box is no longer fully inside the stored
		// padded box.
		return oldBounds.test(trueBounds) != Containment.INSIDE;
	}
	
	public static AABox getFuzzyBounds(OccAgent agent, double dt) {
		AABox bounds = agent.getOcc().getBoundingBox(false);
		
		// expand bounding box by the distance travelled over the predicted timesteps
		double predictDist = agent.getVel().length() * dt * NUM_PREDICT_TIMESTEPS;
		bounds.set(
			bounds.getMinX()-predictDist, bounds.getMinY()-predictDist, bounds.getMinZ()-predictDist,
			bounds.getMaxX()+predictDist, bounds.getMaxY()+predictDist, bounds.getMaxZ()+predictDist);
		return bounds;
	}
	
	public boolean occOverlapsOthers(final Occupant occ, Point3d loc, final double epsilon) {
		// A one-element array lets the lambda record a hit, and the thrown CancellationException
		// stops the search at the first overlapping agent.
		boolean[] r = { false };
		try {
			getOverlappingOccs(occ, loc, (occ2) -> {					
				r[0] = true;
				// early shutdown
				throw new CancellationException();
			});
		} catch(CancellationException e) {
		}
		return r[0];
	}
	
	public void getOverlappingOccs(final Occupant occ, Point3d loc, final Consumer<? super OccAgent> overlaps) {
		// The query box is the occupant's box at loc; the occupant's own agent is skipped, and
		// each remaining candidate is reported only if the body shapes overlap.
		AABox oabb = occ.getBoundingBox(loc, true);
		
		find(oabb, (obj,ctmt) -> {
			if (obj.getOcc() == occ) return;
			
			if (Inter.shapesOverlap(occ.bodyShape, obj.getOcc().bodyShape)) {
				overlaps.accept(obj);
			}
		});
	}
	
	@Override
	public void find(final ITest<AABox> test, final IResult<? super OccAgent> result) {
		IResult<OccAgent> tightResult = new IResult<OccAgent>() {
			
			@Override
			public void mark(OccAgent obj, Containment ctmt) {
				// INSIDE is reported against the stored padded box and is passed through
				// unchanged; any other result is retested against the agent's tight box and
				// dropped unless positive.
				if (ctmt == Containment.INSIDE) {
					result.mark(obj, ctmt);
				} else {
					// need tight bb test
					ctmt = test.test(obj.getOcc().getBoundingBox(true));
					if (ctmt.positive) {
						result.mark(obj, ctmt);
					}
				}
			}
		};
		super.find(test, tightResult);
	}

	
	public static ITest<AABox> testCyl(OccAgent me, double r, Plane3d... additionalConstraints) {
		// Example: r 2, enclosing radius 0.5, z 0 and height 1.8 give a z band from -1.5 to 3.3
		// and a squared radius of 4.
		double rdiff = (r - me.getCollisionShape().getEnclosingRadius());
		double minz = me.getPos().z - rdiff;
		double maxz = me.getPos().z + me.getOcc().bodyShape.getHeight() + rdiff;
		return testCyl(me.getPos(), r*r, minz, maxz, additionalConstraints);
	}
	
	public static ITest<AABox> testCyl(Point3d loc, double rSq, double minz, double maxz, Plane3d... additionalConstraints) {
		return (bb) -> testNearOcc(bb, loc, rSq, minz, maxz, additionalConstraints);
	}
	
	
	/**
	 * Any OUTSIDE result ends the test; INSIDE needs all three tests to be INSIDE, and every other
	 * mix gives INTERSECTS.
	 */
	private static Containment testNearOcc(AABox bb, Point3d aloc, double rsq, double minz, double maxz, Plane3d... additionalConstraints) {
		Point3d min = bb.getMin();
		Point3d max = bb.getMax();
		
		int totalIn = 0;
		
		Containment zTest = planesContainAABB(minz, maxz, min.z, max.z);
		if (zTest == Containment.OUTSIDE) return Containment.OUTSIDE;
		if (zTest == Containment.INSIDE) totalIn += 1;
		
		Containment cylTest = infCylContainsAABB(min.x, min.y, max.x, max.y, aloc.x, aloc.y, rsq);
		if (cylTest == Containment.OUTSIDE) return Containment.OUTSIDE;
		if (cylTest == Containment.INSIDE) totalIn += 1;

		Containment chTest = testConvexHull(min, max, additionalConstraints);
		if (chTest== Containment.OUTSIDE) return chTest;
		if (chTest == Containment.INSIDE) totalIn += 1;
		
		if (totalIn == 3) {
			return Containment.INSIDE;
		} else {
			return Containment.INTERSECTS;
		}
	}
	
	private static Containment testConvexHull(Point3d min, Point3d max, Plane3d... planes) {
		// With no planes, only the cylinder and height band constrain the region.
		if (planes.length == 0) return Containment.INSIDE;
		
		// test if each plane can possibly partially intersect
		Point3d tempp = new Point3d();
		int inCount = 0;
		for (int m=0; m<planes.length; m++) {
			Containment ctmt = testPlane(min, max, planes[m], tempp);
			if (ctmt == Containment.OUTSIDE) {
				return ctmt;
			} else if (ctmt == Containment.INSIDE) {
				inCount++;
			}
		}
		
		// if inside all convex planes, then is inside
		return inCount == planes.length ? Containment.INSIDE : Containment.INTERSECTS;
	}
	
	private static Containment testPlane(Point3d min, Point3d max, Plane3d plane, Point3d tempp) {
		int inCount = 0;
		// A corner is inside when its plane dot product is not positive. A change between inside
		// and outside at any corner returns INTERSECTS, so reaching the end means all corners
		// agree.
		for (int m=0; m<8; m++) {
			getPoint(min, max, m, tempp);
			
			if (plane.dot(tempp) <= 0) {
				if (inCount == m) {
					inCount++;
				} else {
					return Containment.INTERSECTS;
				}
				
			} else if (inCount > 0) {
				return Containment.INTERSECTS;
			}
		}
		
		if (inCount == 0) {
			return Containment.OUTSIDE;
		}
		assert inCount == 8;
		return Containment.INSIDE;
	}
	
	/**
	 * Bit 2 of ix selects max x, bit 1 max y and bit 0 max z; for example 5 gives (max.x, min.y,
	 * max.z).
	 */
	private static void getPoint(Point3d min, Point3d max, int ix, Point3d result) {
		switch (ix) {
			case 0: result.set(min.x, min.y, min.z); break;
			case 1: result.set(min.x, min.y, max.z); break;
			case 2: result.set(min.x, max.y, min.z); break;
			case 3: result.set(min.x, max.y, max.z); break;
			case 4: result.set(max.x, min.y, min.z); break;
			case 5: result.set(max.x, min.y, max.z); break;
			case 6: result.set(max.x, max.y, min.z); break;
			case 7: result.set(max.x, max.y, max.z); break;
		}
	}
	
	private static Containment planesContainAABB(double pminz, double pmaxz, double aabbMinz, double aabbMaxz) {
		// Example: band 0 to 3 and box z from 2 to 4 overlap without containment, giving
		// INTERSECTS.
		if (pminz <= aabbMaxz && aabbMinz <= pmaxz) {
			if (pminz <= aabbMinz && aabbMaxz <= pmaxz) {
				return Containment.INSIDE;
			} else {
				return Containment.INTERSECTS;
			}
		} else {
			return Containment.OUTSIDE;
		}
	}
	
	private static Containment infCylContainsAABB(double aabbMinx, double aabbMiny, double aabbMaxx, double aabbMaxy,
								  double cylCenterx, double cylCentery, double cylRadiusSq) {
		// check corners
		double dxm = cylCenterx - aabbMinx, dym = cylCentery - aabbMiny, 
			   dxM = cylCenterx - aabbMaxx, dyM = cylCentery - aabbMaxy;
		
		double dxmSq = dxm*dxm, dymSq = dym*dym, dxMSq = dxM*dxM, dyMSq = dyM*dyM;
		
		boolean minInside = (dxmSq+dymSq <= cylRadiusSq);
		boolean maxInside = (dxMSq+dyMSq <= cylRadiusSq);

		// INSIDE needs all four corners within the radius, since a box is inside a circle only if
		// all its corners are.
		if (minInside && maxInside && dxmSq+dyMSq <= cylRadiusSq && dxMSq+dymSq <= cylRadiusSq) {
			// all four corners inside
			return Containment.INSIDE;
		} else if (!minInside && !maxInside) {
			// both corners outside - test contact with closest corner
			double d = 0;
			// The squared distance counts only the axes where the center lies outside the box.
			// Example: center (0,0), box x 1 to 2, y -1 to 1 gives d 1, so a squared radius of 1
			// returns INTERSECTS.
			if (cylCenterx < aabbMinx) d += dxmSq;
			else if (cylCenterx > aabbMaxx) d += dxMSq;
			if (cylCentery < aabbMiny) d += dymSq;
			else if (cylCentery > aabbMaxy) d += dyMSq;

			return theUtil.le(d, cylRadiusSq, 1e-12) ?
				Containment.INTERSECTS :
				Containment.OUTSIDE;
		} else {
			return Containment.INTERSECTS;
		}
	}
	
	
	public static Predicate<OccAgent> exclude(final OccAgent toExclude, Predicate<OccAgent> filter) {
		// Both tests must pass: the reject test for toExclude and the given filter.
		return Predicates.and(
			Filters.reject(toExclude),
			filter);
	}
}
