/*
 * Decides, for one occupant, whether it is standing on stairs, and if so which slope and up or
 * down direction to use. It does this by searching the mesh for crease edges, which are edges
 * between a floor-like triangle and a riser-like triangle, along the occupant's facing line.
 * calcData first finds the nearest pair of creases ahead of or behind the occupant. From that pair
 * it searches again for a second pair, which gives the tread depth; if none is found it falls back
 * to a default slope. Every public getter goes through getData, which reuses a cached result until
 * the occupant moves.
 */
package inferno.sim;

import common.Flags;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.StepDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

public class StairInference implements Serializable {

    private static final long serialVersionUID = -7473995407686774824L;

    /**
     * Read once when the class loads; when it is false, every query returns NONE without touching
     * the mesh.
     */
    private static final boolean GLOBAL_ENABLE = (boolean) Flags.STAIR_INFERENCE_ENABLE.getValue();

    /**
     * Disabled result whose slope is NaN, so callers should check isActive before relying on
     * getSlope.
     */
    private static final StairInferenceData NONE = new StairInferenceData();


    private static final double TREAD_MAX = 0.33;
    private static final double TREAD_TOL = 1e-6;

    private static final boolean SLOPE_MAX_ENABLED = true;
    private static final double SLOPE_MAX = 1.19;
    /**
     * 7/11 ≈ 0.636; used when a riser pair is found but no second pair gives a tread.
     */
    private static final double SLOPE_DEFAULT = 7 / 11.;

    /**
     * Per-instance cache. Being transient, it is null after deserialization and is rebuilt on the
     * next query.
     */
    private transient StairInferenceData d_data = null;

    private StairInferenceData getData(Mesh m, Occupant occ) {

        if(!GLOBAL_ENABLE)
            return NONE;

        // The cache is keyed only on location: a change of orientation or mesh alone does not
        // recompute. The reference test skips the distance check when the occupant still holds the
        // same Point3d, and the 1e-6 squared tolerance means movement under 1 mm keeps the cached
        // data.
        if(d_data == null || d_data.loc == null || (occ.loc != d_data.loc && occ.loc.distanceSquared(d_data.loc) > CACHE_TOL_DIST2))
            d_data = calcData(m, occ);
        return d_data;
    }

    private static final double CACHE_TOL_DIST2 = 1e-6;
    private static StairInferenceData calcData(Mesh m, Occupant occ) {

        final double stepSearchDist = 0.165001;

        // Searches both along and against the facing direction, so a crease behind the occupant is
        // found too; the nearer of the two candidates wins.
        Pair<WingedEdge,WingedEdge> a = getRefStep(m, occ.tri, occ.loc, occ.orient, stepSearchDist);
        Pair<WingedEdge,WingedEdge> b = getRefStep(m, occ.tri, occ.loc, Util3D.negate(occ.orient), stepSearchDist);
        Pair<WingedEdge,WingedEdge> refStep = chooseNearestStep(occ.loc, a, b);

        if(refStep == null) {
            return NONE;
        }

        // The nearer crease's first triangle becomes the start triangle for the tread search.
        Tri refTri = refStep.v1.t1;

        Point3d refPt = Inter3D.nearestPointOnLineSeg(refStep.v1.p1(), refStep.v1.p2(), occ.loc);

        // Points from the nearest point on the crease toward the occupant, so the second search
        // runs across the crease line.
        Vector3d refDir = Util3D.vector(refPt, occ.loc);

        final double treadSearchDist = 0.330001;

        // The reference creases are passed as skip edges so the same pair cannot be returned as
        // the tread pair.
        a = getRefStep(m, refTri, refPt, refDir, treadSearchDist, refStep.v1, refStep.v2);
        b = getRefStep(m, refTri, refPt, Util3D.negate(refDir), treadSearchDist, refStep.v1, refStep.v2);
        Pair<WingedEdge,WingedEdge> runStep = chooseNearestStep(refPt, a, b);


        if(runStep != null) {

            // stair
            Point3d risePtA = refPt;
            Point3d risePtB = Inter3D.nearestPointOnLineSeg(refStep.v2.p1(), refStep.v2.p2(), occ.loc);
            // Positive when the second crease is higher than the nearer one; its sign feeds the
            // up/down decision.
            double dz = risePtB.z - risePtA.z;
            StepDir sdir = getStepDirFromRefRiser(occ, dz, refStep.v1);

            Point3d treadPtA = Inter3D.nearestPointOnLineSeg(runStep.v1.p1(), runStep.v1.p2(), refPt);
            double treadA = risePtA.distance(treadPtA);
            double treadB = risePtB.distance(treadPtA);

            // The smaller of the two distances to the other crease is taken as the tread. Example:
            // dz 0.18 and tread 0.28 give slope ≈ 0.643. Example: dz 0.40 and tread 0.30 give
            // 1.333, which is capped to 1.19. A zero tread gives an infinite ratio, which the cap
            // also reduces to 1.19.
            double tread = Math.min(treadA, treadB);

            double slope = Math.abs(dz/tread);

            if(SLOPE_MAX_ENABLED)
                slope = Math.min(slope, SLOPE_MAX);

            // Stores the occupant's own location object, which getData compares against on later
            // calls.
            return new StairInferenceData(true, occ.loc, slope, sdir);

        } else {

            // solid
            Point3d risePtA = refPt;
            Point3d risePtB = Inter3D.nearestPointOnLineSeg(refStep.v2.p1(), refStep.v2.p2(), occ.loc);
            double dz = risePtB.z - risePtA.z;
            StepDir sdir = getStepDirFromRefRiser(occ, dz, refStep.v1);
            return new StairInferenceData(true, occ.loc, SLOPE_DEFAULT, sdir);
        }

    }

