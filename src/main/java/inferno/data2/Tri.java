package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.PreciseGeom;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.path.PathGen;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

public class Tri implements Serializable, IIdentifiable {
	
	static final long serialVersionUID = 1L;
	
	public static enum Terrain {
		OPEN("level"),
		STAIR("stair"),
		RAMP("ramp");
		
		public final String description;
		
		private Terrain(String description) {
			this.description = description;
		}
		
		/**
		 * @return true if this terrain is a normal, level open tri
		 */
		public boolean isOpen() { return equals(OPEN); }
		
		/**
		 * @return true if this terrain is a stair
		 */
		public boolean isStair() { return equals(STAIR);  }
		
		/**
		 * @return true if this terrain is a ramp
		 */
		public boolean isRamp() { return equals(RAMP); }
	}

	public static enum PointTest {
		INSIDE(true),
		ON_EDGE(true),
		OUTSIDE(false);
		
		public final boolean positive;
		
		private PointTest(boolean positive) {
			this.positive = positive;
		}
	}
	
	public static final int FLAG_NEAR_INVERSE_TRI = 0x1;
	public static final int FLAG_INVERSE_TRI = FLAG_NEAR_INVERSE_TRI << 1;
	
	public final int id;
	
	public final ANode node;
	
	public final Vertex[] v;
	public final Point2f[] uv;
	
	// adjacency/topology data
	public transient WingedEdgeUse[] eu = new WingedEdgeUse[3];
	public transient Tri[] t = new Tri[0];
	
	public final double radius;	// bounding sphere radius
	public final Point3d center;
	public final Vector3d normal;
	public final Terrain terrain;
	public final Plane3d plane;
	public final double actualSlope;
	public int flags = 0;
	private SpeedModifier d_speedMod;
	
	public transient PathGen.SearchConnection[] searchConnections;
	
	private transient List<Blockage> d_blockages = Collections.emptyList();
	
