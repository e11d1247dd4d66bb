/*
 * Wraps a function as an operation: run hands the app and model straight to it.
 */
package merlin.actions;

import java.util.function.BiConsumer;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/** An operation given as a function. */
public class SimpleOp extends AMerlinOp {
	private final BiConsumer<MerlinApp, MerlinData> d_run;

	public SimpleOp(BiConsumer<MerlinApp, MerlinData> run) {
		d_run = run;
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		d_run.accept(app, md);
	}
}
