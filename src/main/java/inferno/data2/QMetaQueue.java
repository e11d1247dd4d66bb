package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IUrn;

/**Class to handle multiple queues, decide which queue should process an occupant.*/
public class QMetaQueue implements Serializable
{
	static final long serialVersionUID = 1L;
	
	/**Enumeration of balancing types for the MetaQ.
	 * TIME picks the queue that offers the shortest wait time for an occupant.*/
	public enum QBalancingType
	{
		TIME("auto"),
		PROBABILITY("prob"),
		PROFILE("profile");
		
		public final String type;
		
		QBalancingType(String type)
		{
			this.type = type;
		}
		
		/**Translates input string into a BalancingType enum value.*/
		public static QBalancingType getTypeForString(String typeStr)
		{
			for(QBalancingType b: QBalancingType.values())
			{
				if(b.type.equalsIgnoreCase(typeStr))
				{
					return b;
				}
			}
			assert false;
			return QBalancingType.TIME; //default is time
		}
	}
	
	private QBalancingType d_balancingType = QBalancingType.TIME;
	private IUrn<Integer> d_sortUrn = null; //urn for the probability
	
	private QMetaQueue d_parent = null; //parent queue of the current metaQ
	private QMetaQueue d_next = null; //node that "this" node connects to
	private Set<QMetaQueue> d_children = new LinkedIdentityHashSet(); //child queues that are balanced by this metaQ
	
	private QMetaQueue d_exit;
	private List<QMetaQueue> d_entries;
	
	/**Creates a metaQ of queues, using a balancing type and an urn for the distribution.*/
	public QMetaQueue(QBalancingType bType, IUrn<Integer> distUrn)
	{
		this.d_sortUrn = distUrn;
		this.d_balancingType = bType;
	}
	
	public void setParent(QMetaQueue newParent)
	{
		d_parent = newParent;
	}
	
	public Set<QMetaQueue> getChildren()
	{
		return Collections.unmodifiableSet(d_children);
	}
	
	public void addChildren(Collection<? extends QMetaQueue> children)
	{
		for(QMetaQueue child : children) {
			addChild(child);
		}
	}
	
	public void addChild(QMetaQueue newChild)
	{
		d_children.add(newChild);
	}
	
	/**Changes the 'next' queue.
	 * Allows for runtime modifications of queue behaviour.*/
	public void changeNext(QMetaQueue next)
	{
		d_next = next;
	}
	
	public QMetaQueue getNext()
	{
		return d_next;
	}
	
	public IUrn<Integer> getDistributionUrn()
	{
		return d_sortUrn;
	}

	public QBalancingType getBalancingType()
	{
		return d_balancingType;
	}
	
	public double getProcessTime(KB kb, OccAgent occ)
	{
		//with several paths, processing is delayed by a random number of time steps
		int numPaths = getNumPaths();
		if(numPaths <= 1) {
			return kb.getCurrentSimTime();
		}
		final Random rnd = kb.getTimeBasedRandom(occ.getOcc(), 32648477071L); //retrieve sub-stream
		final int dtInterval = 4*numPaths;
		int idt = rnd.nextInt(dtInterval);
		return kb.getCurrentSimTime() + kb.getDt()*idt;
	}
	
	public int getNumPaths() {
		return d_children.stream().mapToInt(QMetaQueue::getNumPaths).sum();
	}
	
	public ProcessOption processOccupant(KB kb, OccAgent occ)
	{
		ProcessOption chosenOp = null;
		double waitTime = Double.MAX_VALUE;
		
		switch(d_balancingType)
		{
			case TIME:
				for(QMetaQueue child : d_children) {
					ProcessOption thisOp = child.processOccupant(kb, occ);
					if(thisOp != null && (chosenOp == null || thisOp.waitTime < waitTime)){
						chosenOp = thisOp;
						waitTime = chosenOp.waitTime;
					
						if(waitTime == 0 || (!chosenOp.temporary && chosenOp.leader != null && chosenOp.chosenQ != null)) {
							return chosenOp;
						}
					}
				}
				break;
				
			case PROBABILITY:
				//not implemented
				break;
				
			case PROFILE:
				//not implemented
				break;
		}
		
		return chosenOp;
	}
	
	public static class ProcessOption implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public boolean temporary;
		public OccAgent leader;
		public QPath chosenQ;
		public QBaseQueue parentQ;
		public double waitTime;
		
		ProcessOption(boolean temporary, OccAgent leader, QPath cQ, double t)
		{
			this.temporary = temporary;
			this.leader = leader;
			this.chosenQ = cQ;
			this.parentQ = cQ != null ? cQ.getParentQueue() : null;
			this.waitTime = t;
		}
	}
}