	public Tri(int id, ANode node, Terrain terrain, Vertex v0, Vertex v1, Vertex v2, Point2f[] uv) {
		this.id = id;
		this.node = node;
		this.v = new Vertex[] {v0, v1, v2};
		this.uv = uv;
		this.terrain = terrain;
		
		center = calcCenter();
		radius = calcRadius();
		normal = calcNormal();
		plane = new Plane3d(v0.p, v1.p, v2.p);
		actualSlope = Util.getSlope(normal);
		
		d_speedMod = SpeedModifier.IDENTITY;
		
		node.addMeshElem(this);
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	public void setAdjacency(WingedEdge flap0, WingedEdge flap1, WingedEdge flap2) {
		eu[0] = getEdgeUse(flap0, 0);
		eu[1] = getEdgeUse(flap1, 1);
		eu[2] = getEdgeUse(flap2, 2);
		t = new Tri[] { 
				adjTri(0),
				adjTri(1),
				adjTri(2)
		};
	}
	
	public void setBlockages(List<Blockage> blockages) {
		d_blockages = blockages;
	}
	
	public List<Blockage> getBlockages() {
		return d_blockages;
	}
	
	public boolean testAllFlags(int flags) {
		return (this.flags & flags) == flags;
	}
	
	public boolean testAnyFlags(int flags) {
		return (this.flags & flags) != 0;
	}
	
	private WingedEdgeUse getEdgeUse(WingedEdge flap, int ix) {
		return (new WingedEdgeUse(flap, flap.base.n1 == v[ix] ? WingedEdgeUse.POS : WingedEdgeUse.NEG));
	}
	
	private Tri adjTri(int ix) {
		WingedEdge flap = eu[ix].wedge;

		if (flap.isBoundary())
			return null;
		else
			return this == flap.t1 ? flap.t2 : flap.t1;
	}
	
	public void writeAdjacency(ObjectOutputStream oos) throws IOException {
		oos.writeObject(eu);
		oos.writeObject(t);
		oos.writeObject(searchConnections);
		oos.writeObject(d_blockages);
	}
	
	@SuppressWarnings("unchecked")
	public void readAdjacency(ObjectInputStream in) throws IOException, ClassNotFoundException {
		eu = (WingedEdgeUse[])in.readObject();
		t = (Tri[])in.readObject();
		searchConnections = (PathGen.SearchConnection[])in.readObject();
		d_blockages = (List<Blockage>)in.readObject();
	}
	
	private double calcRadius() {
		// brute force:
		
		double d0 = Inter.dist(center, v[0].p);
		double d1 = Inter.dist(center, v[1].p);
		double d2 = Inter.dist(center, v[2].p);
		return Math.max(d0, Math.max(d1, d2));
	}
	
	public boolean isPhysicallyAdjacent(Tri tri) {
		for (Tri adjTri : t) {
			if (adjTri == tri)
				return true;
		}
		
		return false;
	}
	
	public boolean isAdjacent(Tri tri) {
		for (PathGen.SearchConnection conn : searchConnections) {
			if (conn.tri == tri) {
				return true;
			}
		}
		
		return false;
	}
	
	private Point3d calcCenter() {
		return Util.triCenter(v[0].p, v[1].p, v[2].p);
	}
	
	private Vector3d calcNormal() {
		return Util.triNormal(v[0].p, v[1].p, v[2].p);
	}
	
	public SpeedModifier getSpeedModifier() {
		return d_speedMod;
	}
	
	public void updateSpeedModifier(KB kb) {
		SpeedModifier modifier = null;
		
		for (Blockage blkg : d_blockages) {
			if (blkg.isActive() && (modifier == null || blkg.getSpeedModifier().compareTo(modifier) < 0)) {
				modifier = blkg.getSpeedModifier();
			}
		}
		
		if (modifier == null)
			modifier = node.getSpeedModifier();
		
		if (!d_speedMod.equals(modifier)) {
			final boolean preBlocking = isBlocking(), postBlocking;
			d_speedMod = modifier;
			
			boolean blockingChanged = preBlocking != (postBlocking = isBlocking());
			kb.markTriSpeedModifierDirty(Collections.singleton(this), blockingChanged);
		}
	}
	
	public boolean isBlocking() {
		return d_speedMod.isBlocking();
	}
	
	public boolean isImpeding() {
		return d_speedMod.isImpeding();
	}
	
	public boolean isImpeding(double maxVel) {
		return d_speedMod.isImpeding(maxVel);
	}
	
	@Override
	public String toString() {
		return "TRI[" + v[0].p + "," + v[1].p + "," + v[2].p + "]" + terrain;
	}
	
	public double project2dLength(double len2d) {
		/*                     / |
		 *                    /  | dZ
		 * sqrt(dX*dX+dY*dY) /   |
		 *                  /----|
		 *                    dXY
		 */
		
		double dXY = len2d;
		double dZ = actualSlope * dXY;
		
		return Math.sqrt(dXY*dXY+dZ*dZ);
	}
	
	public double getArea() {
		return Util.triArea(v[0].p, v[1].p, v[2].p);
	}
	
	public Point3d getCenter() {
		return center;
	}
	
	public Vector3d getNormal() {
		return normal;
	}
	
	public Plane3d getPlane() { return plane; }
	
	public double getSlope(KB kb) {
		return node.stairData != null ? this.node.stairData.slope : 0;
	}
	
	/**
	 * Returns an axis-aligned bounding box of this triangle.
	 * 
	 * @return a bounding box
	 */
	public AABox getBoundingBox() {
		return new AABox(new Point3d[] {v[0].p, v[1].p, v[2].p});
	}
	
	/**
	 * Tests whether the given vertex is one of this triangle's vertices.
	 * 
	 * @param vert vertex to test
	 * @return true if the vertex is an exact vertex
	 */
	public boolean hasVert(Vertex vert) {
		assert vert != null;
		return vert == v[0] || vert == v[1] || vert == v[2];
	}
	
	/**
	 * Exact test to see if the given point P is inside the triangle.  This test is exact, in
	 *  the sense that it avoids floating point error.
	 *  
	 * @param p point to test
	 * @return true if the point is inside or on the boundary of the triangle
	 */
	public boolean containsExact(Point3d p) {
		Point3d t0 = v[0].p, t1 = v[1].p, t2 = v[2].p;
		// must be in same sign direction as all segments
		return PreciseGeom.orient2d(t0.x, t0.y, t1.x, t1.y, p.x, p.y) >= 0 &&
			   PreciseGeom.orient2d(t1.x, t1.y, t2.x, t2.y, p.x, p.y) >= 0 &&
			   PreciseGeom.orient2d(t2.x, t2.y, t0.x, t0.y, p.x, p.y) >= 0;
	}
	
	/**
	 * Tests if the point P is within this tri, considering only the X,Y
	 *  coordinates of the triangle and point.
	 * 
	 * @param p point to test
	 * @param eps tolerance value
	 * @return test result
	 */
	public PointTest test(Point3d p, double eps) {
		boolean onEdge = false;
		
		for (int n = 0; n < 3; ++n) {
			double side = eu[n].whichSide(p, eps);
			
			if (side < 0)
				return PointTest.OUTSIDE;
			
			onEdge |= side == 0;
		}
		
		return onEdge ? PointTest.ON_EDGE : PointTest.INSIDE;
	}
}
