package inferno.data2;

import inferno.data2.ai.IProgressNote;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point3d;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

/**
 * A queue: lines of waiting occupants (paths) feeding service points. An occupant picks a path, walks to its spot
 * in line, moves up as the line advances, is accepted by a free service point, is served, and is then done.
 */
public class QBaseQueue extends QMetaQueue {

	static final long serialVersionUID = 1L;

	/** distance from a service point within which an occupant has arrived there */
	private static final double SERVICE_REACHED_RADIUS = 0.5;
	/** distance from its spot in line within which an occupant stands idle */
	private static final double IDLE_RADIUS = 0.2;

	private final String d_name;
	private final Color d_color;
	private final List<String> d_acceptedProfiles;
	private final List<QServicePoint> d_services;
	private final List<QPath> d_paths;
	/**
	 * -1 means no results id, and toJSON then leaves resultsid out.
	 */
	private long d_resultsId = -1;

	/**
	 * Agents are keyed by identity, and the linked maps iterate in insertion order.
	 */
	private final Map<OccAgent, QPath> d_chosenPath = new LinkedIdentityHashMap<>();
	private final Map<OccAgent, QPath> d_enqueued = new LinkedIdentityHashMap<>();
	private final Map<OccAgent, QPath> d_inLine = new LinkedIdentityHashMap<>();
	private final Map<OccAgent, QServicePoint> d_servicing = new LinkedIdentityHashMap<>();
	private final Set<OccAgent> d_done = new LinkedIdentityHashSet<>();
	private final Map<OccAgent, TriPoint> d_lastDest = new LinkedIdentityHashMap<>();

	public QBaseQueue(String name, Color color, List<String> acceptedProfiles, List<QServicePoint> services, List<QPath> paths,
			QMetaQueue next, QBalancingType balancingType, IUrn<Integer> distUrn) {
		super(balancingType, distUrn);
		d_name = name;
		d_color = color;
		d_acceptedProfiles = acceptedProfiles;
		d_services = services;
		d_paths = paths;
		changeNext(next);
		for (QServicePoint sp : services)
			sp.setParent(this);
		for (QPath path : paths)
			path.setParentSubUnit(this);
	}

	public String getName() {
		return d_name;
	}

	public Color getColor() {
		return d_color;
	}

	public List<QServicePoint> getServicePoints() {
		return d_services;
	}

	public List<QPath> getPaths() {
		return d_paths;
	}

	public void setResultsID(long id) {
		d_resultsId = id;
	}

	@Override
	public int getNumPaths() {
		return d_paths.size();
	}

	// ---- choosing a line

	/** the line the occupant (or its group's leader) should take, with the estimated wait; null if none accepts it */
	@Override
	public ProcessOption processOccupant(KB kb, OccAgent occ) {
		String profile = occ.getOcc().parentProfile.getName();
		// A null list accepts every profile.
		if (d_acceptedProfiles != null && !d_acceptedProfiles.contains(profile))
			return null;

		OccAgent leader = getLeaderOfOcc(occ);
		// A member takes the line its leader already chose; the leader is passed in the option so
		// the member is not added to the path.
		if (leader != null && d_chosenPath.containsKey(leader))
			return new ProcessOption(false, leader, d_chosenPath.get(leader), estimateWait(d_chosenPath.get(leader)));

		QPath best = null;
		double bestWait = Double.POSITIVE_INFINITY;
		for (QPath path : d_paths) {
			if (path.isRejectedProfile(profile))
				continue;
			// Wait plus walking time to the end of the line. Speed is clamped to 0.1 so a stopped
			// occupant gets a finite time; e.g. 10 m at 1.19 m/s adds about 8.4 s.
			double wait = estimateWait(path) + occ.getLoc().p.distance(path.getEndPoint().p) / Math.max(0.1, occ.getOcc().maxVel);
			// Strict comparison: on a tie the earlier path wins, and if no wait is finite the
			// result is null.
			if (wait < bestWait) {
				best = path;
				bestWait = wait;
			}
		}
		return best == null ? null : new ProcessOption(false, leader, best, bestWait);
	}

	private double estimateWait(QPath path) {
		double service = 0;
		for (QServicePoint sp : d_services)
			service += sp.getAvgWaitTime();
		// No service points counts as one, which avoids dividing by zero.
		int n = Math.max(1, d_services.size());
		// Mean service time per point, divided again by the number of points. E.g. two points at
		// 30 s and 50 s: 80 / 2 / 2 = 20 s per occupant ahead.
		double perOcc = service / n / n;
		return (path.getEnqueuedOccCount() + path.getUnprocessedOccCount()) * perOcc;
	}

