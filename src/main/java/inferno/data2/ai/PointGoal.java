package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * This is a goal to go to a specific spatial point. It may be on a door edge or other part of the path mesh. No
 * extra checks are performed.
 * 
 */
public class PointGoal implements ISeekGoal, Serializable {
	static final long serialVersionUID = 1L;
	
	public final ITpSource ptSrc;
	public final double radius;
	private boolean useShortestPlanner = false; 

	public PointGoal(ITpSource ptSrc, double radius) {
		this.ptSrc = ptSrc;
		this.radius = radius;
	}
	
	public PointGoal(ITpSource ptSrc, double radius, boolean useShortestPlanner) {
		this(ptSrc, radius);
		this.useShortestPlanner = useShortestPlanner;
	}
	
	@Override
	public int hashCode() {
		//TODO: See TODO in equals... GoalUtil.pointHashCode(ITpSource loc)... But, it depends on the mesh...ugh
		return 1714717917 + ptSrc.getTriPoint().hashCode() + theUtil.hashCode(this.radius);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (false == obj instanceof PointGoal) {
			return false;
		} else {
			PointGoal pg = (PointGoal)obj;
			//TODO: Good for now, but possibly should just check if they point to the "same" place... and on the same
			//mesh... but, I guess in theory they could be different meshes, but do that later
			return this.ptSrc.getTriPoint().equals(pg.ptSrc.getTriPoint()) && this.radius == pg.radius;
		}
	}
	
	@Override
	public boolean isImmediate() {
		return false;
	}
	
	@Override
	public Instance begin(KB kb, OccAgent agent) {
		return new Instance(this);
	}
	
	public static class Instance implements ISeekGoalInstance {
		private static final long serialVersionUID = 1L;
		
		private PointGoal pointGoal;
		private transient IProgressNote d_progress;
		
		public Instance(PointGoal pointGoal) {
			this.pointGoal = pointGoal;
		}
		@Override
		public PointGoal getGoal() {
			return pointGoal;
		}
		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			IPathPlanner pathPlanner;
			if(pointGoal.useShortestPlanner) {
				PathGen.PointGoal pg = new PathGen.PointGoal(pointGoal.ptSrc);
				pathPlanner = new Shortest(pg, false);
			} else {
				pathPlanner = new LocallyQuickest(
						agent,
						new LocalTimeEstimate.QueueSizes(),
						new PointTarget(pointGoal.ptSrc));
			}
			return SteerUtil.newSeekSteer(kb, agent, pathPlanner);
		}
		@Override
		public ISeekArea end(KB kb, OccAgent agent) {
			return getSeekArea(kb, agent);
		}
		@Override
		public ISeekArea getSeekArea(KB kb, OccAgent occ) {
			return new PointSeekArea(pointGoal.ptSrc, pointGoal.radius, 0);
		}
		@Override
		public boolean isReached(KB kb, OccAgent agent) {
			if (getSeekArea(kb, agent).contains(kb, agent.getLoc())) {
				//You're close, but, ugh, are you really there? Does a door open get in the way?
				return ! kb.getMesh().isPathObstructed(agent.getLoc(), pointGoal.ptSrc.getTriPoint(), 0.0, EdgeFilters.acceptAll());
			}
			//else, you're not even close
			return false;
		}
		@Override
		public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {
			
		}
		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			d_progress = GoalUtil.getSeekProgress(kb, occ, d_progress);
			return d_progress;
		}
		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			return true;
		}
	}
}
