/*
 * Links an Edge's two vertices to the up to two Tris on either side, plus EdgeData that classifies
 * the edge as boundary, exit or door. Side tests work in the XY plane only: a non-negative result
 * from whichSide selects t1 and a negative one selects t2, and triForPt, getTri, getDir(Vector3d)
 * and isValid all rely on this rule. Door questions go to data.node and its DoorQueue, and DoorDir
 * answers are mapped to one of the two Tris. Blocking comes from each Tri's speed modifier and
 * feeds getSafeDir.
 */
package inferno.data2;

import inferno.geom.PreciseGeom;
import inferno.sim.DoorQueue;

import java.io.Serializable;
import java.util.Optional;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class WingedEdge implements Serializable, IIdentifiable {
	
	static final long serialVersionUID = 1L;
		
	public final int id;
	public final EdgeData data;
	public final Edge base;
	/**
	 * Either may be null, for example on a boundary. t1 is expected on the non-negative side of
	 * n1→n2, which is what isValid checks.
	 */
	public final Tri t1, t2;
	
	public WingedEdge(int id, EdgeData data, Edge base, Tri t1, Tri t2) {
		this.id = id;
		this.data = data;
		this.base = base;
		this.t1 = t1;
		this.t2 = t2;
	}
	
	public Point3d p1() {
		return base.n1.p;
	}
	
	public Vertex v1() {
		return base.n1;
	}
	
	public Point3d p2() {
		return base.n2.p;
	}
	
	public Vertex v2() {
		return base.n2;
	}
	
	public Vector3d getDirN() {
		return Util3D.vectorN(p1(), p2());
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	public Tri triForPt(Point3d p) {
		// With eps 0 a point lying exactly on the edge line gets side 0 and so belongs to t1.
		double side = whichSide(p, 0);
		return side >= 0 ? t1 : t2;
	}
	
	public double whichSide(Point3d p, double eps) {
		// Zero tolerance uses the exact orient2d predicate. Otherwise a plain cross product is
		// used, reported as 0 when theUtil.eq0 judges it within eps. Example: n1=(0,0), n2=(1,0),
		// p=(0.5,1) gives cross 1·1−0·0.5=1, so the side is positive.
		if (eps == 0)
			return PreciseGeom.orient2d(base.n1.p.x, base.n1.p.y, 
							            base.n2.p.x, base.n2.p.y, 
							            p.x, p.y);
		else {
			double cross = Util2D.cross(base.n2.p.x - base.n1.p.x, base.n2.p.y - base.n1.p.y,
								     	p.x - base.n1.p.x, p.y - base.n1.p.y);
			
			return theUtil.eq0(cross, eps) ? 0 : cross;
		}
	}
	
	public double whichSide(Vector3d vec, double eps) {
		// Same as the point test, but the vector is treated as an offset from n1, so only its
		// direction matters.
		double cross = Util2D.cross(base.n2.p.x - base.n1.p.x, base.n2.p.y - base.n1.p.y,
									vec.x, vec.y);

		return theUtil.eq0(cross, eps) ? 0 : cross;
	}
	
	public Tri getTri(double side) {
		return side >= 0 ? t1 : t2;
	}	
	
	public Tri getTri(ANode node) {
		// On an internal edge both Tris share one node, so this node comparison could not tell
		// them apart.
		assert !isInternal();
		ANode n1 = getNode1();
		// Any node other than node1 yields t2, including a node adjacent to neither Tri.
		return node == n1 ? t1 : t2;
	}
	
	public Point3d get(double t) {
		return base.get(t);
	}
	
	public boolean isBoundary() {
		return data.type == EdgeData.BOUNDARY;
	}
	
	public boolean isExit() {
		return data.type == EdgeData.EXIT;
	}
	
	public boolean isDoor() {
		return data.isDoor();
	}
	
	public boolean isOnewayDoor() {
		return isDoor() && data.node.getOnewayDir() != null;
	}
	
	public boolean isInternal() {
		// Also true when both Tris are null.
		return getNode1() == getNode2();
	}
	
	public boolean isElevatorDoor() {
		if (!isDoor())
			return false;
		
		return getDoorQueue().isElevatorDoor();
	}
	
	public boolean isAdjacent(ANode room) {
		return getNode1() == room || getNode2() == room;
	}
	
	public boolean isAdjacent(Tri tri) {
		return t1 == tri || t2 == tri;
	}
	
	public ANode getNode1() { return t1 == null ? null : t1.node; }
	public ANode getNode2() { return t2 == null ? null : t2.node; }
	
	public Tri getDestTri(DoorDir destDir) {
		// Plain edges and internal doors map POSITIVE straight to t1. Other doors ask the queue
		// which node lies in that direction.
		if (!isDoor() || data.node.isInternalDoor())
			return destDir == DoorDir.POSITIVE ? t1 : t2;
		
		ANode endNode = data.node.doorQueue.dest(destDir);
		return endNode == getNode1() ? t1 : t2;
	}
	
	public Tri getSrcTri(DoorDir destDir) {
		// If the destination Tri is neither t1 nor t2, getAdjTri returns t1.
		return getAdjTri(getDestTri(destDir));
	}
	
	public ANode getDestNode(DoorDir destDir) {
		Tri tri = getDestTri(destDir);
		
		return tri != null ? tri.node : null;
	}
	
	public ANode getAdjNode(ANode currNode) {
		ANode n1 = getNode1();
		return n1 == currNode ? getNode2() : n1;
	}
	
	public ANode getSrcNode(DoorDir destDir) {
		Tri tri = getSrcTri(destDir);
		
		return tri != null ? tri.node : null;
	}
	
	public DoorDir getDir(Tri destTri) {
		if (isDoor())
			return DoorDir.get(data.node, destTri);
		else
			return destTri == t1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
	}
	
	public DoorDir getExitDir(Tri destTri) {
		if (isExit())
			return DoorDir.getExitDir(data.node);
		else
			return getDir(destTri);
	}
	
	public DoorDir getExitDir() {
		assert isExit();
		return DoorDir.getExitDir(data.node);
	}
	
	public DoorDir getDir(ANode destNode) {
		assert getNode1() != getNode2();	// must know tri we're coming from to test from node
		
		return destNode == getNode1() ? getDir(t1) : getDir(t2);
	}
	
	public DoorDir getDir(Vector3d v) {
		Vector3d eDir = Util3D.vectorN(base.n1.p, base.n2.p);
		// z of edgeDir × v is non-negative when v points to t1's side. Example: an edge along +x
		// with v = +y gives z = 1, so t1.
		eDir.cross(eDir, v);
		Tri tri = eDir.z >= 0 ? t1 : t2;
		return getDir(tri);
	}
	
	public DoorQueue getDoorQueue() {
		assert isDoor();
		return data.node.doorQueue;
	}
	
	public ANode getDoorNode() {
		return data.node;
	}
	
	public Tri getAdjTri(Tri tri) {
		return tri == t1 ? t2 : t1;
	}
	
	public Tri[] getAdjTris() {
		// When t1 == t2, only one copy is returned.
		if (t1 != null && t2 != null && t1 != t2)
			return new Tri[] { t1, t2 };
		else if (t1 != null)
			return new Tri[] { t1 };
		else if (t2 != null)
			return new Tri[] { t2 };
		
		return new Tri[0];
	}
	
	public boolean isValid() {
		if (t1 != null) {
			// A centre that lies exactly on the edge line counts as t1's side.
			Vector3d toT1 = Util3D.vector(base.midpoint(), t1.center);
			
			double dir = whichSide(toT1, 1e-9);
			
			if (getTri(dir) != t1)
				return false;
		}
		
		if (t2 != null) {
			Vector3d toT2 = Util3D.vector(base.midpoint(), t2.center);
			
			double dir = whichSide(toT2, 1e-9);
			
			if (getTri(dir) != t2)
				return false;
		}
		
		return true;
	}
	
	@Override
	public String toString() {
		return String.format("WingedEdge[node=%s, (%s) -> (%s)] : %d (%d, %d)", 
				data.node != null ? data.node.name : null,
				base.n1.p.toString(), base.n2.p.toString(),
				data.type,
				t1 != null ? t1.id : -1,
				t2 != null ? t2.id : -1);
	}
	
	public boolean isTransportDoor() {
		return data.node != null && data.node.isTransportDoor();
	}
	
	public boolean isDangerous() {
		return isOnewayDoor() || isElevatorDoor() || isBlocking();
	}
	
	private static boolean isBlocking(Tri tri) {
		return tri != null && tri.isBlocking();
	}
	
	public boolean isBlocking() {
		// True only when exactly one side blocks, and a null side counts as non-blocking.
		return isBlocking(t1) != isBlocking(t2);
	}
	
	public boolean isInBlockingRegion() {
		// assumes a character never ends up on an edge where one tri is blocking and
		//  the other isn't
		return isBlocking(t1) && isBlocking(t2);
	}
	
	public Optional<DoorDir> getSafeDir() {
		// One-way doors take precedence, then elevator doors, then a blocking boundary.
		if (isOnewayDoor())
			return Optional.of(data.node.getOnewayDir());
		else if (isElevatorDoor()) {
			ANode exitRoom = data.node.getElevatorExitRoom();
			return Optional.of(getDir(exitRoom));
		} else {
			return Optional.ofNullable(getExitBlockingDir());
		}
	}
	
	public DoorDir getExitBlockingDir() {
		boolean blocking1 = isBlocking(t1), blocking2 = isBlocking(t2);
		
		if (blocking1 != blocking2) {
			// Points toward the non-blocking Tri.
			return blocking1 ? getDir(t2) : getDir(t1);
		} else {
			return null;
		}
	}
}