	/** the leader of the occupant's group if it is another agent, else null */
	public OccAgent getLeaderOfOcc(OccAgent occ) {
		Optional<OccGroup> group = occ.getGroup();
		// No leader for an ungrouped occupant, for a group without an initial leader, or for the
		// leader itself.
		if (!group.isPresent() || group.get().getInitLeader() == null || group.get().getInitLeader() == occ.getOcc())
			return null;
		for (OccAgent member : group.get().getMembers()) {
			if (member.getOcc() == group.get().getInitLeader())
				return member;
		}
		// Also null when the initial leader is not among the members.
		return null;
	}

	public void addUnprocessedOccupant(OccAgent occ, ProcessOption option) {
		// Coming back clears a served mark left from an earlier visit.
		d_done.remove(occ);
		d_chosenPath.put(occ, option.chosenQ);
		// Only occupants without a leader are put on the path; members follow the leader.
		if (option.leader == null)
			option.chosenQ.addUnprocessedOccupant(occ);
	}

	/** the occupant was given its place in the line and walks to it */
	public void setEnqueued(OccAgent occ, QPath path) {
		d_chosenPath.put(occ, path);
		d_enqueued.put(occ, path);
	}

	/** the occupant reached the line */
	public void setQPath(OccAgent occ, QPath path) {
		d_inLine.put(occ, path);
	}

	// ---- service

	/** gives the head of a line to a free service point, if there is one */
	public boolean tryServiceAccept(OccAgent occ, QPath path) {
		for (QServicePoint sp : d_services) {
			// The first point that is ready and free takes the occupant and stays not ready until
			// released; the occupant then leaves the line maps.
			if (sp.isReady() && sp.getServicingOcc() == null) {
				sp.setReady(false);
				sp.setServicingOcc(occ);
				d_servicing.put(occ, sp);
				d_enqueued.remove(occ);
				d_inLine.remove(occ);
				return true;
			}
		}
		return false;
	}

	/** the service point is done with the occupant */
	public boolean tryDischargeOccupant(OccAgent occ) {
		d_servicing.remove(occ);
		d_chosenPath.remove(occ);
		d_lastDest.remove(occ);
		d_done.add(occ);
		return true;
	}

	public double getEndPointRadius(OccAgent occ) {
		return SERVICE_REACHED_RADIUS;
	}

	/** whether the occupant has been served; consume forgets it */
	public boolean getOccupantReady(OccAgent occ, boolean consume) {
		// Set.remove returns whether the occupant was there, so consume reads and clears in one
		// step.
		return consume ? d_done.remove(occ) : d_done.contains(occ);
	}

	public boolean canInterruptOccupant(OccAgent occ) {
		// An occupant at a service point cannot be interrupted.
		return !d_servicing.containsKey(occ);
	}

	/** takes the occupant out of the queue (its line or its service point) */
	public void markRemoveOccupant(OccAgent occ) {
		QPath path = d_chosenPath.remove(occ);
		if (path != null)
			path.markRemoveOccupant(occ);
		d_enqueued.remove(occ);
		d_inLine.remove(occ);
		d_lastDest.remove(occ);
		QServicePoint sp = d_servicing.remove(occ);
		// Frees the service point for the next occupant.
		if (sp != null) {
			sp.setServicingOcc(null);
			sp.setReady(true);
		}
	}

	// ---- where occupants go

	/** where the occupant should stand now (a group member follows its leader); null once served */
	public TriPoint getOccupantTriPoint(OccAgent occ, OccAgent leader) {
		// A member follows its leader's spot until the member itself is at a service point.
		OccAgent who = leader != null && !d_servicing.containsKey(occ) ? leader : occ;
		QServicePoint sp = d_servicing.get(who);
		if (sp != null)
			return sp.getLocation();
		// The served mark is checked for the occupant itself, not for the leader.
		if (d_done.contains(occ))
			return null;
		QPath path = d_chosenPath.get(who);
		if (path == null)
			return null;
		// the path knows the spot of those it has taken in (or is about to)
		if (d_enqueued.get(who) == path || path.d_unprocessedOccupants.contains(who))
			return path.getOccupantTriPoint(who);
		// Otherwise the occupant aims for the end of the line.
		return path.getEndPoint();
	}

	public TriPoint getLastKnownSteeringDest(OccAgent occ, OccAgent leader) {
		return d_lastDest.get(occ);
	}

