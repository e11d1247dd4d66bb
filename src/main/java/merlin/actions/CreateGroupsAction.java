package merlin.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleBiFunction;

import javax.vecmath.Point3d;

/** Groups occupants by place: k-means on walking distance with a limit on the size of each group. */
public class CreateGroupsAction {

	public static class SizeConstrainedKMeans {

		/** A group: its centre and the points assigned to it. */
		public static class Cluster {
			public final Point3d center;
			public final List<DataPoint> members = new ArrayList<>();

			public Cluster(Point3d center) {
				this.center = center;
			}
		}

		/** An occupant's location with its distance to each cluster's centre (NaN-free; infinite if unreachable). */
		public static class DataPoint {
			public final Point3d loc;
			public final Map<Cluster, Double> distances = new HashMap<>();
			private final List<Cluster> d_clusters;
			private final ToDoubleBiFunction<Point3d, Point3d> d_dist;

			public DataPoint(Point3d loc, List<Cluster> clusters, ToDoubleBiFunction<Point3d, Point3d> dist) {
				this.loc = loc;
				d_clusters = clusters;
				d_dist = dist;
			}

			/** Recomputes the distances to the current cluster centres (run in parallel by InfernoUtil.InfernoGetter). */
			public void updateDistances() {
				distances.clear();
				for (Cluster c : d_clusters)
					distances.put(c, d_dist.applyAsDouble(loc, c.center));
			}
		}
	}
}
