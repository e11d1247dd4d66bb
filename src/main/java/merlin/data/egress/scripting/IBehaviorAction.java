package merlin.data.egress.scripting;

import merlin.data.ICompElement;

import thunderheadeng.util.ISurrogate;

/** One step of a Behavior (go somewhere, wait, change profile, ...). */
public interface IBehaviorAction extends ICompElement, ISurrogate {
	/** True for an action that ends the sequence (nothing can follow it). */
	boolean mustBeLast();
	/** True if the occupant is done with the behavior after this action (e.g. it left the model). */
	boolean isTerminal();
	/** True if the action takes no time. */
	boolean isImmediate();
}
