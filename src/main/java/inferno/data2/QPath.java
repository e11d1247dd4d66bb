package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**Path that represents a queue of OccAgents waiting along a line of points until the parent queue accepts them for service.
 * */
public class QPath implements Serializable
{
	static final long serialVersionUID = 1L;
	
	private final String d_name;	
	private final List<String> d_pointNames;
	
	private QBaseQueue d_parent;
	
	//a pending occ becomes an occupant once it reaches the path, then its path is generated
	
	private List<OccAgent> d_occupants = new LinkedList<>();
	private List<OccAgent> d_pendingOccs = new LinkedList<>();
	private List<OccAgent> d_removeFromPending = new LinkedList<>();
	private Map<OccAgent, LinkedList<TriPoint>> d_occPaths = new LinkedIdentityHashMap();
	private LinkedList<TriPoint> d_occPoints = new LinkedList<>(); //cached standing points of the occupants
	/**
	 * Keyed by Point3d identity. Every point in d_occPoints must have an entry under that exact
	 * instance, or the fore-point lookup in generateOccPoint finds nothing.
	 */
	private Map<Point3d, Integer> d_occPointFPs = new LinkedIdentityHashMap(); //cached fore-point indices for d_occPoints
	private Map<OccAgent, Integer> d_numFollowPointsPassed = new LinkedIdentityHashMap();
	private Map<OccAgent, Double> d_occDistPreference = new LinkedIdentityHashMap();
	private List<TriPoint> d_pathPoints = new ArrayList<>();
	
	public TriPoint d_pathHead; //first point of the path
	public Set<OccAgent> d_unprocessedOccupants = Collections.synchronizedSet(new LinkedIdentityHashSet()); //occs waiting to be enqueued on the next update
	public Set<OccAgent> d_removeOccupants = Collections.synchronizedSet(new LinkedIdentityHashSet()); //remove occs that expire while waiting for service, or move to other places
	
	private boolean d_followPath = false; //if followPath, occs walk along the path points
	private List<String> d_restrictedProfiles;
	
	private double d_pathLength = 0;
	private IDistributedVal<UnitDouble> d_customPathSpacing = (IDistributedVal) new ConstantCurve(new UnitDouble(1.0, SI.METER));
	private double d_occReachedRadius = 0.5;
	private double d_occHeadRadius = 0.5;
	
	/**Generates a new QPath to conduct OccAgent processing.*/
	public QPath(String name, KB kb, List<TriPoint> p, List<String> pointNames)
	{
		this.d_name = name;
		this.d_pointNames = pointNames;
		
		this.d_pathPoints.addAll(p);
		// p must hold at least one point. Its points are copied into this path's own list.
		this.d_pathHead = d_pathPoints.get(0);
		this.d_pathLength = PathGen.getPathLength(p); //sum of distances between each subsequent point
	}
	
	/**Searches the mesh for a tri containing the point within a vertical tolerance. If no tri is found, returns null.*/
	private TriPoint findPoint(KB kb, Point3d point, double tol){
		// Copying gives each generated TriPoint its own Point3d instance, which the identity-keyed
		// fore-point map relies on.
		Point3d newPoint = new Point3d(point);
		Tri tri = kb.getMesh().getTri(newPoint, 
				new Point3d(newPoint.x, newPoint.y, newPoint.z+tol), 
				new Point3d(newPoint.x, newPoint.y, newPoint.z-tol));
		
		if(tri == null){
			return null;
		}
		return new TriPoint(tri, newPoint);
	}
	
	/*Getter methods*/
	
	public String getName() {
		return d_name;
	}
	
	public List<String> getPointNames() {
		return d_pointNames;
	}
	
	public void setParentSubUnit(QBaseQueue parent) {
		this.d_parent = parent;
	}
	
	public QBaseQueue getParentQueue() {
		return d_parent;
	}

	public void setFollowPath(boolean follow) {
		d_followPath = follow;
	}
	
