/*
 * Splits a door node at given parameters and maps between the parameter t and points by delegating
 * to the node's optional door geometry. When the node has no door geometry, the result falls back
 * to edge 0 at the origin or zero. findClosest(TriPoint) finds the door edge that borders the
 * point's triangle and carries the point across to the triangle on the far side.
 */
package inferno.data2;

import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

public class SplitDoor extends ASplitComponent<ANode> {

    static final long serialVersionUID = 1L;

    public SplitDoor(ANode door, double[] splits) {
        super (door, splits);
    }

    @Override
    public Pair<Integer, Point3d> getDetailed(double t) {
        // Without door geometry, this yields edge index 0 and the point (0,0,0).
        return comp.getOptionalDoorGeom().map(dg->dg.get(t)).orElse(new Pair<Integer, Point3d>(0, new Point3d()));
    }

    @Override
    public Pair<Integer, Double> getDetailed(Point3d p, int edgeHint) {
        return comp.getOptionalDoorGeom().map(dg->dg.get(p, edgeHint)).orElse(new Pair<Integer, Double>(0, 0.0));
    }

    @Override
    public double findClosest(double tloc) {
        // Resolves with the base class default resolver.
        return findClosest(tloc, DEF_RESOLVER);
    }

    @Override
    public TriPoint findClosest(TriPoint tp) {
        if (!isTravellable()) return null;

        List<WingedEdge> edges = comp.getDoorEdges();
        for (int m = 0; m < edges.size(); m++) {
            WingedEdge edge = edges.get(m);
            if (edge.t1 == tp.tri || edge.t2 == tp.tri) {
                // The loop index m is passed as the edge hint, so the search uses the edge that
                // touches this triangle.
                Pair<Integer, Point3d> closest = findClosestDetailed(tp.p, m);
                if (closest == null) return null;
                // Which side the triangle is on sets the direction, and that direction picks the
                // destination triangle.
                DoorDir dir = DoorDir.get(comp, tp.tri);
                return new TriPoint(edge.getDestTri(dir), closest.v2);
            }
        }
        // Reached when no door edge touches the point's triangle, so the point cannot pass through
        // this door.
        return null;
    }

}
