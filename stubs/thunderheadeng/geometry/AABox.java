/* Stand-in for the maker's library class thunderheadeng.geometry.AABox (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Axis-aligned box (closed). A new box without points is empty (min above max) until points or boxes are added.
 * As a search region it tells whether a tested box is inside it, intersects it or is outside.
 */
public class AABox implements ITest<AABox>, Serializable {
    private static final long serialVersionUID = 1L;

    private double d_minX = Double.POSITIVE_INFINITY, d_minY = Double.POSITIVE_INFINITY, d_minZ = Double.POSITIVE_INFINITY;
    private double d_maxX = Double.NEGATIVE_INFINITY, d_maxY = Double.NEGATIVE_INFINITY, d_maxZ = Double.NEGATIVE_INFINITY;

    public AABox() {
    }

    /** The box with these two corners (in any order). */
    public AABox(Point3d p1, Point3d p2) {
        add(p1);
        add(p2);
    }

    /** The bounds of the points. */
    public AABox(Point3d[] points) {
        for (Point3d p : points) add(p);
    }

    public AABox(AABox b) {
        set(b.d_minX, b.d_minY, b.d_minZ, b.d_maxX, b.d_maxY, b.d_maxZ);
    }

    public void set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        d_minX = minX; d_minY = minY; d_minZ = minZ;
        d_maxX = maxX; d_maxY = maxY; d_maxZ = maxZ;
    }

    /** Grows the box to hold p. */
    public void add(Point3d p) {
        d_minX = Math.min(d_minX, p.x); d_minY = Math.min(d_minY, p.y); d_minZ = Math.min(d_minZ, p.z);
        d_maxX = Math.max(d_maxX, p.x); d_maxY = Math.max(d_maxY, p.y); d_maxZ = Math.max(d_maxZ, p.z);
    }

    /** Grows the box to hold b (an empty b changes nothing). */
    public void add(AABox b) {
        d_minX = Math.min(d_minX, b.d_minX); d_minY = Math.min(d_minY, b.d_minY); d_minZ = Math.min(d_minZ, b.d_minZ);
        d_maxX = Math.max(d_maxX, b.d_maxX); d_maxY = Math.max(d_maxY, b.d_maxY); d_maxZ = Math.max(d_maxZ, b.d_maxZ);
    }

    public double getMinX() { return d_minX; }
    public double getMinY() { return d_minY; }
    public double getMinZ() { return d_minZ; }
    public double getMaxX() { return d_maxX; }
    public double getMaxY() { return d_maxY; }
    public double getMaxZ() { return d_maxZ; }

    public Point3d getMin() { return new Point3d(d_minX, d_minY, d_minZ); }
    public Point3d getMax() { return new Point3d(d_maxX, d_maxY, d_maxZ); }

    /** Extent along X. */
    public double getWidth() { return d_maxX - d_minX; }
    /** Extent along Y. */
    public double getDepth() { return d_maxY - d_minY; }

    boolean isEmpty() {
        return d_minX > d_maxX || d_minY > d_maxY || d_minZ > d_maxZ;
    }

    public boolean contains(Point3d p) {
        return p.x >= d_minX && p.x <= d_maxX && p.y >= d_minY && p.y <= d_maxY && p.z >= d_minZ && p.z <= d_maxZ;
    }

    public boolean intersects(AABox b) {
        return d_minX <= b.d_maxX && b.d_minX <= d_maxX && d_minY <= b.d_maxY && b.d_minY <= d_maxY
            && d_minZ <= b.d_maxZ && b.d_minZ <= d_maxZ;
    }

    /** A copy scaled by factor about the box center. */
    public AABox scale(double factor) {
        double cx = (d_minX + d_maxX) / 2, cy = (d_minY + d_maxY) / 2, cz = (d_minZ + d_maxZ) / 2;
        double hx = (d_maxX - d_minX) * factor / 2, hy = (d_maxY - d_minY) * factor / 2, hz = (d_maxZ - d_minZ) * factor / 2;
        AABox r = new AABox();
        r.set(cx - hx, cy - hy, cz - hz, cx + hx, cy + hy, cz + hz);
        return r;
    }

    /** How b lies relative to this box. */
    @Override
    public Containment test(AABox b) {
        return test(b, 0);
    }

    /** How b lies relative to this box grown by tol on every side. */
    Containment test(AABox b, double tol) {
        if (isEmpty() || b.isEmpty()) return Containment.OUTSIDE;
        if (b.d_maxX < d_minX - tol || b.d_minX > d_maxX + tol || b.d_maxY < d_minY - tol || b.d_minY > d_maxY + tol
            || b.d_maxZ < d_minZ - tol || b.d_minZ > d_maxZ + tol) return Containment.OUTSIDE;
        if (b.d_minX >= d_minX - tol && b.d_maxX <= d_maxX + tol && b.d_minY >= d_minY - tol && b.d_maxY <= d_maxY + tol
            && b.d_minZ >= d_minZ - tol && b.d_maxZ <= d_maxZ + tol) return Containment.INSIDE;
        return Containment.INTERSECTS;
    }
}