	public boolean getFollowPath() {
		return d_followPath;
	}
	
	public void setRestrictedProfiles(List<String> profiles) {
		d_restrictedProfiles = profiles;
	}
	
	public List<String> getAcceptedProfiles() {
		return d_restrictedProfiles;
	}
	
	/**Returns true if restricted profiles are set and the specified profile is not among them.*/
	public boolean isRejectedProfile(String profile) {
		// A null restriction list accepts every profile.
		return d_restrictedProfiles != null && !d_restrictedProfiles.contains(profile);
	}
		
	public void setCustomSpacing(IDistributedVal<UnitDouble> spacing) {
		d_customPathSpacing = spacing;
	}
	
	public double getPathLength() {
		return d_pathLength;
	}
	
	/*Queue-related getter methods*/
	
	public int getNumOccupants()
	{
		return d_occupants.size() + d_pendingOccs.size();
	}
	
	public List<TriPoint> getPoints()
	{
		return d_pathPoints;
	}
	
	/**Returns the next to last point on the path while the occ is heading for the last point, otherwise null.*/
	public TriPoint getFollowPathCheckLoc(OccAgent occ)
	{
		if(d_followPath) 
		{
			if(d_pathPoints.size() > 1 && (d_pendingOccs.contains(occ) || d_occPaths.get(occ).getLast() == d_pathPoints.get(d_pathPoints.size()-1))) { //current goal of path
				return d_pathPoints.get(d_pathPoints.size()-2);
			}
		}

		return null;
	}
	
	/**Returns the search radius for the path end-point, based on the occ location and enqueued status.*/
	public double getEndPointRadius(OccAgent occ)
	{
		if(!d_followPath && d_pendingOccs.contains(occ)) {
			// With the default head radius of 0.5 this is 1.5.
			return d_occHeadRadius * 3;
		}
		else if(d_followPath && d_pathPoints.size() > 1 && (d_pendingOccs.contains(occ) || d_occPaths.get(occ).getLast() == d_pathPoints.get(d_pathPoints.size()-1))) { //current goal of path
			// The radius equals the length of the final segment. For example, last two points 2 m
			// apart give 2 m.
			return d_pathPoints.get(d_pathPoints.size()-1).p.distance( d_pathPoints.get(d_pathPoints.size()-2).p );
		}
		else {
			return d_occReachedRadius;
		}
	}
	
	/**Returns the end point on the queue.*/
	public TriPoint getEndPoint()
	{
		if(d_occPoints.size() > 0) {
			return d_occPoints.getLast();
		}
		
		return d_pathHead; //this path is empty
	}
	
	/**Generates an occPath for an Occ entering this path. If the path is empty, the path starts at the head of the path; otherwise it starts at a newly generated point behind the last occ point.*/
	public LinkedList<TriPoint> generateOccPath(KB kb, OccAgent occ)
	{
		LinkedList<TriPoint> triPoints;
		GenPointResult result;
		TriPoint generatedPoint;
		
		//add pathHead to occPoints
		if(d_occPoints.isEmpty()) {
			d_occPoints.add(d_pathHead);
			d_occPointFPs.put(d_pathHead.p, 0); //the head point has fore-point index zero
			generatedPoint = d_pathHead;
			triPoints = createOccPathFromHead(occ, generatedPoint, 0);
		}
		else {
			result = generateOccPoint(kb, occ);
			generatedPoint = result.point;
			d_occPointFPs.put(generatedPoint.p, result.forePoint);
			triPoints = createOccPathFromHead(occ, generatedPoint, result.forePoint);
		}
		
		return triPoints;
	}
	
