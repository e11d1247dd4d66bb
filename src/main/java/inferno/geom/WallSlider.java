/*
 * Turns a movement direction into one that slides along walls instead of entering them. The
 * constructor takes each wall's normal and key point from Util.getWallNorm and builds the two unit
 * directions along the wall, merging walls whose key points match within 1.e-6. slide passes the
 * direction through every stored pair in turn, then zeroes any result pointing against the
 * original in the x-y plane.
 */
package inferno.geom;

import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Allows a wall to 'slide' a pathing object
 */
public class WallSlider implements Serializable {
    static final long serialVersionUID = 1L;
    
    private final Point3d                       d_point;
    private final Predicate<PathChange>         d_filter;
    private final Collection<WingedEdge>        d_slideWalls;
    /**
     * One pair of unit directions per distinct key point, in key order; if no walls were given it
     * is empty and slide returns its input unchanged.
     */
    private final Pair<Vector2d, Vector2d>[]    d_vecs;
    
    public WallSlider(Point3d point,
                      Predicate<PathChange> filter,
                      WingedEdge... walls) {
        this(point, filter, Arrays.asList(walls));
    }
    
    public WallSlider(Point3d point,
                      Predicate<PathChange> filter,
                      Collection<WingedEdge> walls) {
        d_point = point;
        d_filter = filter;
        d_slideWalls = walls;
        
        Map<Point3d, Pair<Vector2d, Vector2d>> vecs = new TreeMap<>(Point3dComp.INSTANCE);
        Vector2d v1t = new Vector2d();
        Vector2d v2t = new Vector2d();
        Vector2d wallNorm = new Vector2d();
        for (WingedEdge wall : walls) {
            Pair<Vector3d, Point3d> norm = Util.getWallNorm(wall, filter, point);
            Vector3d wallNorm3d = norm.v1;
            wallNorm.set(wallNorm3d.x, wallNorm3d.y);
            // the two directions along the wall, perpendicular to its normal
            v1t.set(wallNorm.y, -wallNorm.x);
            v1t.normalize();
            v2t.set(-v1t.x, -v1t.y);
            
            Pair<Vector2d, Vector2d> v = vecs.get(norm.v2);
            // First wall at this key point: store copies, because v1t and v2t are reused for every
            // wall.
            if (v == null) {
                v = new Pair<>(new Vector2d(v1t), new Vector2d(v2t));
                vecs.put(norm.v2, v);
            }
            else {
                // Another wall meets at the same point: a stored direction whose dot with this
                // wall's normal fails the 1.e-6 check is swapped for this wall's matching
                // direction.
                int numChanges = 0;
                double dot1 = v.v1.dot(wallNorm);
                if (theUtil.lt0(dot1, 1.e-6)) {
                    v.v1.set(v1t);
                    numChanges++;
                }
                
                double dot2 = v.v2.dot(wallNorm);
                if (theUtil.lt0(dot2, 1.e-6)) {
                    v.v2.set(v2t);
                    numChanges++;
                }
            }
        }
        d_vecs = theUtil.toArray(vecs.values(), Pair.class);
    }
    
    public Predicate<PathChange> getEdgeFilter() {
        return d_filter;
    }
    
    private static class Point3dComp implements Comparator<Point3d> {
        public static final Point3dComp INSTANCE = new Point3dComp();
        
        @Override
        public int compare(Point3d o1, Point3d o2) {
            int comp;
            // Lexicographic by x, then y, then z, each compared with tolerance 1.e-6.
            comp = theUtil.compare(o1.x, o2.x, 1.e-6);
            if (comp == 0) {
                comp = theUtil.compare(o1.y, o2.y, 1.e-6);
                if (comp == 0) {
                    comp = theUtil.compare(o1.z, o2.z, 1.e-6);
                }
            }
            return comp;
        }
    }
    
    /**
     * Recomputes the directions for the walls that pass wallFilter, keeping the point and edge
     * filter; this slider is left unchanged.
     */
    public WallSlider tweak(Predicate<WingedEdge> wallFilter) {
        Collection<WingedEdge> edges = d_slideWalls.stream()
                .filter(wallFilter)
                .collect(Collectors.toList());
        return new WallSlider(d_point, d_filter, edges);
    }
    
    public Vector3d slide(Vector3d dir, boolean normalize) {
        return slide(dir, normalize, new Vector3d());
    }
    
    /**
     * Uses only the x and y components; z is ignored.
     */
    private static double dot2d(Tuple3d t1, Tuple3d t2) {
        return t1.x*t2.x + t1.y*t2.y;
    }
    
    public Vector3d slide(Vector3d inDir, boolean normalize, Vector3d outDir) {
        if (d_vecs.length == 0) {
            outDir.set(inDir);
            return outDir;
        }
        
        // Kept for the final backwards check, because inDir is reassigned to the running result on
        // each pass.
        Vector3d inDir0 = inDir;
        Vector2d inDir2d = new Vector2d(inDir.x, inDir.y);
        for (Pair<Vector2d, Vector2d> v : d_vecs) {
            final Vector2d v1 = v.v1;
            final Vector2d v2 = v.v2;
            double cross1 = Util2D.cross(v1, inDir2d);
            double cross2 = Util2D.cross(inDir2d, v2);
            // When both cross products pass the check, this pair allows the direction and it
            // passes through unchanged, z included.
            if (theUtil.ge0(cross1, 1.e-6) && theUtil.ge0(cross2, 1.e-6)) {
                outDir.set(inDir);
            }
            else {
                double dot1 = inDir2d.dot(v1);
                double dot2 = inDir2d.dot(v2);
                // Equal projections leave no way to slide, so the result is zero; e.g. input
                // (0,-1) against (1,0) and (-1,0) gives dots 0 and 0.
                if (theUtil.eq(dot1, dot2, 1.e-6)) {
                    outDir.set(GeomConstants.VEC3D_ZERO);
                }
                else if (dot1 >= dot2) {
                    outDir.set(v1.x, v1.y, 0);
                    if (!normalize) {
                        outDir.scale(dot1);
                    }
                }
                else {
                    outDir.set(v2.x, v2.y, 0);
                    if (!normalize) {
                        outDir.scale(dot2);
                    }
                }
            }
            
            // The next pair acts on this pair's output; from here on inDir and outDir are the same
            // object.
            inDir = outDir;
            inDir2d.set(inDir.x, inDir.y);
        }
        
        // verify not going backwards
        if (dot2d(inDir0, outDir) < 0) {
            // A new zero vector is returned, so outDir still holds the last slid value.
            return new Vector3d(0, 0, 0);
        }
        
        return outDir;
    }
}
