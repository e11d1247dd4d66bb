/*
 * Tracks which agents currently carry a tag and how long each has carried it in total. Tagging is
 * counted per agent, so nested tag calls need the same number of untag calls before the agent
 * leaves the tagged set. tag records the latest tag time, and the untag that brings the count to
 * zero adds the span since then to the accumulated time. Info.getTAccum adds the open span for
 * agents still tagged, and the methods that change counts are synchronized. Both collections use
 * reference identity for agents.
 */
package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.util.IdentityHashSet;

/**
 * A tag groups occupants together and tracks their tagged time
 */
public class Tag implements Serializable {

	static final long serialVersionUID = 1L;

	public final String name, desc;
	public final boolean predefined;

	private final Set<OccAgent> d_occCounts;
	private final Map<OccAgent, Info> d_stats;

	public Tag(String name, String desc, boolean predefined) {
		this.name = name;
		this.desc = desc;
		this.predefined = predefined;
		d_occCounts = new IdentityHashSet<>();
		d_stats = new IdentityHashMap<>();
	}

	@Override
	public String toString() {
		return String.format("Tag: %s", name);
	}

	public synchronized void tag(double t, OccAgent agent) {
		Info stats = d_stats.computeIfAbsent(agent, newStats);
		d_occCounts.add(agent);
		++stats.count;
		if (Double.isInfinite(stats.tLastTagged))
			stats.tLastTagged = t;
		else
			stats.tLastTagged = Math.max(t, stats.tLastTagged);
	}

	public synchronized void untag(double t, OccAgent agent) {
		// Untagging an agent that was never tagged creates its Info with a count of -1. Its
		// tLastTagged stays infinite, so no time is accumulated.
		Info stats = d_stats.computeIfAbsent(agent, newStats);
		--stats.count;
		if (stats.count <= 0) {
			d_occCounts.remove(agent);
		}

		stats.tLastUntagged =  Math.max(t, stats.tLastUntagged);
		// Example: tagged at 2 and untagged at 5 adds 3 to tAccum.
		if (stats.count <= 0 && stats.tLastTagged < stats.tLastUntagged) {
			// ^^^ strictly < to avoid zero-length time
			stats.tAccum += stats.tLastUntagged - stats.tLastTagged;
		}
	}

	public boolean isTagged(OccAgent agent) {
		return d_occCounts.contains(agent);
	}

	public int getTaggedCount() {
		return d_occCounts.size();
	}

	public Set<OccAgent> getTaggedAgents() {
		return d_occCounts;
	}

	public Info getInfo(OccAgent agent) {
		// The same shared Info is returned for every unknown agent, so callers must not modify its
		// fields.
		return d_stats.getOrDefault(agent, s_emptyStats);
	}

	public boolean getAnyWereEverTagged() {
		return d_stats.values().stream().anyMatch(s -> Double.isFinite(s.tLastTagged));
	}

	public boolean getAnyWereEverUntagged() {
		// An untag is detected only by tLastUntagged having moved away from its initial 0.
		return d_stats.values().stream().anyMatch(s -> s.tLastUntagged != 0);
	}

	private static final Function<OccAgent, Info> newStats = a -> new Info();
	private static final Info s_emptyStats = new Info();

	public static class Info implements Serializable {
		static final long serialVersionUID = 1L;
		public double tLastTagged = Double.POSITIVE_INFINITY; // NOT 0 b/c that is a valid value!
		public double tLastUntagged = 0;
		private double tAccum = 0;
		private int count = 0;

		public double getTAccum(double currTime) {
			double t = tAccum;
			if (count > 0) {
				assert(!Double.isInfinite(tLastTagged));
				assert(tLastTagged == 0 || tLastTagged > tLastUntagged);
				// Example: tAccum of 3 and a tag at time 10, queried at time 14, gives 3 + 4 = 7.
				t += currTime - tLastTagged; // account for currently-tagged time
			}
			return t;
		}
	}

}
