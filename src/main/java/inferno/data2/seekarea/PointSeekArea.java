package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.TriPoint;
import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.RegroupPlanner;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.Seek;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.util.Pair;

/**
 * Seek area for the occupant to stay close to a point
 */
public class PointSeekArea extends ASeekArea {
   private static final long serialVersionUID = 1L;

   /**
    * Point to stay at.
    */
   public final ITpSource loc;
   /** Desired radius to stay at. */
   public final double radius;
   /** Desired orientation the occupant should orient toward, or null. */
   public final Vector3d orient;

   public PointSeekArea(ITpSource loc, double radius, int options) {
      this(loc, radius, null, options);
   }

   public PointSeekArea(ITpSource loc, double radius, Vector3d orient, int options) {
      super(options);
      this.loc = loc;
      this.radius = radius;
      this.orient = orient;
   }

   @Override
   public boolean isEqual(ISeekArea obj) {
      if (obj == this) {
         return true;
      }
      
      if (!super.isEqual(obj)) {
         return false;
      }

      final PointSeekArea psa = (PointSeekArea) obj;
      return psa.radius == this.radius &&
            psa.loc.isEqual(this.loc) &&
            Objects.equals(psa.orient, orient);
   }
   
   @Override
   public ISteeringBehavior getIdleSteer(KB kb, OccAgent agent) {
      return SteerUtil.newIdleSteer(kb, agent, () -> getIdleSeek(kb, agent), () -> new Pair<>(getDestinationLoc(kb, agent), orient));
   }

   protected ISeekCalc getIdleSeek(KB kb, OccAgent agent) {
      PathGen.PointGoal pg = new PathGen.PointGoal(getDestinationLoc(kb, agent));
      IPathPlanner planner = new Shortest(Arrays.asList(pg), false);
      
      if (agent.getOcc().occupantGroup != null) {
         RegroupPlanner regroupPlanner = RegroupPlanner.createRegroupPlanner(agent, kb, planner);
         return new Seek(kb, agent, regroupPlanner, radius, orient);
      }
      else {
         return new Seek(kb, agent, planner, radius, orient);
      }
   }

   @Override
   public Collection<ANode> getDestinationRooms() {
      return Collections.emptySet();
   }

   @Override
   public TriPoint getDestinationLoc(KB kb, OccAgent occ) {
      return loc.getTriPoint();
   }

   @Override
   public boolean contains(KB kb, TriPoint p) {
      return p.p.distanceSquared(loc.getTriPoint().p) <= radius*radius;
   }
   
   /**
    * Checks if an occupant shape is in range of the area.  The check is on the plane, not 3d. 
    * @param kb the knowledge base
    * @param shape the occupant shape to check
    * @param shapeLoc the location of the shape
    * @return true if in range
    */
   public boolean intersects(KB kb, IAgentBodyShape shape, Point3d shapeLoc) {
      IAgentBodyShape thisShape = new CylinderShape(loc.getTriPoint().p, radius, radius, 0.01, GeomConstants.VEC3D_XPOS, -1);
      shape = shape.moveTo(new Point3d(shapeLoc.x, shapeLoc.y, loc.getTriPoint().p.z));
      return Inter.shapesOverlap(thisShape, shape);
   }
}