	private LinkedList<TriPoint> createOccPathFromHead(OccAgent occ, TriPoint generatedPoint, int forePoint)
	{ //'forePoint' is the index of the path point just before the generated point
		LinkedList<TriPoint> triPoints;
		
		triPoints = new LinkedList<TriPoint>();
		triPoints.add(generatedPoint);
		if(d_followPath)
		{
			int end = d_pathPoints.size()-1;
			if(d_numFollowPointsPassed.get(occ) != null) {
				end -= d_numFollowPointsPassed.get(occ);
			}

			for(int i=(forePoint+1); i <= end; i++)
			{
				triPoints.add(d_pathPoints.get(i));
			}
		}
		
		return triPoints;
	}

	/**Generates the next occ point behind the last one in d_occPoints, walking along the path points by the occ's spacing distance.*/
	private GenPointResult generateOccPoint(KB kb, OccAgent occ)
	{
		GenPointResult generatedPoint;
		final int occIndex = d_occupants.indexOf(occ);
		// Path points are compared by reference, not by coordinates. A generated point that merely
		// lies on the last path point does not count as reaching it.
		if(d_occPoints.getLast().p == d_pathPoints.get( d_pathPoints.size()-1 ).p) {
			//already at the last path point
			generatedPoint = new GenPointResult(d_pathPoints.get(d_pathPoints.size()-1), d_pathPoints.size()-1);
		}
		else
		{
			Function<Double, GenPointResult> generateNextPoint = (distance) -> {
					
					GenPointResult ret;
					
					//walk from the last occ point along the remaining path points
					final int AIndex = d_occPointFPs.get(d_occPoints.getLast().p);
					double distRemaining = distance;
					ListIterator<TriPoint> pointIt = d_pathPoints.listIterator( AIndex+1 );
					Point3d prev = d_occPoints.getLast().p; //last occ point
					TriPoint curr;
					double pointDist;
					while(pointIt.hasNext()) {
						
						curr = pointIt.next();
						pointDist = curr.p.distance(prev);
						// A point within 1E-6 of the spacing is taken as is, and its own index
						// becomes the fore-point.
						if( theUtil.eq(pointDist, distRemaining, 1E-6) ) //use approximation for doubles
						{
							ret = new GenPointResult(curr, pointIt.previousIndex());
						}
						else if(pointDist > distRemaining) {
							// Interpolates between prev and curr. For example, a 2 m segment with
							// 0.9 m remaining gives a fraction of 0.45. The fore-point is the
							// index before curr.
							Point3d newPoint = Util3D.linesegPoint(prev, curr.p, distRemaining/pointDist);
							// Searches 1 unit above and below the interpolated point for a mesh
							// tri.
							TriPoint tp = findPoint(kb, newPoint, 1);
							if(tp == null) {
								// With no tri under the interpolated point, the occ is placed on
								// the path point instead.
								ret = new GenPointResult(curr, pointIt.previousIndex());
							}
							else {
								ret = new GenPointResult(tp, pointIt.previousIndex()-1);
							}
						}
						else
						{
							distRemaining -= pointDist;
							prev = curr.p;
							continue;
						}
						
						return ret;
					}
					
					// If the spacing runs past the path's end, the occ stands on the last path
					// point, so several occs can share it.
					return new GenPointResult(d_pathPoints.get(d_pathPoints.size()-1), d_pathPoints.size()-1); //path end reached
				};
			
			//set occ specific dist preference
			double dist = 0.9;
			// The spacing is cached per occ, so regenerating points after a dequeue reuses the
			// same random draw.
			if(d_occDistPreference.containsKey(occ)) {
				dist = d_occDistPreference.get(occ);
			}
			else {
				if(occ.isSocialDistancingEnabled()) {
					dist = occ.getSocialDistance();
					d_occDistPreference.put(occ, dist);
				}
				else {
					Random rnd = kb.getTimeBasedRandom(occ.getOcc(), 2351565019130L);
					dist = d_customPathSpacing.getValue(rnd).getValue(SI.METER);
					d_occDistPreference.put(occ, dist);
				}
			}
			
			//groups take up more space in the queue
			if(occ.getGroup().isPresent()) {
				// Integer division. Group sizes 1, 2, 3 and 4 give factors 1, 2, 2 and 3.
				dist *= (occ.getGroup().get().getCurrentSize()/2 + 1);
			}
			else if(occIndex > 0)
			{
				if(d_occupants.get(occIndex-1).getGroup().isPresent()) { //check the previous occupant's group
					// An ungrouped occ behind a group member leaves room sized by that group.
					dist *= (d_occupants.get(occIndex-1).getGroup().get().getCurrentSize()/2 + 1);
				}
			}
			
			generatedPoint = generateNextPoint.apply(dist);
			d_occPoints.add(generatedPoint.point);
		}
		
		return generatedPoint;
	}
	
