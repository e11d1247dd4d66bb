package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Function;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Pair;

/**
 * Progress note strategy including feedback about whether the agent is making
 * progress with regards to the path to its goal.
 */
public class SeekProgressNote implements IProgressNote {
    
    private final ANode d_nextDoorInPath;
    private final boolean d_makingProgress;
    private final double d_minDistToGoal;
    
    public SeekProgressNote(KB kb, OccAgent src, ANode nextDoorInPath, double distToGoal, IProgressNote prevProgress) {
        d_nextDoorInPath = nextDoorInPath;
        final Pair<Boolean, Double> progress = isMakingProgress(kb, src, prevProgress, nextDoorInPath, distToGoal);
        d_makingProgress = progress.v1;
        d_minDistToGoal = progress.v2;
    }
    
    //TODO also report as if progressing when making actual, physical progress toward a door/goal (use geometry)! (safari scenario)
    private static Pair<Boolean, Double> isMakingProgress(KB kb, OccAgent agent, IProgressNote prevProgress, ANode currDoor, double currGoalDist) {
        if (!(prevProgress instanceof SeekProgressNote)) {
            //unknown whether previously progressing. might not be following a SeekProgressNote strategy (e.g. queue goal or seek goal).
            //currently assuming that the current progress is not negative relative to the (possibly non-existent) previous progress... FIXME
            return new Pair<>(true, currGoalDist);
        }
        
        final SeekProgressNote prevSeek = (SeekProgressNote)prevProgress;
        if (currDoor != prevSeek.d_nextDoorInPath) {
            //made progress if heading toward a new door 
            return new Pair<>(true, currGoalDist);
        } 
        //otherwise, we are heading to the same door:
        if (currGoalDist < prevSeek.d_minDistToGoal) {
            //geodesic distance to door has changed; probably steering to door but could be stuck in a corner with door.contains(agent.pos)
            return new Pair<>(true, currGoalDist);
        } else {
            //geodesic distance to door has not shrunk below the minimum before. see if we are close enough in geometry to the door to satisfy the progress note
            
            currGoalDist = prevSeek.d_minDistToGoal; //TODO make some other max amount allowed?
            
            final Function<Double,Pair<Boolean,Double>> getProgressCloseToDoor = goalDist -> {
                //TODO compute edge closest to path?
                //KLUDGE: compute minimum distance to any incident edge on door
                final double distToDoorSq = currDoor.getDoorEdges().stream().mapToDouble(e -> Inter3D.distSqToNearestPtOnLineSeg(e.base.n1.p, e.base.n2.p, agent.getPos())).min().getAsDouble();
                final double distToDoor = Math.sqrt(distToDoorSq);
                return new Pair<>(distToDoor < agent.getGeometryRadius()*2.0, goalDist); //id suggests higher than radius necessary
            };
            
            if (currDoor != null && currDoor.isClosed(kb, agent)) {
                final double openTime = currDoor.getNextOpenTime(kb, agent);
                if (!Double.isInfinite(openTime)) {
                    //door is temporarily closed, but will eventually be open
                    //use geometric distance
                    if (currDoor.isTransportDoor() && agent.getOcc().curNode.isTransportNode()) {
                        //the door is a transport door, such as elevator: it is OK to leave at the transport node as long as we want to wait for it
                        //NOTE may have opposite cooperative effect: agents hang out in elevator instead of same-floor evac
                        return new Pair<>(true, currGoalDist);
                    } else {
                        return getProgressCloseToDoor.apply(currGoalDist);
                    }
                }
            }
            if (currDoor != null && currDoor.doorQueue.isQueueable(kb, null) && currDoor.doorQueue.contains(agent)) {
                //door is queuable (thus queue is not permanently closed) and agent is waiting in line
                //treat waiting in line as progress. use geometric distance
                return getProgressCloseToDoor.apply(currGoalDist);
            }

            //in this case, we have not made progress toward the door and will not plan to. make sure
            //to maintain (or invalidate) information about the minimum distance remembered (interesting case: boundary of open/close)
            
            //TODO also look at current average speed: if agent has no desired vel due to a deadlock, also count that as not making progress
            return new Pair<>(Boolean.FALSE, currGoalDist);
        }
    }
    
    @Override
    public boolean isMakingProgress(KB kb, Object source, IProgressNote prevProgress) {
        return d_makingProgress;
    }

}
