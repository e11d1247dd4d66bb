package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Tri;

import java.util.function.Predicate;

import thunderheadeng.util.APredicate;

/** Standard triangle filters used during pathing. */
public class TriFilters {
	/**
	 * Rejects the dangerous tris of the nodes accepted by nodeFilter: blocking tris, and also impeding
	 * (slowed) tris when rejectImpeding is set. Tris of other nodes are accepted.
	 */
	public static Predicate<Tri> filterDangerous(Predicate<ANode> nodeFilter, boolean rejectImpeding) {
		return new FilterDangerous(nodeFilter, rejectImpeding);
	}

	private static class FilterDangerous extends APredicate<Tri> {
		static final long serialVersionUID = 1L;
		private final Predicate<ANode> d_nodeFilter;
		private final boolean d_rejectImpeding;

		public FilterDangerous(Predicate<ANode> nodeFilter, boolean rejectImpeding) {
			d_nodeFilter = nodeFilter;
			d_rejectImpeding = rejectImpeding;
		}

		@Override
		public boolean test(Tri t) {
			return !d_nodeFilter.test(t.node) || !t.isBlocking() && !(d_rejectImpeding && t.isImpeding());
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof FilterDangerous && ((FilterDangerous) obj).d_nodeFilter.equals(d_nodeFilter)
					&& ((FilterDangerous) obj).d_rejectImpeding == d_rejectImpeding);
		}

		@Override
		public int hashCode() {
			return 0x5a17e3 ^ d_nodeFilter.hashCode() ^ (d_rejectImpeding ? 1 : 0);
		}
	}
}
