/*
 * Opens a model file chosen by the user and replaces the current model's contents with it,
 * reporting progress, warnings and errors through dialogs. run asks to save unsaved changes and
 * shows a file chooser, then passes the absolute path to open. open loads into a separate
 * MerlinData through openModel and copies the result into the live model under a write lock.
 * openModel drives MerlinIO with a skippable progress monitor and callbacks that ask how to
 * upgrade older files, then makes a backup copy; on an I/O failure it offers to retry from that
 * backup by calling itself.
 */
package merlin.actions;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.TaskProgress;

public class Open extends AMerlinOp
{
	public static final Icon ICON =
		UIHook.loadIcon("thunderheadeng/gui/graphics/Open16.gif");
	public static final UIHook UI_HOOK = new UIHook(
		new Open(),
		Intl.intl("&Open...,O,Open File,Open a model file"),
		ICON);

	public Open()
	{}

	public void run(MerlinApp app, MerlinData md)
	{
		// The wait cursor is ended in finally, so the early returns (save declined, chooser
		// dismissed) still restore it.
		try
		{
			app.beginWaitCursor();
			if (!app.promptSaveIfModified())
				return;
			
			File f = guiUtil.getOpenFile(app, md, MerlinPrefs.OPEN_DIR_PREF,
				"pth", Intl.intl("Pathfinder Model"));
			
			// A null file means the chooser was dismissed.
			if (f == null)
				return;
	
			open(app, md, f.getAbsolutePath());
		}
		finally
		{
			app.endWaitCursor();
		}
	}
	
	// --- STATICHELPERS

	public static boolean open(MerlinApp app, MerlinData md, String fn)
	{
		// Returns true only when a model was loaded and copied into md, and false whenever
		// openModel yields null. The working directory is set from fn before loading, so it
		// changes even if the load then fails.
		app.setWorkingDir(fn);
		app.beginWaitCursor();
		try
		{
			MerlinIO io = new MerlinIO();
			// Loading into a separate MerlinData leaves md untouched when the load is cancelled or
			// fails.
			MerlinData mdLoad = openModel(app.getActiveFrame(), io, md.backup, fn);
			if (mdLoad == null)
				return false;
			
			/* don't put back onto recent files list if this was a restore from model backup */
			final boolean isBackup = md.backup.isReservedPath(mdLoad.filename);
			Save.setForceSavePrompt(isBackup);
			// Marking the restored data as modified makes it count as unsaved, so it is not
			// silently treated as the saved file.
			mdLoad.modified |= isBackup;
			
			// endWrite sits in finally, so the write lock is released even if loadFrom throws.
			md.beginWrite();
			try
			{
				// The undo break is inserted before the contents are replaced, so the load becomes
				// a boundary in the undo history.
				Undo.insertEntry_breakChain(md);
				md.loadFrom(mdLoad);
				md.filename = mdLoad.filename;

				// A normal open adds a recent-files entry; a restored backup instead fires
				// MODEL_BACKUP_RESTORED, keeping the backup path off the recent list.
				if (!isBackup)
					md.getEvents().added(new RecentFilesEntry(md.filename));
				else md.getEvents().changed(md, MerlinData.MODEL_BACKUP_RESTORED);

				System.gc();			
			}
			finally
			{
				md.endWrite();
			}

			// The count runs after endWrite because it takes its own read lock.
			printImportedGeomFaceCount(md);
			return true;
		}
		finally
		{
			app.endWaitCursor();
		}
	}
	
	/**
	 * Sums the face primitives of each displayable geometry the locator finds within its own
	 * bounds and prints the total to standard output. n is a one-element array so the anonymous
	 * IResult can add to it.
	 */
	private static void printImportedGeomFaceCount(MerlinData md)
	{
		final int[] n = { 0 };
		md.beginRead();
		AABox bounds = md.geomLocation.getLocator().getBounds();
		Box3d finder = new Box3d(bounds);
		// The query box equals the locator's full bounds, so the search covers the whole indexed
		// extent, and mark runs once per match.
		md.geomLocation.getLocator().find((ITest) finder, new IResult<IDisplayableGeomSrc>()
		{
			public void mark(IDisplayableGeomSrc obj, Containment ctmt)
			{
				// count face primitives
				n[0] += obj.getDisplayGeom(null).node.getNumPrims(1);
			}
		}, 0);
		md.endRead();
		System.out.printf("Imported geometry contains %s FACE primitives.%n", n[0]);
	}
	
