/*
 * Builds and runs the editor's main window. After loading saved preferences, run creates the
 * window on the Swing thread and opens a model file given as the first argument. The model tree
 * and the 3D model view share a split pane, with the tool bar above and a side panel, handed to
 * the tools, to the east. Selection is copied both ways between the tree and the model, with
 * d_syncing keeping either copy from triggering the other. Closing the window or choosing Exit
 * offers to save, writes the preferences and ends the process.
 */
package merlin;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.tree.TreePath;

import merlin.actions.AddDoorsForRoomEdges;
import merlin.actions.AddOccTargetsFromOccs;
import merlin.actions.AddOccsFromOccTargets;
import merlin.actions.Delete;
import merlin.actions.MerlinActionMap;
import merlin.actions.Open;
import merlin.actions.OrientOnAction;
import merlin.actions.PrioritizeOccTargetOnDist;
import merlin.actions.Save;
import merlin.actions.SelectionObserver;
import merlin.actions.ShowNavMesh;
import merlin.actions.SimpleOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.WriteMesh;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.data.MerlinData;
import merlin.mv.ModelView;
import merlin.treeview.CellRenderer;

import thunderheadeng.util.Events;

/**
 * The editor: its main window with the model tree, the 3D view, the menus and the tool bar. Started with the model file
 * to open, if any.
 */
public class Merlin extends MerlinApp {
	/**
	 * Kept for run, which opens the first argument once the window exists.
	 */
	private final String[] d_args;
	private JTree d_tree;
	private merlin.treeview.Model d_treeModel;
	private final JToolBar d_toolBar = new JToolBar();
	private MerlinToolBar d_tools;
	/** True while the selection is copied between the tree and the model (each change would copy it back). */
	private boolean d_syncing;

	public Merlin(String[] args) {
		super(args);
		d_args = args;
	}

	public static void main(String[] args) throws Exception {
		new Merlin(args).run();
	}

	/** Loads the saved preferences, then builds the window on the Swing thread and opens the model named first. */
	@Override
	public void run() throws Exception {
		try {
			MerlinPrefs.installAlternate(loadAppPreferences());
		} catch (IOException e) {
			// none saved yet: the defaults
		}
		// invokeAndWait makes run return only after the window is built and the file opened. The
		// file is opened after createWindow, once the observers it adds on the model's events are
		// in place.
		SwingUtilities.invokeAndWait(() -> {
			createWindow();
			if (d_args.length > 0)
				Open.open(this, getData(), new File(d_args[0]).getAbsolutePath());
		});
	}

	public JTree getTree() {
		return d_tree;
	}

	public MerlinToolBar getTools() {
		return d_tools;
	}

