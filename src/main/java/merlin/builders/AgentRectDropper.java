/*
 * Fills the region set through ATwoPointBuilder with up to COUNT occupants. create weights each
 * face by the area of its 2D bounding box and picks a face at random by that weight. It samples a
 * point in that box, keeps it only if it lies inside the face, maps it to world space and asks the
 * model for a valid location. Accepted occupants are added in one undoable step through
 * AgentDropper's helpers.
 */
package merlin.builders;

import java.awt.Component;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;

/** Places a number of occupants at random, non-overlapping locations in the region swept by a rectangle. */
public class AgentRectDropper extends ATwoPointBuilder {
	public static final IPropertySet.Prop<Integer> COUNT = new IPropertySet.Prop<>("AgentRectDropper.COUNT", 10);
	public static final IPropertySet.Prop<OccProfile> PROFILE = AgentDropper.PROFILE;
	public static final IPropertySet.Prop<Behavior> BEHAVIOR = AgentDropper.BEHAVIOR;

	private final Random d_rnd = new Random();

	public AgentRectDropper(MerlinData md) {
		super(md);
		set(PROFILE, md.profiles.DEFAULT);
		set(BEHAVIOR, AgentDropper.defaultBehavior(md));
	}

	@Override
	public void create(Component c) {
		if (d_region == null || d_region.getFaces().isEmpty())
			return;
		List<Face> faces = d_region.getFaces();
		double[] areas = new double[faces.size()];
		double total = 0;
		for (int i = 0; i < areas.length; i++) {
			Rectangle2D b = GeomUtil.toArea(faces.get(i)).getBounds2D();
			// The face weights come from bounding-box area, not exact face area.
			total += areas[i] = b.getWidth() * b.getHeight();
		}
		List<EgressAgent> agents = new ArrayList<>();
		int count = get(COUNT);
		// Tries are capped at 50 per requested occupant: a COUNT of 10 allows at most 500
		// attempts, so a crowded region gets fewer occupants.
		for (int tries = 0; agents.size() < count && tries < count * 50; tries++) {
			double r = d_rnd.nextDouble() * total;
			int fi = 0;
			// Weighted pick: with areas {4, 6} and r = 5, r exceeds 4, so r becomes 1 and fi = 1.
			// The bound areas.length - 1 keeps fi in range.
			while (fi < areas.length - 1 && r > areas[fi])
				r -= areas[fi++];
			Face face = faces.get(fi);
			Area area = GeomUtil.toArea(face);
			Rectangle2D b = area.getBounds2D();
			double x = b.getMinX() + d_rnd.nextDouble() * b.getWidth(), y = b.getMinY() + d_rnd.nextDouble() * b.getHeight();
			// A point inside the box but outside the face is rejected and still uses up a try.
			if (!area.contains(x, y))
				continue;
			Matrix4d xform = Util.getLocalToWorldXform(face.plane);
			// The sample is in the face plane's local frame (z = 0), and the transform maps it to
			// world coordinates.
			Point3d p = new Point3d(x, y, 0);
			xform.transform(p);
			long seed = OccProfile.newSeed();
			double orient = d_rnd.nextDouble() * 2 * Math.PI;
			OccLocation loc = d_data.findValidOccLocation(get(PROFILE), seed, p, orient, 0, Predicates.alwaysTrue());
			if (loc.room == null || loc.overlapsWalls || overlaps(agents, loc))
				continue;
			// agents.size() as the offset numbers this drop's occupants in sequence after the
			// existing ones.
			agents.add(AgentDropper.newAgent(AgentDropper.agentName(d_data, agents.size()), get(PROFILE), get(BEHAVIOR), seed, loc, orient));
		}
		if (!agents.isEmpty())
			AgentDropper.addAgents(c, agents);
	}

	/** Too close to an occupant placed in this drop (their body radius is about 0.25 m). */
	private static boolean overlaps(List<EgressAgent> agents, OccLocation loc) {
		for (EgressAgent a : agents)
			if (a.getLocation().distance(loc.point) < 0.5)
				return true;
		return false;
	}
}
