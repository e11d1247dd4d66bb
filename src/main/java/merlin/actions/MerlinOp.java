package merlin.actions;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/** An editor operation on the model. */
public interface MerlinOp {
	void run(MerlinApp app, MerlinData md);
}
