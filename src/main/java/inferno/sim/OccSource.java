/*
 * Adds occupants over time at a flow rate inside an axis-aligned box. The constructor works out
 * once when the flow rate stops for good. Each step, update adds that step's share of the flow to
 * a fractional pending count and places whole occupants through addOcc. addOcc draws a profile and
 * a behavior, tries random points in the box, puts each point on the mesh triangle below it, and
 * asks the KB to create and check the occupant. The query methods go through every profile value
 * the profiles and behaviors can reach, to give bounds on radius and speed.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.stat.IUrn;

/**
 * Adds occupants during the simulation at a flow rate (pers/s, a function of time) inside a box of the model.
 */
public class OccSource implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Number of random points tried for one occupant before addOcc gives up for this step.
     */
    private static final int PLACEMENT_TRIES = 20;

    private final String d_name;
    private final AABox d_bounds;
    private final IFunction1d d_flowrate;
    private final IUrn<OccProfileSim> d_profileUrn;
    private final IUrn<BehaviorSim> d_behaviorUrn;
    private final boolean d_enforceFlowrate;
    private final ANode d_component;
    private final IUrn<OccGroupType> d_groupUrn;
    /**
     * Computed once in the constructor; update stops adding to d_pending once t reaches it.
     */
    private final double d_finishTime;

    /** Occupants due but not yet placed. */
    private double d_pending;

    /**
     * Number of occupants placed so far; it grows only on success, so generated names are numbered
     * from 1 with no gaps.
     */
    private int d_count;

    public OccSource(String name, AABox bounds, IFunction1d flowrate, IUrn<OccProfileSim> profileUrn,
            IUrn<BehaviorSim> behaviorUrn, boolean enforceFlowrate, ANode component, IUrn<OccGroupType> groupUrn,
            KB kb) {
        d_name = name;
        d_bounds = bounds;
        d_flowrate = flowrate;
        d_profileUrn = profileUrn;
        d_behaviorUrn = behaviorUrn;
        d_enforceFlowrate = enforceFlowrate;
        d_component = component;
        d_groupUrn = groupUrn;
        d_finishTime = calcFinishTime(flowrate);
    }

    /** The time after which the flow rate stays zero (infinite if it never does). */
    private static double calcFinishTime(IFunction1d f) {
        // A constant flow never ends if it is positive: 2 pers/s gives infinity, and 0 pers/s
        // gives a finish time of 0.
        if (f instanceof ConstFunction1d) {
            return f.get(0.0) > 0.0 ? Double.POSITIVE_INFINITY : 0.0;
        }
        if (f instanceof PiecewiseFunction1d) {
            PiecewiseFunction1d pw = (PiecewiseFunction1d) f;
            int n = pw.y.length;
            // A positive last value counts as a flow that never ends.
            if (pw.y[n - 1] > 0.0) {
                return Double.POSITIVE_INFINITY;
            }
            // Scans back for the last positive value, and the finish is the start of the next
            // segment: x = {0, 10, 20} and y = {1, 1, 0} give i = 1 and a finish of x[2] = 20.
            for (int i = n - 2; i >= 0; i--) {
                if (pw.y[i] > 0.0) {
                    return pw.x[i + 1];
                }
            }
            return 0.0;
        }
        // Any other function type counts as never finishing.
        return Double.POSITIVE_INFINITY;
    }

    public String getName() {
        return d_name;
    }

    public AABox getBounds() {
        return d_bounds;
    }

    public IFunction1d getFlowrate() {
        return d_flowrate;
    }

    public IUrn<OccProfileSim> getProfileUrn() {
        return d_profileUrn;
    }

    public IUrn<BehaviorSim> getBehaviorUrn() {
        return d_behaviorUrn;
    }

    public IUrn<OccGroupType> getGroupUrn() {
        return d_groupUrn;
    }

    public boolean isEnforceFlowrate() {
        return d_enforceFlowrate;
    }

    public ANode getComponent() {
        return d_component;
    }

    public double getFinishTime() {
        return d_finishTime;
    }

    /** True when no more occupants will come from this source after time t. */
    public boolean isFinished(double t) {
        // Both conditions must hold; a remainder under one whole occupant is never placed, so it
        // does not keep the source open.
        return t >= d_finishTime && d_pending < 1.0;
    }

    /** The profiles the source can give occupants (those with a positive weight). */
    public Collection<OccProfileSim> getProfiles() {
        return getProfiles(true);
    }

    public Collection<OccProfileSim> getProfiles(boolean positiveWeightOnly) {
        List<OccProfileSim> result = new ArrayList<>();
        // Goes over the urn's profile-to-weight map; a zero weight is dropped unless
        // positiveWeightOnly is false.
        d_profileUrn.getWeights().forEach((p, w) -> {
            if (!positiveWeightOnly || w > 0.0) {
                result.add(p);
            }
        });
        return result;
    }

    public Collection<BehaviorSim> getBehaviors() {
        return d_behaviorUrn.getUnique();
    }

    /** Every value of the profile property that occupants of this source may have, now or after profile changes. */
    public <T> void getFutureProfileValues(IPropertySet.Prop<T> prop, Consumer<? super T> result) {
        // Zero-weight profiles are included, so every profile the urn holds is reported.
        for (OccProfileSim profile : getProfiles(false)) {
            result.accept(profile.getProperty(prop));
        }
        // One identity-based set is passed to every behavior, so the calls share a single visited
        // record.
        Set<BehaviorSim> visited = new IdentityHashSet<>();
        for (BehaviorSim behavior : getBehaviors()) {
            behavior.getFutureProfileValues(visited, prop, result);
        }
    }

    public List<Double> getAllGeomAndOccRadii() {
        List<Double> radii = new ArrayList<>();
        getFutureProfileValues(OccProfileSim.PROP_SHAPE, gen -> {
            // Adds the geometric range first and then the other range, each as min then max, so
            // each shape value adds four entries.
            for (boolean geom : new boolean[] { true, false }) {
                double[] r = gen.getRadiusRange(geom);
                radii.add(r[0]);
                radii.add(r[1]);
            }
        });
        return radii;
    }

    public double getMaxGeomRadius() {
        // A one-element array, so the lambda can update the running maximum.
        double[] max = { 0.0 };
        getFutureProfileValues(OccProfileSim.PROP_SHAPE, gen -> max[0] = Math.max(max[0], gen.getRadiusRange(true)[1]));
        return max[0];
    }

    public double getMaxVel() {
        double[] max = { 0.0 };
        getFutureProfileValues(OccProfileSim.PROP_MAXVEL,
                curve -> max[0] = Math.max(max[0], curve.getMax().getValueNoUnit()));
        return max[0];
    }

    /**
     * Adds the occupants due over the time step [t, t + dt] (the integral of the flow rate) where they fit.
     */
    public void update(KB kb, double t, double dt) {
        // Trapezoid rule over the step: a flow of 2 at t and 3 at t + dt, with dt = 0.5, adds 0.5
        // * (2 + 3) * 0.5 = 1.25.
        if (t < d_finishTime) {
            d_pending += 0.5 * (d_flowrate.get(t) + d_flowrate.get(t + dt)) * dt;
        }
        Random rnd = kb.getOccSourceRGen();
        while (d_pending >= 1.0) {
            // Without enforceFlowrate, a failed placement still uses up the occupant, so it is
            // dropped and not retried.
            if (addOcc(kb, rnd) || !d_enforceFlowrate) {
                d_pending -= 1.0;
            } else {
                break; // no room now: try again next step
            }
        }
    }

    private boolean addOcc(KB kb, Random rnd) {
        // The profile and the behavior are drawn once per occupant and kept for all the placement
        // tries.
        OccProfileSim profile = d_profileUrn.getValue(rnd);
        BehaviorSim behavior = d_behaviorUrn.getValue(rnd);
        Point3d min = d_bounds.getMin(), max = d_bounds.getMax();
        for (int i = 0; i < PLACEMENT_TRIES; i++) {
            // x and y are uniform over the box. z is set to mid-height only to look up the
            // triangle, and is replaced by the surface height below.
            Point3d p = new Point3d(min.x + rnd.nextDouble() * (max.x - min.x),
                    min.y + rnd.nextDouble() * (max.y - min.y), 0.5 * (min.z + max.z));
            Tri tri = kb.getMesh().getTri(p);
            // Skips points off the mesh, and, when a component is set, points on a triangle that
            // belongs to a different node.
            if (tri == null || (d_component != null && tri.node != d_component)) {
                continue;
            }
            p.z = zOnTri(tri, p);
            // The surface point must lie within the box's vertical extent, allowing 0.05 either
            // way.
            if (p.z < min.z - 0.05 || p.z > max.z + 0.05) {
                continue;
            }
            // Gives sequential, zero-padded names: the third occupant of source "Src" is
            // "Src_00003".
            String name = String.format("%s_%05d", d_name, d_count + 1);
            // The predicate checks the candidate with the KB's collision setting; a null result
            // means it was rejected, and the next point is tried.
            Occupant occ = kb.createOcc(profile, behavior, rnd.nextLong(), p, rnd, name,
                    o -> kb.isOccValid(o, true, kb.getParams().handle_collisions));
            if (occ != null) {
                d_count++;
                OccAgent agent = kb.createAgent(occ, true);
                agent.init(kb, kb.getParams());
                return true;
            }
        }
        return false;
    }

    /** Height of the triangle's plane at (p.x, p.y). */
    private static double zOnTri(Tri tri, Point3d p) {
        // A near-vertical triangle would divide by about zero, so the height of its center is
        // used.
        if (Math.abs(tri.normal.z) < 1.0e-9) {
            return tri.center.z;
        }
        // Solves n · (p − c) = 0 for z, using the triangle's normal n and center c.
        return tri.center.z - (tri.normal.x * (p.x - tri.center.x) + tri.normal.y * (p.y - tri.center.y)) / tri.normal.z;
    }
}