	/**Adds an occ to the queue as a pending occ and assigns its initial path.*/
	public void enqueueOccupant(KB kb, OccAgent occ)
	{
		d_parent.setEnqueued(occ, this);
		LinkedList<TriPoint> path = new LinkedList<>();
		if(!d_followPath)
		{
			if(d_occPoints.size() == 0){
				generateOccPath(kb, occ);
			}
			// Without followPath every pending occ heads for the current tail point as its only
			// goal.
			path.add(d_occPoints.getLast()); //enqueue single point
			d_occPaths.put(occ, path);
			d_pendingOccs.add(occ);
		}
		else{
			path = new LinkedList<TriPoint>();
			// With followPath, occs enter at the far end of the point list and walk toward point
			// 0, the head.
			path.add(d_pathPoints.get(d_pathPoints.size()-1)); //occ heads for the last point of the path
			d_pendingOccs.add(occ);
			d_occPaths.put(occ, path);
		}
	}
	
	public void dequeueOccupant(KB kb, OccAgent removeOcc)
	{
		d_occupants.remove(removeOcc);
		d_occDistPreference.remove(removeOcc); //remove agent from preference map
		d_occPaths.remove(removeOcc);
		d_numFollowPointsPassed.remove(removeOcc);
		
		//regenerate the points and paths of the remaining occupants
		d_occPoints.clear();
		if(d_occupants.size() > 0) {
			for(OccAgent occ : d_occupants) {
				LinkedList<TriPoint> path = generateOccPath(kb, occ); //d_occPoints will continue to be updated
				d_occPaths.put(occ, path);
			}
		}
	}

	/**Updates the queue: enqueues unprocessed occs, moves occs out of pending, removes marked occs and lets the parent queue accept the head occ.*/
	public void update(KB kb)
	{
		if( !d_unprocessedOccupants.isEmpty() )
		{
			processOccupants(kb);
		}
		
		if(!d_removeFromPending.isEmpty()) {
			recalculatePending(kb);
		}
		
		// Each occ is removed from the first stage it is found in: unprocessed, then pending, then
		// occupant.
		for (OccAgent occ : d_removeOccupants)
		{
			if(d_unprocessedOccupants.contains(occ)) {
				d_unprocessedOccupants.remove(occ); 
			}
			else if(d_pendingOccs.contains(occ)) {
				d_pendingOccs.remove(occ);
				d_occPaths.remove(occ);
			}
			else if(d_occupants.contains(occ)) {
				dequeueOccupant(kb, occ);
			}
		}
		d_removeOccupants.clear(); //clear to be reused later
		
		if(d_occupants.size() > 0)
		{
			if(d_followPath)
			{
				OccAgent headOcc = d_occupants.get(0);
				// With followPath, the head occ is offered for service only after it is near point
				// 0 and has slowed.
				if(headOcc.getLoc().p.distance(d_pathPoints.get(0).p) < getEndPointRadius(headOcc)) //the headOcc is in range of the path head
				{
					if(headOcc.isSlow(kb) && d_parent.tryServiceAccept(headOcc, this)) {
						dequeueOccupant(kb, headOcc);
					}
				}
			}
			else
			{
				if(d_parent.tryServiceAccept(d_occupants.get(0), this)) {
					dequeueOccupant(kb, d_occupants.get(0));
				}
			}
		}
	}

