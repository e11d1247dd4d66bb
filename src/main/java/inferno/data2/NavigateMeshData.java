/*
 * Records, for each candidate steering direction, the cost and maximum speed each behavior
 * reported, plus running totals. Callers add a direction with addDir and then report behaviors
 * through addData, which writes into the latest direction; the chosen direction is stored as an
 * index into that list.
 */
package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Vector3d;

/**
 * For each proposed direction, a number of action behaviors are involved in determining steering.
 * Accumulate data on the behavior results for each direction in the mesh that we test.
 */
public class NavigateMeshData implements Serializable {
	private static final long serialVersionUID = -3908615441929320959L;
	
	private ArrayList<DirData> data = new ArrayList<>();
	private Collection<OccAgent> highCostOccs;
	private int bestDirIndex;
	
	public NavigateMeshData() {
	}
	
	public Collection<OccAgent> getHighCostOccs() { return highCostOccs; }

	public void setHighCostOccs(Collection<OccAgent> highCostOccs) {
		this.highCostOccs = highCostOccs;
	}
	
	public List<DirData> getData() { return data; }
	
	public void addDir(Vector3d dir) {
		data.add(new DirData(dir));
	}
	
	/**
	 * Needs a prior addDir, or get(-1) throws. Only ADDITIONAL accumulates: reports of 2 then 3
	 * leave its cost at 5, while a repeated other behavior overwrites its slot. Either way
	 * totalCost adds every report and totalMaxSpeed keeps the lowest maxSpeed seen.
	 */
	public void addData(Behavior behavior, double cost, double maxSpeed) {
		DirData dd = data.get(data.size()-1);
		int ix = behavior.ordinal();
		if (behavior == Behavior.ADDITIONAL && !Double.isNaN(dd.costs[ix])) {
			dd.costs[ix] += cost;
		} else {
			dd.costs[ix] = cost;
		}
		dd.maxSpeeds[ix] = maxSpeed;
		dd.totalMaxSpeed = Math.min(dd.totalMaxSpeed, maxSpeed);
		dd.totalCost += cost;
	}
	
	public int getBestDirIndex() { return bestDirIndex; }
	public void setBestDirIndex(int ix) { bestDirIndex = ix; }
	
	
	/**
	 * Ordinals index the DirData arrays, so reordering or inserting constants shifts which slot
	 * each behavior uses.
	 */
	public enum Behavior {
		SEEK("seek"),
		SEEKSEP("seekSep"),
		SEEKWALLSEP("seekWallSep"),
		SEP("sep"),
		SOCIALDIST("socialDist"),
		AVOIDWALLS("avoidWalls"),
		AVOIDOCCS("avoidOccs"),
		AVOIDOBSTACLES("avoidObstacles"),
		LANEBEHAVIOR("laneBehavior"),
		CORNERBEHAVIOR("cornerBehavior"),
		PASS("pass"),
		ADDITIONAL("cc"),
		;
		
		public final String desc;
		Behavior(String desc) { this.desc = desc; }
	}
	
	/**
	 * Non-static inner class, so each instance holds its enclosing NavigateMeshData and serializes
	 * it along with itself.
	 */
	public class DirData implements Serializable {
		private static final long serialVersionUID=-4973692966721874827L;
		
		public Vector3d dir;
		public double[] costs;
		/** maxes are effectively those due to collision path length */
		public double[] maxSpeeds;
		public double totalCost, totalMaxSpeed;
		
		
		public DirData(Vector3d dir) {
			// Starts at infinity so the first reported maxSpeed becomes the minimum.
			totalMaxSpeed = Double.POSITIVE_INFINITY;
			this.dir = dir;
			costs = new double[Behavior.values().length];
			maxSpeeds = new double[Behavior.values().length];
			// NaN marks behaviors that never reported; addData relies on it to tell ADDITIONAL's
			// first report from later ones.
			Arrays.fill(costs, Double.NaN);
			Arrays.fill(maxSpeeds, Double.NaN);
		}
	}
}