	private void createWindow() {
		MerlinData md = getData();
		d_treeModel = new merlin.treeview.Model(md);
		// The tree model is told of each model change through this observer, registered before the
		// JTree is built on it.
		md.getEvents().addObserver(d_treeModel::update);
		d_tree = new JTree(d_treeModel);
		d_tree.setCellRenderer(new CellRenderer(md));
		d_tree.setRootVisible(false);
		d_tree.setShowsRootHandles(true);
		d_tree.setEditable(true);
		d_tree.setTransferHandler(null); // its copy and paste keys are the Edit menu's
		// Tree to model: the last component of each selected path is passed to selectAll as the
		// model's new selection.
		d_tree.addTreeSelectionListener(e -> {
			// A tree change made by selectionChanged is not copied back.
			if (d_syncing)
				return;
			List<Object> objs = new ArrayList<>();
			TreePath[] paths = d_tree.getSelectionPaths();
			// getSelectionPaths gives null when nothing is selected; the loop then adds nothing
			// and an empty list is passed on.
			for (int m = 0; paths != null && m < paths.length; m++)
				objs.add(paths[m].getLastPathComponent());
			// The flag is set before selectAll so that the model's selection event does nothing in
			// selectionChanged. The finally clears it even if selectAll throws, otherwise all
			// later syncing would stop.
			d_syncing = true;
			try {
				md.selection.selectAll(objs);
			} finally {
				d_syncing = false;
			}
		});
		// Model to tree: registered only after d_tree exists, since selectionChanged writes to it.
		md.getEvents().addObserver(this::selectionChanged);

		d_modelView = new ModelView(md);
		d_mainFrame = new JFrame(Version.FULL_NAME);
		// The frame does not close itself, so exit can be cancelled at the save prompt.
		d_mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		d_mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		d_toolBar.setFloatable(false);
		d_toolBar.setLayout(new GridLayout(2, 0)); // the tools' names in two rows
		d_mainFrame.getContentPane().add(d_toolBar, BorderLayout.NORTH);
		JPanel side = new JPanel(new BorderLayout());
		// The tools need the model view, so d_modelView is created first. The menus come after,
		// since createMenus hands d_tools to MerlinCommands.
		d_tools = new MerlinToolBar(d_toolBar, d_modelView, md, side);
		d_mainFrame.setJMenuBar(createMenus());
		d_mainFrame.getContentPane().add(side, BorderLayout.EAST);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(d_tree), d_modelView);
		split.setDividerLocation(260);
		d_mainFrame.getContentPane().add(split, BorderLayout.CENTER);
		d_mainFrame.setSize(1100, 750);
		d_mainFrame.setLocationRelativeTo(null);
		d_mainFrame.setVisible(true);
	}

	/** Shows the model's selection in the tree. */
	private void selectionChanged(Events events) {
		// Acts only on a selection change or a reload, and never while the tree's listener is
		// copying its selection into the model.
		if (d_syncing || !MerlinData.isChanged(events, MerlinData.SELECTION_CHANGED) && !MerlinData.isReloaded(events))
			return;
		d_syncing = true;
		try {
			d_tree.setSelectionPaths(d_treeModel.getPaths(getData().selection.get()));
		} finally {
			d_syncing = false;
		}
	}

	private JMenuBar createMenus() {
		JMenuBar bar = new JMenuBar();
		// menu turns a name such as "&File" into its title and its mnemonic.
		JMenu file = menu(bar, Intl.intl("&File"));
		file.add(new UIHook(new SimpleOp((app, md) -> {
			// A cancelled or failed save keeps the current model.
			if (app.promptSaveIfModified())
				newModel(md);
		}), Intl.intl("&New,N,New model")));
		file.add(Open.UI_HOOK);
		file.add(new UIHook(new SimpleOp(Save::save), Intl.intl("&Save,S,Save the model")));
		file.add(new UIHook(new SimpleOp((app, md) -> {
			// Save As forces Save's prompt. When save returns false the flag is cleared here, so a
			// later plain Save is not left forcing the prompt.
			Save.setForceSavePrompt(true);
			if (!Save.save(app, md))
				Save.setForceSavePrompt(false);
		}), Intl.intl("Save &As...,-,Save the model to another file")));
		file.add(WriteMesh.UI_HOOK);
		file.addSeparator();
		file.add(new UIHook(new SimpleOp((app, md) -> exit()), Intl.intl("E&xit,-,Exit the program")));

		JMenu edit = menu(bar, Intl.intl("&Edit"));
		edit.add(shortcut(new UIHook(new SimpleOp((app, md) -> Undo.undo(md)), Intl.intl("&Undo,-,Undo the last change")),
				MerlinActionMap.Shortcut.UNDO));
		edit.add(shortcut(new UIHook(new SimpleOp((app, md) -> Undo.redo(md)), Intl.intl("&Redo,-,Redo the last change undone")),
				MerlinActionMap.Shortcut.REDO));
		edit.addSeparator();
		edit.add(Copy.UI_HOOK);
		edit.add(Paste.UI_HOOK);
		UIHook delete = new UIHook(new SimpleOp((app, md) -> Delete.uiDelete(app, md, md.selection.get(), false)),
				Intl.intl("&Delete,-,Delete the selected objects"));
		// The plain Delete key, with no modifier.
		delete.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		// Delete is enabled only while something is selected. It starts disabled and is updated by
		// the selection observer.
		SelectionObserver.add(e -> delete.setEnabled(!getData().selection.isEmpty()), Object.class);
		delete.setEnabled(false);
		edit.add(delete);

		JMenu model = menu(bar, Intl.intl("&Model"));
		model.add(OrientOnAction.UI_HOOK);
		model.add(PrioritizeOccTargetOnDist.UI_HOOK);
		model.add(AddOccTargetsFromOccs.UI_HOOK);
		model.add(AddOccsFromOccTargets.UI_HOOK);
		model.add(AddDoorsForRoomEdges.UI_HOOK);

		MerlinCommands commands = new MerlinCommands(this, d_tools);
		model.addSeparator();
		commands.addModelMenu(model);
		commands.addBehaviorMenu(menu(bar, Intl.intl("&Behavior")));
		commands.addQueueMenu(menu(bar, Intl.intl("&Queue")));

		JMenu view = menu(bar, Intl.intl("&View"));
		view.add(new JCheckBoxMenuItem(new ShowNavMesh()));
		return bar;
	}

	private static JMenu menu(JMenuBar bar, String name) {
		// "&File" gives the title "File" and the mnemonic 'F', the character after '&'. A
		// translated name without '&' gives indexOf -1, so its first character becomes the
		// mnemonic.
		JMenu menu = new JMenu(name.replace("&", ""));
		menu.setMnemonic(name.charAt(name.indexOf('&') + 1));
		bar.add(menu);
		return menu;
	}

	/** The action on the user's key for the shortcut. */
	private static Action shortcut(Action action, MerlinActionMap.Shortcut shortcut) {
		// The key stroke comes from the user's key map, looked up by the shortcut's key id.
		action.putValue(Action.ACCELERATOR_KEY, new MerlinActionMap.MerlinCustomUIHelper().getKeyStrokeForID(shortcut.key));
		return action;
	}

	/** Replaces the model with an empty one. */
	public static void newModel(MerlinData md) {
		// The replacement is made between beginWrite and endWrite, and the finally ends the write
		// even if loading fails.
		md.beginWrite();
		try {
			Undo.insertEntry_breakChain(md);
			md.loadFrom(new MerlinData(false));
			// The empty model has no file, and a forced prompt left by Save As is cleared.
			md.filename = null;
			Save.setForceSavePrompt(false);
		} finally {
			md.endWrite();
		}
	}

	private void exit() {
		// A cancelled save prompt stops the exit.
		if (!promptSaveIfModified())
			return;
		MerlinPrefs.save();
		try {
			saveAppPreferences(MerlinPrefs.instance());
		} catch (IOException e) {
			// A failed write is only reported and does not stop the exit.
			System.err.println(Intl.intl("The preferences could not be saved: ") + e);
		}
		d_mainFrame.dispose();
		System.exit(0);
	}
}
