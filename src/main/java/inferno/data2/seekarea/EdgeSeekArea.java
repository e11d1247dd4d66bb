/*
 * Keeps an occupant at one of a set of mesh edges. Idle steering is built by SteerUtil from two
 * suppliers: one that treats the nodes at the ends of the edges as a room seek area, and one that
 * picks a backup point for the SFPE algorithm. The backup point is the nearest point on any of the
 * edges, using the edge shortened for the occupant's radius when the mesh has one. The area
 * reports no destination rooms or location, and contains never returns true.
 */
package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.GoalUtil;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Seek area for the occupant to stay at one of several edges.
 */
public class EdgeSeekArea extends ASeekArea {
   private static final long serialVersionUID = 1L;

   /** Edges to remain at */
   public final Collection<WingedEdge> edges;
   
   public EdgeSeekArea(Collection<WingedEdge> edges) {
      this(edges, 0); 
    
   }
   
   public EdgeSeekArea(Collection<WingedEdge> edges, int options) {
      super(options);
      this.edges = edges;
   }
   
   @Override
   public boolean isEqual(ISeekArea obj) {
      if (obj == this) {
         return true;
      }
      
      if (!super.isEqual(obj)) {
         return false;
      }

      final EdgeSeekArea esa = (EdgeSeekArea) obj;
      // The edge collections are compared with GoalUtil.setsEqual rather than with the
      // collections' own equals.
      return GoalUtil.setsEqual(edges, esa.edges);
   }
   
   @Override
   public ISteeringBehavior getIdleSteer(KB kb, OccAgent agent) {
      return SteerUtil.newIdleSteer(kb, agent, () -> getIdleSeek(kb, agent), () -> getSfpeBackupPoint(kb, agent));
   }

   protected ISeekCalc getIdleSeek(KB kb, OccAgent occ) {
      // The identity-based linked set keeps the order in which nodes are first met and stores a
      // shared node once, so edges A–B and B–C yield the nodes A, B, C.
      Set<ANode> nodes = new LinkedIdentityHashSet<>();
      for (WingedEdge edge : edges) {
         ANode n1 = edge.getNode1();
         ANode n2 = edge.getNode2();
         if (n1 != null) {
            nodes.add(n1);
         }
         
         if (n2 != null && n2 != n1) {
            nodes.add(n2);
         }
      }
      
      // Idle seeking is handed to a RoomSeekArea over the collected nodes, so the occupant idles
      // as if the rooms at the edge ends were its target.
      return new RoomSeekArea(nodes).getIdleSeek(kb, occ);
   }

   @Override
   public Collection<ANode> getDestinationRooms() {
      return Collections.emptyList();
   }
   
   @Override
   public TriPoint getDestinationLoc(KB kb, OccAgent occ) {
      return null;
   }

   /**
    * Gets the backup point for the SFPE algorithm for the agent
    * @return the backup point
    */
   protected Pair<ITpSource, Vector3d> getSfpeBackupPoint(KB kb, OccAgent occ) {
      // The shortened edges depend on the occupant's radius and are looked up by edge id; a null
      // entry means the mesh has no shortened edge for that edge at this radius.
      SplitEdge[] sedges = kb.getMesh().getShortenedEdges(occ.getGeometryRadius());
      
      double closestDistSq = Double.MAX_VALUE;
      TriPoint closestPt = null;
      for (WingedEdge we : edges) {
         SplitEdge se = sedges[we.id];
         TriPoint tp;
         if (se == null) {
            // no shortened edge for this radius; use the nearest point on the full edge
            Point3d p = Inter3D.nearestPointOnLineSeg(we.p1(), we.p2(), occ.getLoc().p);
            // The point is tagged with the occupant's current triangle when the edge touches it,
            // otherwise with t1, or with t2 when t1 is null.
            Tri tri = we.isAdjacent(occ.getOcc().tri)? occ.getOcc().tri : (we.t1 != null? we.t1 : we.t2);
            tp = new TriPoint(tri, p, we);
         }
         else {
            tp = se.findClosest(occ.getLoc());
         }
         
         if (tp != null) {
            // Squared distances give the same ordering as real distances without the square root.
            double distSq = occ.getLoc().p.distanceSquared(tp.p);
            if (distSq < closestDistSq) {
               closestDistSq = distSq;
               closestPt = tp;
            }
         }
      }
      
      // When there are no edges, or no edge yields a point, the occupant's own location is used;
      // the second element of the pair is always null here.
      return new Pair<>(closestPt != null? closestPt : occ.getLoc(), null);
   }

   @Override
   public boolean contains(KB kb, TriPoint p) {
      return false;
   }
}
