/*
 * Checks the model by building a throwaway simulation in a temporary directory under the model's
 * read lock and collecting its SimErrors. Any critical error cancels; warnings cancel unless the
 * user answers yes; without a main frame the report goes to standard error and only critical
 * errors cancel.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;

import inferno.sim.Param;

/** Checks the model before a simulation is written or run. */
public class RunInferno {

	/**
	 * Builds the simulation from the model and reports the problems found: critical ones stop the operation, warnings
	 * let the user choose to go on. Throws CancelledException when the operation must not go on.
	 */
	public static void quickCheckForErrors(MerlinApp app, MerlinData md) throws CancelledException {
		List<SimError> errors = new ArrayList<>();
		File dir;
		try {
			dir = Files.createTempDirectory("pfcheck").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The outer finally removes the directory even when building the simulation throws, after
		// the read lock is released.
		try {
			md.beginRead();
			try {
				Param p = InfernoUtil.mkInfernoParam(app, md, dir, "check", false);
				InfernoUtil.mkInfernoKB(md, p, errors);
			} finally {
				md.endRead();
			}
		} finally {
			deleteTree(dir);
		}
		if (errors.isEmpty())
			return;
		boolean critical = errors.stream().anyMatch(e -> e.level == SimError.Level.CRITICAL);
		StringBuilder sb = new StringBuilder();
		// Only the first 20 errors are listed; 25 errors give 20 entries plus "... and 5 more."
		for (SimError e : errors.subList(0, Math.min(errors.size(), 20)))
			sb.append(e.level == SimError.Level.CRITICAL ? Intl.intl("Error: ") : Intl.intl("Warning: ")).append(e.cause).append('\n')
					.append("    ").append(e.fix).append('\n');
		if (errors.size() > 20)
			sb.append(String.format(Intl.intl("... and %d more."), errors.size() - 20)).append('\n');
		if (app == null || app.getMainFrame() == null) {
			System.err.print(sb);
			if (critical)
				throw new CancelledException();
			return;
		}
		if (critical) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), sb.toString(), Intl.intl("Model Errors"), JOptionPane.ERROR_MESSAGE);
			throw new CancelledException();
		}
		sb.append('\n').append(Intl.intl("Continue anyway?"));
		if (JOptionPane.showConfirmDialog(app.getActiveFrame(), sb.toString(), Intl.intl("Model Warnings"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			throw new CancelledException();
	}

	private static void deleteTree(File f) {
		// listFiles gives null for a plain file, which ends the recursion; failed deletions are
		// ignored.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