    /**
     * Returns whichever candidate is non-null. When both exist, it compares squared distances from
     * pt to each pair's first crease; ties go to a.
     */
    private static Pair<WingedEdge,WingedEdge> chooseNearestStep(Point3d pt, Pair<WingedEdge,WingedEdge> a, Pair<WingedEdge,WingedEdge> b) {
        if(a != null && b == null)
            return a;
        else if(a == null && b != null)
            return b;
        else if(a != null && b != null) {
            Point3d pA = Inter3D.nearestPointOnLineSeg(a.v1.p1(), a.v1.p2(), pt);
            Point3d pB = Inter3D.nearestPointOnLineSeg(b.v1.p1(), b.v1.p2(), pt);
            return pA.distanceSquared(pt) <= pB.distanceSquared(pt) ? a : b;
        } else
            return null;
    }


    /**
     * Casts a ray of length dist from pt in the normalized dir and keeps crease edges in the order
     * flatten yields them, excluding skipEdges. The limit stops at the first two creases found.
     * Fewer than two creases returns null, so a lone crease never counts as a step.
     */
    private static Pair<WingedEdge,WingedEdge> getRefStep(
            Mesh m, Tri t, Point3d pt, Vector3d dir, double dist, WingedEdge ... skipEdges) {
        Vector3d ndir = Util3D.normalize(dir);
        Mesh.EdgeCrossing ec = m.getCrossedEdgesNoEx(t, pt, ndir, dist);
        if(ec == null)
            return null;
        List<WingedEdge> edges = ec.flatten().stream()
                .map((edgeCrossing) -> edgeCrossing.edge)
                .filter(StairInference::isCrease)
                .filter(edge -> !Arrays.stream(skipEdges).anyMatch(edge::equals))
                .limit(2)
                .collect(Collectors.toList());
        if(edges.size() == 2)
            return new Pair<>(edges.get(0), edges.get(1));
        else
            return null;
    }


    private static StepDir getStepDirFromRefRiser(Occupant occ, double riserDz, WingedEdge nearestCrease) {

        // find dir from occ to nearest crease to see if oriented ahead or behind the stairs
        Point3d nearPt = Inter3D.nearestPointOnLineSeg(nearestCrease.p1(), nearestCrease.p2(), occ.loc);
        Vector3d toRiser = Util3D.vector(occ.loc, nearPt);
        // Angle from the facing direction to the crease, measured about +Z. Values within 90° on
        // either side (below π/2 or above 3π/2) count as the stairs being ahead.
        double angle = Util3D.angle(occ.orient, toRiser, Util3D.VEC3D_ZPOS);

        boolean refStairAhead = angle < Math.PI / 2 || 3 * Math.PI / 2 < angle;
        // A dz of exactly zero is treated as going up.
        boolean refStairGoesUp = riserDz >= 0;

        // stair up & behind  => down
        // stair up & ahead   => up
        // stair down & behind => up
        // stair down & ahead => down
        return (refStairAhead && refStairGoesUp) || (!refStairAhead && !refStairGoesUp) ? StepDir.UP : StepDir.DOWN;
    }

    /**
     * Determines whether the given edge is a step crease between a floor and a riser.
     */
    private static boolean isCrease(WingedEdge we) {
        // Edges with a missing triangle on either side are excluded.
        final Vector3d up = new Vector3d(0, 0, 1);
        if(we.t1 == null || we.t2 == null) // boundary edge
            return false;
        else {
            // A normal at least 1.3 rad (about 74.5°) from +Z marks a riser-like triangle; the XOR
            // requires exactly one side to be riser-like.
            boolean isVerticalT1 = up.angle(we.t1.normal) >= 1.3;
            boolean isVerticalT2 = up.angle(we.t2.normal) >= 1.3;
            // the crease must be between a floor and a riser
            return (isVerticalT1 ^ isVerticalT2);
        }
    }

    public boolean isActive(Mesh m, Occupant occ) {
        return getData(m, occ).enabled;
    }

    public double getSlope(Mesh m, Occupant occ) {
        return getData(m, occ).slope;
    }

    public StepDir getStepDir(Mesh m, Occupant occ) {
        return getData(m, occ).stepDir;
    }


    /**
     * Rotates raw about the axis raw × +Z by atan(inferredSlope). Example: a slope of 1 tilts it
     * by 45°.
     */
    public static Vector3d convertGeomVectorToInferred(Vector3d raw, double inferredSlope) {
        final Vector3d up = new Vector3d(0,0,1);
        // compute axis to rotate raw orient around
        Vector3d rotAxis = Util3D.cross(raw, up);
        // compute angle to rotate raw dir up by
        double angle = Math.atan(inferredSlope);
        // compute new orientation
        return Util3D.rotate(raw, rotAxis, angle);
    }

    /**
     * Equals cos(atan(slope)), the horizontal share of unit travel along the slope. Example: slope
     * 0.75 gives 1/√1.5625 = 0.8.
     */
    public static double getHorizCompFactor(double slope) {
        return 1/Math.sqrt(slope*slope + 1);
    }


    /**
     * Immutable snapshot of one inference, together with the location it was computed for.
     */
    private static class StairInferenceData {

        public final boolean enabled;
        public final Point3d loc;
        public final double slope;
        public final StepDir stepDir;

        public StairInferenceData() {
            this(false, null, Double.NaN, StepDir.UP);
        }

        public StairInferenceData(boolean enabled, Point3d loc, double slope, StepDir stepDir) {
            this.enabled = enabled;
            this.loc = loc;
            this.slope = slope;
            this.stepDir = stepDir;
        }
    }

}
