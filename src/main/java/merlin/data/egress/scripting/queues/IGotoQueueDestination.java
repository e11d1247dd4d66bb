package merlin.data.egress.scripting.queues;

import merlin.data.IMerlinObj;

import thunderheadeng.util.ISurrogate;

/**
 * Interface for goto-destination Queue elements
 * 
 */
public interface IGotoQueueDestination extends IMerlinObj, ISurrogate {}