	private void processOccupants(KB kb)
	{
		List<OccAgent> unproc = new ArrayList<OccAgent>(d_unprocessedOccupants); 
		// Sorting by id makes the enqueue order independent of the order occs were added to the
		// set.
		Collections.sort(unproc, (OccAgent first, OccAgent second) -> Integer.compare(first.getId(), second.getId()));
		
		for(OccAgent occ : unproc) {
			enqueueOccupant(kb, occ);
		}

		d_unprocessedOccupants.clear();
	}
	
	private void recalculatePending(KB kb)
	{
		//sort the occs leaving pending by distance ascending
		LinkedList<OccAgent> sortedUnpOccs = new LinkedList<OccAgent>();
		LinkedList<Double> sortedUnpDists = new LinkedList<Double>();
		
		// Insertion sort by distance. The strict comparison keeps arrival order for ties. The
		// nearest occ becomes an occupant first and gets the earlier spot.
		for(OccAgent remOcc : d_removeFromPending)
		{
			boolean added;
			double currentDist = 1;
			if(d_followPath) {
				if(d_pathPoints.size() == 1) {
					currentDist = remOcc.getLoc().p.distance(d_occPaths.get(remOcc).getLast().p);
				}
				else if(d_pathPoints.size() > 1) {
					currentDist = remOcc.getLoc().p.distance(d_pathPoints.get(d_pathPoints.size()-2).p);
				}
			}
			else {
				currentDist = remOcc.getLoc().p.distance(d_occPaths.get(remOcc).getLast().p);
			}
			
			if(sortedUnpOccs.isEmpty()) {
				sortedUnpOccs.add(remOcc);
				sortedUnpDists.add(currentDist);
			}
			else
			{
				added = false;
				for(int j = 0; j < sortedUnpOccs.size(); j++)
				{
					if(currentDist < sortedUnpDists.get(j)) {
						sortedUnpDists.add(j, currentDist);
						sortedUnpOccs.add(j, remOcc);
						added = true;
						break;
					}
				}
				
				if(!added) {
					sortedUnpDists.add(currentDist);
					sortedUnpOccs.add(remOcc);
				}
			}
		}
		
		for(OccAgent occ : sortedUnpOccs)
		{
			d_occupants.add(occ);
			
			d_removeFromPending.remove(occ); //don't add back twice
			LinkedList<TriPoint> path = generateOccPath(kb, occ);
			d_occPaths.put(occ, path);
		} 
		
		// After new occupants extend d_occPoints, all pending occs are retargeted to the new tail.
		// They share one single-point list, which tryIncrementOccTriPoint never shortens because
		// it keeps the last element.
		if(!d_followPath && d_pendingOccs.size() > 0)
		{
			//pending occs head for the last occ point
			LinkedList<TriPoint> path = new LinkedList<TriPoint>();
			path.add(d_occPoints.getLast());
			for(OccAgent pOcc : d_pendingOccs) {
				d_occPaths.put(pOcc, path);
			}
		}
	}
	
	public TriPoint getOccupantTriPoint(OccAgent occ)
	{
		if(d_unprocessedOccupants.contains(occ)) {
			return occ.getLoc();
		}
		
		return d_occPaths.get(occ).getLast(); //occ must be in queue to retrieve a path
	}

	public TriPoint getLastOccPoint() {
		if(d_occPoints.isEmpty()) {
			return d_pathHead;
		}
		else {
			// Occupant points come first in d_occPoints. The index is clamped because a pending
			// occ can create the head point before any occupant exists.
			int i = d_occupants.size()-1;
			if(i < 0) {
				i = 0;
			}
			return d_occPoints.get(i);
		}
	}
	
