/*
 * Places one occupant at a picked point. setLocation and setOrientation store the pick,
 * findLocation asks the model for a valid occupant location with the current profile and seed, and
 * createAndAddAgent builds the agent and adds it in one undoable write. The package-level helpers
 * defaultBehavior, agentName, newAgent and addAgents are also used by AgentRectDropper. The seed
 * is held between calls, so canCreate tests the same placement that createAndAddAgent then uses.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.SimpleOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;

/** Places a single occupant (profile, behavior, location, orientation) in a room. */
public class AgentDropper extends MerlinProps {
	public static final IPropertySet.Prop<OccProfile> PROFILE = new IPropertySet.Prop<>("AgentDropper.PROFILE", null);
	public static final IPropertySet.Prop<Behavior> BEHAVIOR = new IPropertySet.Prop<>("AgentDropper.BEHAVIOR", null);
	public static final Object LOCATION_CHANGED = "AgentDropper.LOCATION_CHANGED";

	protected final MerlinData d_data;
	private UnitPoint3D d_location;
	/**
	 * Orientation starts at 0 degrees, and reset restores this.
	 */
	private UnitDouble d_orient = new UnitDouble(0, NonSI.DEGREE_ANGLE);
	/**
	 * Seed for the next occupant; it is replaced only after an occupant is added.
	 */
	private long d_seed = OccProfile.newSeed();

	public AgentDropper(MerlinData md) {
		d_data = md;
		set(PROFILE, md.profiles.DEFAULT);
		set(BEHAVIOR, defaultBehavior(md));
	}

	/**
	 * Returns the first behavior in the flattened behavior tree, or null when the model has none.
	 */
	static Behavior defaultBehavior(MerlinData md) {
		List<Behavior> all = md.behaviors.flatten(Behavior.class);
		return all.isEmpty() ? null : all.get(0);
	}

	public UnitPoint3D getLocation() {
		return d_location;
	}

	public void setLocation(UnitPoint3D loc) {
		d_location = loc;
		firePropChanged(LOCATION_CHANGED);
	}

	public void setOrientation(UnitDouble orient) {
		d_orient = orient;
		firePropChanged(LOCATION_CHANGED);
	}

	private OccLocation findLocation() {
		if (d_location == null || get(PROFILE) == null)
			return null;
		// Location and orientation are converted to the geometry units before the lookup.
		OccLocation loc = d_data.findValidOccLocation(get(PROFILE), d_seed, d_location.getPoint3dValue(Geometry.LENGTH_UNIT),
				d_orient.getValue(Geometry.ANGLE_UNIT), 0, Predicates.alwaysTrue());
		// A result outside any room, or overlapping walls, counts as no location.
		return loc.room != null && !loc.overlapsWalls ? loc : null;
	}

	/** True if an occupant fits at the current location (in a room, clear of walls). */
	public boolean canCreate() {
		return findLocation() != null;
	}

	public void createAndAddAgent(Component c) {
		OccLocation loc = findLocation();
		if (loc == null)
			return;
		EgressAgent agent = newAgent(agentName(d_data, 0), get(PROFILE), get(BEHAVIOR), d_seed, loc, d_orient.getValue(Geometry.ANGLE_UNIT));
		addAgents(c, java.util.Collections.singleton(agent));
		// A fresh seed for the next drop, taken only after a successful add.
		d_seed = OccProfile.newSeed();
	}

	/** A name following the existing occupants ("Occupant 12"); offset counts the ones not added yet. */
	static String agentName(MerlinData md, int offset) {
		// Numbering is the existing count plus offset plus one: with 4 occupants and offset 2 the
		// name is "Occupant 07", and %02d pads single digits.
		return String.format("%s %02d", Intl.intl("Occupant"), md.agents.flatten(EgressAgent.class).size() + offset + 1);
	}

	static EgressAgent newAgent(String name, OccProfile profile, Behavior behavior, long seed, OccLocation loc, double orient) {
		// The agent gets its own OccProfile built from the chosen one, together with the behavior
		// and the seed.
		EgressAgent agent = new EgressAgent(new OccProfile(profile), behavior, seed);
		agent.setName(name);
		agent.setLocation(loc);
		agent.setOrient(orient);
		return agent;
	}

	static void addAgents(Component c, Collection<EgressAgent> agents) {
		// All agents go in one undoable "Add Occupants" step; the write starts before the undo
		// step, and both end in the finally.
		UIHook.run(c, "AgentDropper.add", new SimpleOp((app, md) -> {
			md.beginWrite();
			Undo.begin(Intl.intl("Add Occupants"));
			try {
				AddObject.add(md, md.agents, agents);
			} finally {
				Undo.end(md);
				md.endWrite();
			}
		}), 0);
	}

	/**
	 * Profile and behavior stay as chosen; only the pick and the orientation are cleared.
	 */
	public void reset() {
		d_location = null;
		d_orient = new UnitDouble(0, NonSI.DEGREE_ANGLE);
		firePropChanged(LOCATION_CHANGED);
	}
}