	/** whether the occupant's spot moved since it last steered there (then it is remembered) */
	public boolean shouldOccupantUpdateSteering(OccAgent occ, OccAgent leader) {
		TriPoint dest = getOccupantTriPoint(occ, leader);
		TriPoint last = d_lastDest.get(occ);
		// A null spot never asks for new steering, and a spot within 1e-12 of the last one counts
		// as unchanged.
		if (dest == null || dest.tolEquals(last, 1e-12))
			return false;
		d_lastDest.put(occ, dest);
		return true;
	}

	/** the occupant stands at its spot: in line, or being served */
	public boolean isOccupantIdling(OccAgent occ) {
		QServicePoint sp = d_servicing.get(occ);
		// At a service point the occupant idles only while it is being served.
		if (sp != null)
			return sp.isServicing();
		// Only occupants already in line have a spot; walking to the line is never idling.
		TriPoint spot = d_inLine.containsKey(occ) ? getOccupantTriPoint(occ, null) : null;
		Point3d p = occ.getLoc().p;
		return spot != null && p.distance(spot.p) <= IDLE_RADIUS;
	}

	/** the queue progresses while someone is served or some line's head can move */
	public IProgressNote checkProgress() {
		// NOT_PROGRESSING only when no one is served and no service point is ready.
		if (!d_servicing.isEmpty())
			return IProgressNote.PROGRESSING;
		for (QServicePoint sp : d_services) {
			if (sp.isReady())
				return IProgressNote.PROGRESSING;
		}
		return IProgressNote.NOT_PROGRESSING;
	}

	public void update(KB kb, double dt) {
		// occupants that reached their spot in line move up to the next one
		for (Map.Entry<OccAgent, QPath> entry : new ArrayList<>(d_enqueued.entrySet())) {
			OccAgent occ = entry.getKey();
			QPath path = entry.getValue();
			TriPoint spot = path.getOccupantTriPoint(occ);
			// Within the path's end point radius of its spot the occupant counts as there.
			if (spot != null && occ.getLoc().p.distance(spot.p) <= path.getEndPointRadius(occ))
				path.tryIncrementOccTriPoint(kb, occ);
		}
		for (QPath path : d_paths)
			path.update(kb);
		for (QServicePoint sp : d_services)
			sp.update(kb, dt);
	}

	// ---- writing (the format SimpleParser.parseBaseQueues reads; distributions are numbered by the map)

	@SuppressWarnings("unchecked")
	public JSONObject toJSON(Map<IDistributedVal<?>, Integer> distributions) {
		JSONObject json = new JSONObject();
		json.put("name", d_name);
		if (d_color != null) {
			// RGBA floats from 0 to 1, space separated, e.g. "0.4 0.4 1.0 1.0".
			float[] c = d_color.getRGBComponents(null);
			json.put("color", String.format("%s %s %s %s", c[0], c[1], c[2], c[3]));
		}
		if (d_acceptedProfiles != null)
			json.put("restrictedProfs", stringArray(d_acceptedProfiles));
		json.put("sorting", getBalancingType().type);
		Integer urnIx = distributions.get(getDistributionUrn());
		// An urn missing from the map is written as the string "null".
		json.put("sortindex", urnIx != null ? urnIx.toString() : "null");

		JSONArray services = new JSONArray();
		for (QServicePoint sp : d_services) {
			JSONObject js = new JSONObject();
			js.put("name", sp.getName());
			js.put("point", point(sp.getLocation().p));
			// Null when the distribution is not in the map.
			js.put("distindex", distributions.get(sp.getServiceTimeDistribution()));
			services.add(js);
		}
		json.put("services", services);

		JSONArray paths = new JSONArray();
		for (QPath path : d_paths) {
			JSONObject jp = new JSONObject();
			jp.put("name", path.getName());
			jp.put("pointNames", stringArray(path.getPointNames()));
			jp.put("followpath", path.getFollowPath());
			JSONArray pts = new JSONArray();
			for (TriPoint tp : path.getPoints())
				pts.add(point(tp.p));
			jp.put("points", pts);
			if (path.getAcceptedProfiles() != null)
				jp.put("restrictedProfs", stringArray(path.getAcceptedProfiles()));
			paths.add(jp);
		}
		json.put("paths", paths);
		// Written only after setResultsID gave a non-negative id.
		if (d_resultsId >= 0)
			json.put("resultsid", d_resultsId);
		return json;
	}

	@SuppressWarnings("unchecked")
	private static JSONArray stringArray(List<String> strs) {
		JSONArray arr = new JSONArray();
		arr.addAll(strs);
		return arr;
	}

	private static String point(Point3d p) {
		// E.g. "(1.0, 2.0, 0.0)".
		return "(" + p.x + ", " + p.y + ", " + p.z + ")";
	}

	@Override
	public String toString() {
		return d_name;
	}
}
