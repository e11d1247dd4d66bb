/*
 * Describes a vehicle footprint and derives all of its measurements once, in the constructor. The
 * inner polygon is given relative to a pivot at the origin, along with fixed positions for
 * attached agents. Each attachment is pushed 0.2 outward from the inner polygon's vertex average,
 * and the convex hull of those points plus the inner points forms the outer shape. Both shapes
 * then yield a Y-only radius, a true enclosing radius, X/Y bounds and a front distance from the
 * pivot. Equality and hashing depend only on height, inner points and attachment positions.
 */
package inferno.sim;

import common.geom.Intersect;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

public class VehicleBody implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * How far to extend the body outer point to protect space for the attachments
     */
    private static final double PROTECT_ATTACHED_AGENTS_MARGIN = 0.2;
    public final String name;
    /**
     * The constructor stores the caller's array itself, and the getters return that same array.
     * Mutating it later leaves every derived field stale.
     */
    public final Point3d[] innerPoints;
    public final Point3d[] outerPoints;

    public final double width;
    public final double length;

    public final double outerWidth;
    public final double outerLength;

    /**
     * True distance from the pivot, unlike radiusUnattached and radiusAttached, which measure only
     * along Y.
     */
    public final double enclosingRadius;
    public final double enclosingOuterRadius;

    /**
     * Maximum X of the bounds with the pivot included, so it is never negative. Example: a body
     * spanning x from -2 to -0.5 gives 0.
     */
    public final double distToFrontInner;
    public final double distToFrontOuter;

    public final double radiusUnattached;
    public final double radiusAttached;

    public final List<Point3d> staticAttachedAgentsPositions;
    public final double height;
    public final AnimType animType;
    public final Point3d occAvatarOffset;
    public final String avatar;
    public final Point3d origin;

    /**
     * Index into innerPoints of the point farthest from the pivot; it is -1 when every point sits
     * at the pivot.
     */
    public final int maxDistPoint;

    public final double area;

    public final boolean allowLateral;

    public VehicleBody(String name, Point3d origin, Point3d[] bodyShapePoints, double height, boolean allowLateral,
                       List<Point3d> attachments, AnimType animType, Point3d occAvatarOffset, String avatar) {

        // pivot point is the origin; shape points are relative to it
        Point3d pivot = GeomConstants.PNT3D_ORIGIN;

        this.name = name;
        this.animType = animType;
        this.avatar = avatar;
        this.allowLateral = allowLateral;
        Point3d removeNegZero = new Point3d(0,0,0);
        // Point3d.equals compares with ==, so -0.0 matches 0.0. In that case the fresh
        // all-positive-zero point replaces the input.
        this.origin = origin.equals(removeNegZero)? removeNegZero : origin; //to avoid negative zero;
        this.occAvatarOffset = occAvatarOffset;
        this.staticAttachedAgentsPositions = attachments;
        this.height = height;

        this.innerPoints = bodyShapePoints;

        // compute enclosing radius about pivot point
        this.radiusUnattached = computeRadius(pivot, this.innerPoints);
        Pair<Double, Integer> radius = calcEnclosingRadius(pivot, this.innerPoints);
        this.enclosingRadius = radius.v1;
        this.maxDistPoint = radius.v2;

        // Must run before radiusAttached and enclosingOuterRadius, which are both measured on this
        // hull.
        this.outerPoints = calcOuterPoints(innerPoints, staticAttachedAgentsPositions);
        this.radiusAttached = computeRadius(pivot, this.outerPoints);
        this.enclosingOuterRadius = calcEnclosingRadius(pivot, this.outerPoints).v1;

        AABox innerBounds = calcBounds(innerPoints);
        this.length = innerBounds.getWidth(); // length is along X
        this.width = innerBounds.getDepth(); // width is along Y

        AABox outerBounds = calcBounds(this.outerPoints);
        this.outerLength = outerBounds.getWidth(); // length is along X
        this.outerWidth = outerBounds.getDepth(); // width is along Y

        AABox innerBoundsPivot = new AABox(innerBounds);
        innerBoundsPivot.add(pivot);
        this.distToFrontInner = innerBoundsPivot.getMaxX();

        AABox outerBoundsPivot = new AABox(outerBounds);
        outerBoundsPivot.add(pivot);
        this.distToFrontOuter = outerBoundsPivot.getMaxX();

        // Uses the points in the order given, not the hull order.
        this.area = Util3D.simplePolygonArea(Arrays.asList(bodyShapePoints));
    }

    private static AABox calcBounds(Point3d[] points) { //points are considered relative to their origin;
        return new AABox(points);
    }



    /**
     * Computes the maximum distance to the pivot (in Y only).
     */
    public static double computeRadius(Point3d pivot, Point3d[] points) {
        // Starts at 0, so an empty array gives radius 0. Example: points with y = 0.4 and y = -0.6
        // about a pivot at y = 0 give 0.6.
        double radius = 0;
        for (int i = 0; i < points.length; i++) {
            Point3d p = points[i];
            double dist = Math.abs(p.y - pivot.y);
            if(dist > radius)
                radius = dist;
        }
        return radius;
    }

    public int getRequiredAttachedAgentsCount() {
        return staticAttachedAgentsPositions.size();
    }

    public double getRadius(boolean isAttached){
        return isAttached? radiusAttached : radiusUnattached;
    }

    public Point3d[] getStaticOuterPoints() {
        return outerPoints;
    }
    public Point3d[] getStaticInnerPoints() {
        return innerPoints;
    }

    public List<Point3d> getStaticAttachedAgentsPositions() {
        return staticAttachedAgentsPositions;
    }

    public static Point3d getCenter(Point3d[] points){
        // Plain average of the vertices, not the area centroid; an empty array yields NaN
        // coordinates.
        Point3d center = new Point3d(0,0,0);
        for (Point3d p : points) {
            center.add(p);
        }
        center.scale(1./points.length);
        return center;
    }

    public static Point3d[] calcOuterPoints(Point3d[] innerPoints, List<Point3d> staticAttachedAgentsPositions) {
        assert innerPoints != null && staticAttachedAgentsPositions != null;
        // Attachments are extended relative to this vertex average, not relative to the pivot.
        Point3d bodyFrameOrigin = getCenter(innerPoints);
        Point3d[] allPoints = new Point3d[innerPoints.length + staticAttachedAgentsPositions.size()];
        for (int i = 0; i < allPoints.length; i++) {
            if(i < innerPoints.length)
                allPoints[i] = innerPoints[i];
            else {
                Point3d p = staticAttachedAgentsPositions.get(i - innerPoints.length);
                //extend outward away from body frame origin by a little bit, in order to leave margins to place the attachments;
                Vector3d extend = new Vector3d(p); //vector from bodyFrame to p;
                extend.sub(bodyFrameOrigin);
                extend.normalize();
                // Example: with the centre at (0,0,0), an attachment at (1,0,0) becomes (1.2,0,0).
                extend.scale(PROTECT_ATTACHED_AGENTS_MARGIN);
                Point3d newP = new Point3d(p);
                newP.add(extend); //extend p away from body frame;
                allPoints[i] = newP;
            }
        }
        // The hull can drop inner points that fall inside it, so outerPoints need not contain
        // every inner point.
        return Intersect.findConvexHull(allPoints);
    }

    /**
     * Compute the distance of all the points to the pivot and find the maximum and the index of its point
     */
    public static Pair<Double, Integer> calcEnclosingRadius(Point3d pivot, Point3d[] points) {
        // The strict > keeps the first index on ties. An empty array, or one with every point at
        // the pivot, returns (0, -1).
        double radius = 0;
        int ix = -1;
        for (int m = 0; m < points.length; m++) {
            double dist = pivot.distance(points[m]);
            if(dist > radius){
                radius = dist;
                ix = m;
            }
        }
        return new Pair<>(radius, ix);
    }

    @Override
    public boolean equals(Object o) {
        if(o == this)
            return true;
        if(!(o instanceof VehicleBody))
            return false;
        VehicleBody other = (VehicleBody) o;
        // Name, origin, animation type, avatar and lateral flag do not affect equality; hashCode
        // uses the same three fields so that equal bodies hash equally.
        return height == other.height && Arrays.equals(innerPoints, other.innerPoints) &&
                staticAttachedAgentsPositions.equals(other.staticAttachedAgentsPositions);
    }

    @Override
    public int hashCode() {
        return 42*(int)Math.round(height) + Arrays.hashCode(innerPoints) + staticAttachedAgentsPositions.hashCode();
    }

    public enum AnimType {
        NORMAL,
        WHEELCHAIR,
        BED,
        ;
    }
}
