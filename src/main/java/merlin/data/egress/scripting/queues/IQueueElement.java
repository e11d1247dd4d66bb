package merlin.data.egress.scripting.queues;

import merlin.data.egress.IEgressObj;

import thunderheadeng.util.ISurrogate;

/**
 * An element of a {@link QueueObject}: either {@link QueuePath} or {@link QueueService}
 * 
 */
public interface IQueueElement extends Cloneable, IEgressObj, ISurrogate {
}
