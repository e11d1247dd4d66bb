package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**Moves an occ apart from nearby occs that it should separate from.
 * Waiting occs separate from moving occs that don't yield to them. */
public class IdleSeparation extends ASeparationCalc {
static final long serialVersionUID = 1L;
public static final int FILTERID = -1348979970;

private final List<OccAgent> d_influencingOccs = new ArrayList<>();
private final boolean d_forceSep;
private final double d_sepDist;

public IdleSeparation(KB kb, OccInfo oi, boolean forceSep) {
 this(forceSep, oi.oa.getComfortDist(kb, oi.squeezeFactor));
}

public IdleSeparation(boolean forceSep, double sepDist) {this.d_forceSep = forceSep; this.d_sepDist = sepDist;}

public double getSepDist() {return this.d_sepDist;}
public List<OccAgent> getInfluencingOccs() {return this.d_influencingOccs;}

@Override
public void init(KB kb, WallSlider wallSlider, OccInfo oi, SeekInfo seekInfo, Senses senses) {
 this.d_influencingOccs.clear();
 super.init(kb, wallSlider, oi, seekInfo, senses);
}

public double getSensingRadius(KB kb, OccInfo oi) {return Math.max(this.d_sepDist, oi.oa.getComfortDist(kb, oi.squeezeFactor)) + oi.shapeAgents.getEnclosingRadius();}

@Override
protected Pair<Vector3d,Double> calcMove(KB kb, WallSlider wallSlider, OccInfo oi, SeekInfo seekInfo, Senses senses) {
 final Vector3d seekDir = seekInfo.seekDir;
 double smallestGap = Double.MAX_VALUE; int count = 0;
 Vector3d moveDir = new Vector3d(0, 0, 0); double minComfortDist = Double.MAX_VALUE;
 for (OccAgent nearOcc : senses.getNearOccs(FILTERID, oi)) {
  final double comfortDist = getSepDist(kb, oi, seekInfo, nearOcc, this.d_sepDist);
  if (comfortDist == 0) {continue;}
  final double gap = Inter.getOccGap(oi.shapeAgents, nearOcc.getCollisionShape());
  if (gap >= comfortDist) {continue;}
  if (!shouldSeparate(kb, oi, seekInfo, nearOcc, gap, comfortDist)) {continue;}
  final Vector3d nearMoveDir = getMoveVec(kb, oi, wallSlider, nearOcc, gap, comfortDist);
  if (nearMoveDir == null) {continue;}
  moveDir.add(nearMoveDir); ++count; this.d_influencingOccs.add(nearOcc);
  if (gap < smallestGap) {smallestGap = gap;}
  if (comfortDist < minComfortDist) {minComfortDist = comfortDist;}
 }
 if (count <= 0) {return new Pair<>(null, Double.POSITIVE_INFINITY);}
 double dist = (moveDir.length() / count);
 moveDir = Util.projectAlongZ(oi.oa.getOcc().tri.plane, moveDir); //note: moveDir may have 0 length here
 if (Util3D.safeNormalize(moveDir, 0) <= 0) {return new Pair<>(new Vector3d(0,0,0), 0.0);}
 //prevent rubbing against units. Strongly prefer to slide against a wall than move directly into another occ
 moveDir = wallSlider.slide(moveDir, true);
 if (moveDir.lengthSquared() == 0) {return new Pair<>(new Vector3d(), 0.0);} //may have gone to 0 length b/c of rubbing against a wall
 if (seekInfo.seekDir != null && moveDir.dot(seekDir) > 0 && !testNearHit(kb, oi, seekInfo, seekDir, senses, moveDir)) {dist = Double.POSITIVE_INFINITY;}
 //maintenance mode. Don't want to constantly exactly maintain separation from units
 final double dtol = 2*getGapTol(minComfortDist);
 if (smallestGap >= dtol && dist <= dtol) {return new Pair<>(new Vector3d(0, 0, 0), 0.0);}
 dist = oi.oa.getOcc().tri.project2dLength(dist);
 return new Pair<>(moveDir, dist);
}

@Override
protected void getHighCostOccs(Consumer<OccAgent> highCostOccs) {
 for (OccAgent sep : this.d_influencingOccs) {highCostOccs.accept(sep);}
}

private boolean shouldSeparate(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent nearOcc, double gap, double comfortDist) {
 final int priorComp = InvSteerUtil.compare(kb, oi, nearOcc);
 if (!InvSteerUtil.canSeparate(kb, oi, seekInfo, nearOcc, priorComp, !this.d_forceSep)) {return false;}
 if (this.d_forceSep || priorComp > 0) {return true;}
 if (!oi.oa.hasVehicle() && theUtil.le0(gap, getGapTol(comfortDist))) {return true;}
 //a waiting occ moves out of the way of a moving occ that doesn't yield to it
 if (oi.oa.isWaiting(kb) && !nearOcc.isWaiting(kb) && !InvSteerUtil.getYieldToIdler(kb, nearOcc, oi.oa)) {return true;}
 return false;
}
private static double getGapTol(double comfortDist) {return Math.min(0.01, 0.125*comfortDist);}

/**@return separation distance to keep from nearOcc*/
public static double getSepDist(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent nearOcc, double samePriorDist) {
 final int comp = InvSteerUtil.compare(kb, oi, nearOcc);
 if (comp <= 0) {return samePriorDist;}
 return oi.oa.getComfortDist(kb, oi.squeezeFactor);
}

private static Vector3d getMoveVec(KB kb, OccInfo oi, WallSlider wallSlider, OccAgent nearOcc, double gap, double comfortDist) {
 final Point3d pos1 = oi.oa.getPos(), pos2 = nearOcc.getPos();
 final Vector3d nearMoveDir = Util.vector2d(nearOcc.getPos(), oi.oa.getPos());
 Util3D.safeNormalize(nearMoveDir, 0);
 if (!nearOcc.isWaiting(kb)) {
  //always pass on the "good" side, which is based on their velocity
  final Vector3d avoidDir = getAvoidDir(kb, nearOcc, oi.priority);
  if (Util.dot2d(avoidDir, nearMoveDir) > 0) {
   double norm = Util2D.cross(nearMoveDir.x, nearMoveDir.y, avoidDir.x, avoidDir.y);
   if (norm == 0) {norm = 1;}
   Vector3d testDir = new Vector3d(norm*(avoidDir.y), norm*(-avoidDir.x), 0);
   testDir.normalize(); testDir = wallSlider.slide(testDir, true);
   //see if the avoid dir would slide along a wall - if so, go with it. Allow some tolerance so we don't drift into walls
   if (theUtil.gt0(Util.dot2d(testDir, nearMoveDir), 1e-6)) {
    set2d(nearMoveDir, testDir); //if sliding, force to 2d or movement may drift into elevation considerably
   } else {
    testDir = wallSlider.slide(nearMoveDir, true);
    if (testDir.lengthSquared() == 0) {return GeomConstants.VEC3D_ZERO;} //may have gone to 0 length b/c of rubbing against a wall
    set2d(nearMoveDir, testDir);
   }
   //norm @ 0 separation dist distance, must satisfy: h*sin(theta)=w. Then we have that h=w/sin(theta)
   final double sinTheta = Math.abs(Util2D.cross(avoidDir.x, avoidDir.y, nearMoveDir.x, nearMoveDir.y)) / Util.length2d(avoidDir);
   if (theUtil.eq0(sinTheta, 1e-6)) {
    //just finish moving so as to not be overlapping
    nearMoveDir.scale(comfortDist - gap);
    return nearMoveDir;
   }
   final double distToPathCurr = Math.sqrt(Inter2D.distSqToNearestPtOnLine(pos2.x, pos2.y, avoidDir.x, avoidDir.y, pos1.x, pos1.y));
   final double distToPathDes = Inter.getDistToMoveFromPath(oi.shapeAgents, nearOcc.getCollisionShape()) + comfortDist;
   //see if we would be improving the dist to path
   if (distToPathCurr >= distToPathDes) {return null;}
   final double hcurr = distToPathCurr / sinTheta;
   final double hdes = distToPathDes / sinTheta;
   final double distToMove = Math.min(hdes - hcurr, distToPathDes);
   nearMoveDir.scale(distToMove);
   return nearMoveDir;
  }
 }
 //we project into a plane
 //TODO for waiting moves, prefer pushing perpendicular to their velocity if they have some
 final Vector3d slideDir = wallSlider.slide(nearMoveDir, true);
 final double distToMove;
 if (slideDir.equals(nearMoveDir)) {
  //pushing away from the position of the near occ as sliding has no effect
  distToMove = comfortDist - gap;
 } else { //can slide against a wall -> don't move directly against another occ. Then we need dist to touching slidedir
  slideDir.z = 0; //force to xy plane
  if (Util3D.safeNormalize(slideDir, 0) == 0) {return GeomConstants.VEC3D_ZERO;}
  //compute dist TO move rather than distance from travel direction
  final double distToPathSq = Inter2D.distSqToNearestPtOnLine(pos1.x, pos1.y, slideDir.x, slideDir.y, pos2.x, pos2.y);
  final double distOnPathCurr = Math.sqrt(Math.max(0, Util.distSquared2d(pos1, pos2) - distToPathSq));
  final double distDes = Inter.getDistToMoveFromPath(oi.shapeAgents, nearOcc.getCollisionShape()) + comfortDist;
  final double distOnPathDes = Math.sqrt(Math.max(0, distDes*distDes - distToPathSq));
  distToMove = distOnPathDes - distOnPathCurr;
  if (distToMove <= 0) {return null;} //already far enough along this vector
  nearMoveDir.set(slideDir);
 }
 nearMoveDir.scale(distToMove);
 return nearMoveDir;
}

private static void set2d(Vector3d target, Vector3d src) {
 if (src.z == 0) {target.set(src);} else {target.set(src.x, src.y, 0); Util3D.safeNormalize(target,0);}
}

public static Vector3d getAvoidDir(KB kb, OccAgent oa, double priority) {
 if (OccPriority.compareLevels(priority, oa.getPriority(kb)) >= 0) {
  if (oa.getVel().length() < 0.1*OccAgent.getMaxVel(kb, oa.getOcc(), 0, oa.getVel())) {
   return GeomConstants.VEC3D_ZERO;
  }
 } else if (theUtil.gt0(oa.getVel().length(), 0.1)) {
  return oa.getVel();
 }
 return oa.getSeekCurve().getTangent(0);
}
private static Point3d calcStopPos(KB kb, OccAgent oa) {
 final double stopDist1 = OccAgent.calcStopDist(oa.getVel().length(), oa.getMaxStopAccel(kb));
 final Vector3d travelDir = oa.getVel(); if (travelDir.lengthSquared() > 0) {travelDir.normalize();} travelDir.scale(stopDist1);
 return Util3D.add(oa.getPos(), travelDir);
}

@SuppressWarnings("unused") private static Vector2d toDir2d(Vector3d dir) {
 final Vector2d dir2d = new Vector2d(dir.x, dir.y); final double lensq = dir2d.lengthSquared();
 if (lensq > 0) {dir2d.scale(1./Math.sqrt(lensq));} return dir2d;
}
@SuppressWarnings("unused") private static Point2d getPos2d(OccAgent oa) {final Point3d pos = oa.getPos(); return toP2d(pos);}
@SuppressWarnings("unused") private static Point2d toP2d(Point3d p) {return new Point2d(p.x, p.y);}

private boolean testNearHit(KB kb, OccInfo oi, SeekInfo seekInfo, Vector3d seekDir, Senses senses, Vector3d dir) {
 final List<Pair<OccAgent, Double>> occHits = new ArrayList<>();
 //walls don't matter - running into a wall could still be considered "OK"
 senses.senseNearestOccHits(kb, FILTERID, oi, dir, occHits, null);
 if (occHits.isEmpty()) {return false;}
 final Pair<OccAgent,Double> nearHit = occHits.get(0);
 final double hitTime = occHits.get(0).v2, hitDist = hitTime*oi.cache.maxVel;
 //use the comfort dist that would apply for the actual near hit
 final double comfortDist = getSepDist(kb, oi, seekInfo, nearHit.v1, this.d_sepDist);
 return (hitDist <= comfortDist);
}

}