	/**
	 * Returns the loaded data with filename set to the path actually read, which is the backup's
	 * path after a backup retry. Returns null on cancel, on a bad version, or when the backup is
	 * declined or missing.
	 */
	private static MerlinData openModel(Component parent, MerlinIO io, ModelBackup backup, String filename)
	{
		try
		{
			Consumer<TaskProgress> showSkippableProgress = (progress) ->
			{
				guiProgressMonitor monitor = new guiProgressMonitor(
					MerlinApp.getApp().getMainFrame(),
					Intl.intl("Opening model..."), true, progress);
				monitor.setCancelText(Intl.intl("Skip"));
				// Delaying the popup lets a short load finish without the monitor ever appearing;
				// its cancel button reads Skip.
				monitor.setPopupDelay(2000);
				monitor.begin();
			};
			
			// MerlinOIS calls these callbacks while reading older files. Each maps Yes to true and
			// No to false, and treats Cancel or a closed dialog as CancellationException.
			MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
			decisions.pre104UseNewDefaults = () ->
			{
				String msg = Intl.intl("Some occupant profile defaults have changed. Would you like to\nuse the new defaults where old defaults were used previously?\nNOTE: The new defaults can be loaded later in the Advanced tab\nof the profiles dialog.");
				int option = JOptionPane.showConfirmDialog(
					parent, msg, Intl.intl("Use New Defaults?"), JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (option == JOptionPane.YES_OPTION)
					return true;
				else if (option == JOptionPane.NO_OPTION)
					return false;
				else throw new CancellationException();
			};
			decisions.pre139ConvertToSocialDistance = () ->
			{
				String msg = Intl.intl(
					"This model has forced separation enabled in the simulation parameters which\n" +
					"has been deprecated in favor of a per-profile social distance property.\n" +
					"\n" +
					"Would you like to convert this model to use the new social distancing method?"
					);
				int option = JOptionPane.showConfirmDialog(
					MerlinApp.getApp().getMainFrame(),
					msg, Intl.intl("Use New Social Distancing Method?"),
					JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (option == JOptionPane.YES_OPTION)
					return true;
				else if (option == JOptionPane.NO_OPTION)
					return false;
				throw new CancellationException();
			};

			// The backup is only attempted after the read succeeds. If creating it fails, the user
			// sees a warning but the open still goes ahead.
			MerlinIO.OpenResult result = io.openModel(parent, filename, showSkippableProgress, decisions);

			/* create a backup model file */
			if (!backup.createBackupFile(filename))
			{
				JOptionPane.showMessageDialog(parent,
					Intl.intl("Failed to create backup on open."),
					Intl.intl("Error Creating Backup"),
					JOptionPane.WARNING_MESSAGE);
			}
			
			/* Display any warnings the file open produced. */
			if (result.warnings != null && !result.warnings.isEmpty())
			{
				WarningDlg<?> dlg = WarningDlg.create(
					parent,
					Intl.intl("File Open Warnings"),
					"",
					result.warnings);
				dlg.doModal();
			}

			/* Set the filename on the model BEFORE it gets returned. */
			result.data.filename = filename;
			return result.data;
		}
		catch (thunderheadeng.util.CancelledException e)
		{ /* cancelled */ }
		catch (MerlinIO.BadVersionException e)
		{ 
			String msg = String.format(Intl.intl("Could not open file: %s"), filename);
			guiUtil.showError(parent, Intl.intl("File Error"), msg, e);
			return null;
		}
		catch (IOException e)
		{
			String msg = String.format(Intl.intl("Could not open file: %s"), filename);
			// A null backup file means there is nothing to offer, so only the plain error is
			// shown.
			File bakFile = backup.getBackupFile(filename);
			if (bakFile == null)
			{
				guiUtil.showError(parent, Intl.intl("File Error"), msg, e);
				return null;
			}
			
			// The message becomes the formatted error, then a new line, then the question naming
			// the backup's absolute path.
			msg = guiUtil.formatError(msg, e);
			msg += "\n";
			msg += String.format(Intl.intl("Would you like to open the backup file, %s?"), bakFile.getAbsolutePath());
			
			int option = JOptionPane.showConfirmDialog(
					parent, msg, Intl.intl("Open Backup File?"),
					JOptionPane.YES_NO_OPTION);
			
			// Yes reruns the whole load on the backup path, including its prompts, backup creation
			// and warnings.
			if (option == JOptionPane.YES_OPTION)
				return openModel(parent, io, backup, bakFile.getAbsolutePath());
			else return null;
		}
		finally
		{
			// The finally block runs on every exit from this call, including each return and the
			// cancelled case.
			System.gc();
		}
		// Reached only after a CancelledException.
		return null;
	}
}