	public boolean tryIncrementOccTriPoint(KB kb, OccAgent occ)
	{
		// The passed count grows whenever the current goal is a path point. Regenerated paths use
		// it to skip those points.
		if(d_followPath && d_pathPoints.contains(d_occPaths.get(occ).getLast()))
		{
			d_numFollowPointsPassed.putIfAbsent(occ, 0);
			d_numFollowPointsPassed.put(occ, d_numFollowPointsPassed.get(occ)+1);
			// A pending occ that reaches the last path point keeps that goal. It becomes an
			// occupant on the next update's recalculatePending.
			if( d_pathPoints.get(d_pathPoints.size()-1) == d_occPaths.get(occ).getLast() ) { //occ next pt is last pathpoint
				//a pending occ that reached the path becomes an occupant
				if(d_pendingOccs.contains(occ)) {
					d_removeFromPending.add(occ); //removePending
					d_pendingOccs.remove(occ);
					d_parent.setQPath(occ, this); //register occ with queue
					occ.getGroup().ifPresent(group -> {
						for(OccAgent member : group.getMembers()) {
							if(member != occ) {
								d_parent.setQPath(member, this);
							}
						}
					});
					return true;
				}
			}
		}
		else if(!d_followPath && d_pendingOccs.contains(occ)){
			d_removeFromPending.add(occ); //removePending
			d_pendingOccs.remove(occ);
			d_parent.setQPath(occ, this); //register occ with queue
			return false;
		}
		
		// The final point is never removed, so a path always keeps a goal.
		if(d_occPaths.get(occ).size() == 1) {
			return false;
		}

		d_occPaths.get(occ).removeLast();			
		return true;
	}

	/**@return the number of occs on the qPath - whether in the pending occ list or in the ordered occupant list.*/
	public int getEnqueuedOccCount()
	{
		return d_occupants.size() + d_pendingOccs.size();
	}
	
	public int getUnprocessedOccCount()
	{
		return d_unprocessedOccupants.size();
	}
	
	public void addUnprocessedOccupant(OccAgent oa)
	{
		d_unprocessedOccupants.add(oa);
	}

	public IDistributedVal<?> getPathSpacingDistribution()
	{
		return d_customPathSpacing;
	}
	
	protected IDistributedVal<UnitDouble> getSpacingDist() {
		return d_customPathSpacing;
	}

	public int compare(OccAgent occ1, OccAgent occ2)
	{
		if(occ1 == occ2) {
			return 0;
		}
		
		// A null leader means the occ is compared by itself.
		OccAgent leader2 = d_parent.getLeaderOfOcc(occ2);
		// A leader sorts before its own group members.
		if(leader2 == occ1) {
			return -1;
		}
		OccAgent leader1 = d_parent.getLeaderOfOcc(occ1);
		if(leader1 == occ2) {
			return 1;
		}
		
		if(leader1 != null) {	
			occ1 = leader1;
		}
		if(leader2 != null) {
			occ2 = leader2;
		}
		
		if(occ1 == occ2) {
			return 0; //two members of the same group
		}
		// Group members take their leader's position. An occ not in d_occupants gives -1 and sorts
		// first.
		return Integer.compare(d_occupants.indexOf(occ1), d_occupants.indexOf(occ2));
	}

	public boolean isOccHeadStuck(KB kb)
	{
		if (d_occupants.size() > 0 && d_occupants.get(0).isSlow(kb)) {
			return true;
		}
		else if(d_occupants.size() == 0 && d_pendingOccs.size() > 0 && d_pendingOccs.get(0).isSlow(kb) && !d_pendingOccs.get(0).isWaiting(kb)) {
			return true;
		}
		
		return false;
	}

	/**Marks an occupant for removal from the queue path on the next update.*/
	public void markRemoveOccupant(OccAgent occ)
	{
		d_removeOccupants.add(occ);
	}
	
	private static class GenPointResult
	{
		public TriPoint point;
		public int forePoint;
		
		GenPointResult(TriPoint p, int fp)
		{
			this.point = p;
			this.forePoint = fp;
		}
	}
}
