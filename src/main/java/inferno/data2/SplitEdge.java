/*
 * Splits a winged edge and maps t linearly between base.n1 (t=0) and base.n2 (t=1) through Util3D.
 * The detailed variants always report sub-edge 0 because the edge is a single segment. findClosest
 * keeps the point's triangle and ties the new point to this edge.
 */
package inferno.data2;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

public class SplitEdge extends ASplitComponent<WingedEdge> {

    static final long serialVersionUID = 1L;

    public SplitEdge(WingedEdge wedge, double[] splits) {
        super(wedge, splits);
    }

    @Override
    public Point3d get(double t) {
        return Util3D.linesegPoint(comp.base.n1.p, comp.base.n2.p, t);
    }

    @Override
    public Pair<Integer, Point3d> getDetailed(double t) {
        return new Pair<Integer, Point3d>(0, get(t));
    }

    @Override
    public double get(Point3d p) {
        return Util3D.tOnLineSeg(comp.base.n1.p, comp.base.n2.p, p);
    }

    @Override
    public Pair<Integer, Double> getDetailed(Point3d p, int edgeHint) {
        return new Pair<Integer, Double>(0, get(p));
    }

    @Override
    public TriPoint findClosest(TriPoint tp) {
        Point3d closest = findClosest(tp.p);
        // An identity match means the point already lay on the edge, so the original TriPoint is
        // reused instead of building a new one.
        return (closest == null) ? null : (tp.p == closest) ? tp : new TriPoint(tp.tri, closest, comp);
    }
}
