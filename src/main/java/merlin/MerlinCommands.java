/*
 * Fills the editor's Behavior and Queue menus and adds the new-object and dialog entries to its
 * Model menu. Each behavior or queue command goes to MerlinToolBar.command with a tool, a
 * properties panel, an optional preview and a builder factory. It also passes a callback that
 * points the builder at the behavior or queue holding the single selected object. These commands
 * are enabled only while selectedIn finds such a group. The New entries go through newObject,
 * which shows NewDlg and adds the object undoably. editProfiles lists the profiles next to a
 * ProfilesPanel and commits edits whenever the shown profile changes.
 */
package merlin;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import merlin.actions.AddObject;
import merlin.actions.SelectionObserver;
import merlin.actions.SimpleOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.ABehaviorActionBuilder;
import merlin.builders.AQueueElementBuilder;
import merlin.builders.AbandonOccTargetActionBuilder;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.builders.ChangeBehaviorActionBuilder;
import merlin.builders.ChangeProfileActionBuilder;
import merlin.builders.GotoActionBuilder;
import merlin.builders.SimpleActionBuilder;
import merlin.builders.queues.QueuePathBuilder;
import merlin.builders.queues.QueuePathNodeBuilder;
import merlin.builders.queues.QueueServiceBuilder;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.material.Material;
import merlin.gui.APropEditPanel;
import merlin.gui.MaterialDlg;
import merlin.gui.NewDlg;
import merlin.gui.ProfilesPanel;
import merlin.mv.ModelView;
import merlin.mv.displays.APropsDisplay;
import merlin.mv.displays.QueuePathBuilderDisplay;
import merlin.mv.gui.behaviors.NewAbandonOccTargetsPnl;
import merlin.mv.gui.behaviors.NewAssistOccupantsPnl;
import merlin.mv.gui.behaviors.NewChangeBehaviorPnl;
import merlin.mv.gui.behaviors.NewChangeProfilePnl;
import merlin.mv.gui.behaviors.NewEmptyPnl;
import merlin.mv.gui.behaviors.NewGotoElevatorsPnl;
import merlin.mv.gui.propConnections.MaterialProp;
import merlin.mv.gui.queues.NewQueuePathNodePnl;
import merlin.mv.gui.queues.NewQueuePathPnl;
import merlin.mv.gui.queues.NewQueueServicePnl;
import merlin.mv.tools.MerlinTool;
import merlin.mv.tools.behaviors.BehaviorActionTool;
import merlin.mv.tools.behaviors.GotoElevatorsTool;
import merlin.mv.tools.behaviors.GotoExitsTool;
import merlin.mv.tools.behaviors.GotoOccTargetsTool;
import merlin.mv.tools.behaviors.GotoQueuesTool;
import merlin.mv.tools.behaviors.GotoRoomsTool;
import merlin.mv.tools.behaviors.GotoWaypointTool;
import merlin.mv.tools.queues.QueuePathNodeTool;
import merlin.mv.tools.queues.QueuePathTool;
import merlin.mv.tools.queues.QueueServiceTool;

/**
 * The editor's Behavior and Queue menus, which add actions to the selected behavior and elements to the selected queue
 * through the tool bar's binding of tools, panels and builders, and the dialogs of the Model menu: new behaviors, queues
 * and teams, profiles and materials.
 */
public class MerlinCommands {
	private final Merlin d_app;
	private final MerlinToolBar d_tools;

	public MerlinCommands(Merlin app, MerlinToolBar tools) {
		d_app = app;
		d_tools = tools;
	}

	public void addBehaviorMenu(JMenu menu) {
		ModelView mv = d_app.getModelView();
		MerlinData md = d_app.getData();
		// Each goto command has its own tool and an empty panel. The rooms and occupant-targets
		// tools get filters that accept every room or target.
		gotoCommand(menu, Intl.intl("Goto Exits"), new GotoExitsTool(mv), GotoActionBuilder.Type.EXITS);
		gotoCommand(menu, Intl.intl("Goto Rooms"), new GotoRoomsTool(mv, r -> true), GotoActionBuilder.Type.ROOMS);
		gotoCommand(menu, Intl.intl("Goto Queues"), new GotoQueuesTool(mv), GotoActionBuilder.Type.QUEUES);
		gotoCommand(menu, Intl.intl("Goto Occupant Targets"), new GotoOccTargetsTool(mv, t -> true), GotoActionBuilder.Type.OCC_TARGETS);
		gotoCommand(menu, Intl.intl("Goto Waypoint"), new GotoWaypointTool(mv), GotoActionBuilder.Type.WAYPOINT);
		// Goto Elevators is the one goto command with a panel of its own, so it calls
		// behaviorCommand directly instead of gotoCommand.
		behaviorCommand(menu, Intl.intl("Goto Elevators"), new GotoElevatorsTool(mv), new NewGotoElevatorsPnl(),
				m -> new GotoActionBuilder(m, GotoActionBuilder.Type.ELEVATORS));
		menu.addSeparator();
		// The commands from here on pass no tool, so behaviorCommand gives each a
		// BehaviorActionTool.
		behaviorCommand(menu, Intl.intl("Abandon Occupant Targets"), null, new NewAbandonOccTargetsPnl(), AbandonOccTargetActionBuilder::new);
		behaviorCommand(menu, Intl.intl("Assist Occupants"), null, new NewAssistOccupantsPnl(),
				m -> new AssistedEvacActionBuilder(m, AssistedEvacActionBuilder.Type.ASSIST_OCCUPANTS));
		behaviorCommand(menu, Intl.intl("Wait for Assistance"), null, new NewAssistOccupantsPnl(),
				m -> new AssistedEvacActionBuilder(m, AssistedEvacActionBuilder.Type.WAIT_FOR_ASSISTANCE));
		behaviorCommand(menu, Intl.intl("Detach Assistants"), null, new NewEmptyPnl<>(),
				m -> new AssistedEvacActionBuilder(m, AssistedEvacActionBuilder.Type.DETACH_ASSISTANTS));
		NewChangeBehaviorPnl changeBehavior = new NewChangeBehaviorPnl(md);
		// The builder gets the panel's getDistribution as a method reference, so it reads the
		// panel's current value when asked rather than a value fixed now.
		behaviorCommand(menu, Intl.intl("Change Behavior"), null, changeBehavior, m -> new ChangeBehaviorActionBuilder(m, changeBehavior::getDistribution));
		NewChangeProfilePnl changeProfile = new NewChangeProfilePnl(md);
		behaviorCommand(menu, Intl.intl("Change Profile"), null, changeProfile, m -> new ChangeProfileActionBuilder(m, changeProfile::getDistribution));
		menu.addSeparator();
		behaviorCommand(menu, Intl.intl("Resume Prior"), null, new NewEmptyPnl<>(), m -> new SimpleActionBuilder(m, SimpleActionBuilder.Type.RESUME_PRIOR));
		behaviorCommand(menu, Intl.intl("Remove Occupant"), null, new NewEmptyPnl<>(), m -> new SimpleActionBuilder(m, SimpleActionBuilder.Type.REMOVE_OCC));
		behaviorCommand(menu, Intl.intl("Wait Until End"), null, new NewEmptyPnl<>(), m -> new SimpleActionBuilder(m, SimpleActionBuilder.Type.WAIT_UNTIL_END));
	}

	public void addQueueMenu(JMenu menu) {
		ModelView mv = d_app.getModelView();
		// Only the queue path has a preview display; the service point and the path node pass
		// null.
		queueCommand(menu, Intl.intl("Add Queue Path"), new QueuePathTool(mv), new NewQueuePathPnl(), new QueuePathBuilderDisplay(mv), QueuePathBuilder::new);
		queueCommand(menu, Intl.intl("Add Service Point"), new QueueServiceTool(mv), new NewQueueServicePnl(), null, QueueServiceBuilder::new);
		queueCommand(menu, Intl.intl("Add Path Node"), new QueuePathNodeTool(mv), new NewQueuePathNodePnl(), null, QueuePathNodeBuilder::new);
	}

	public void addModelMenu(JMenu menu) {
		// The root function picks the composite the new object joins: behaviors, queues or
		// assisted evacuation teams.
		newObjectCommand(menu, Intl.intl("New Behavior..."), Behavior.class, m -> m.behaviors, Behavior::new);
		newObjectCommand(menu, Intl.intl("New Queue..."), QueueObject.class, m -> m.queues, QueueObject::new);
		newObjectCommand(menu, Intl.intl("New Assisted Evacuation Team..."), AssistedEvacTeam.class, m -> m.assistedEvacTeams, AssistedEvacTeam::new);
		menu.addSeparator();
		menu.add(new UIHook(new SimpleOp((app, md) -> editProfiles(md)), Intl.intl("&Profiles...,-,Edit the occupant profiles")));
		menu.add(new UIHook(new SimpleOp((app, md) -> new MaterialDlg(app.getMainFrame(), md.materials, null, false).setVisible(true)),
				Intl.intl("Ma&terials...,-,Edit the materials")));
		UIHook material = new UIHook(new SimpleOp((app, md) -> {
			// Every selected composite element; the filter accepts each one.
			List<ICompElement> objs = md.selection.get(ICompElement.class, o -> true);
			MaterialProp prop = new MaterialProp();
			// The selection's current material opens the dialog preselected. Any other value opens
			// it with none chosen.
			Object current = prop.get(md, objs);
			MaterialDlg dlg = new MaterialDlg(app.getMainFrame(), md.materials, current instanceof Material ? (Material) current : null, true);
			dlg.setVisible(true);
			prop.set(md, objs, dlg.getChoice());
		}), Intl.intl("M&aterial...,-,Set the material of the selected objects"));
		// Enabled only while the selection holds a composite element, starting disabled.
		SelectionObserver.add(e -> material.setEnabled(!d_app.getData().selection.isEmpty(ICompElement.class)), Object.class);
		material.setEnabled(false);
		menu.add(material);
	}

	private void gotoCommand(JMenu menu, String name, MerlinTool<GotoActionBuilder> tool, GotoActionBuilder.Type type) {
		behaviorCommand(menu, name, tool, new NewEmptyPnl<>(), m -> new GotoActionBuilder(m, type));
	}

	/** A command adding an action to the selected behavior (after the selected action); without a tool of its own, a dummy one. */
	private <P extends ABehaviorActionBuilder> void behaviorCommand(JMenu menu, String name, MerlinTool<P> tool, APropEditPanel<P> panel,
			Function<MerlinData, P> props) {
		// The callback receives the builder and sets the target behavior and the action to insert
		// after. That action is null when the behavior itself is selected, and both are null when
		// no behavior holds the selection.
		Action a = d_tools.command(name, tool != null ? tool : new BehaviorActionTool<P>(d_app.getModelView(), true), panel, null, props, p -> {
			Object[] at = selectedIn(Behavior.class);
			p.setBehavior(at != null ? (Behavior) at[0] : null, at != null ? (IBehaviorAction) at[1] : null);
		});
		// Enabled only while the single selected object is a behavior or lies inside one.
		enableWhenSelectedIn(a, Behavior.class);
		menu.add(a);
	}

	/** A command adding an element to the selected queue (after the selected element). */
	private <P extends AQueueElementBuilder> void queueCommand(JMenu menu, String name, MerlinTool<P> tool, APropEditPanel<P> panel,
			APropsDisplay<P> preview, Function<MerlinData, P> props) {
		Action a = d_tools.command(name, tool, panel, preview, props, p -> {
			Object[] at = selectedIn(QueueObject.class);
			// The queue element is null when the queue itself is selected, so the new element goes
			// into the queue without a predecessor.
			p.setQueue(at != null ? (QueueObject) at[0] : null, at != null ? (IQueueElement) at[1] : null);
		});
		enableWhenSelectedIn(a, QueueObject.class);
		menu.add(a);
	}

	private void enableWhenSelectedIn(Action a, Class<?> type) {
		SelectionObserver.add(e -> a.setEnabled(selectedIn(type) != null), Object.class);
		// Starts disabled until the first selection change updates it.
		a.setEnabled(false);
	}

	/** The group of the type the single selected object is (or is in), and the group's member it is in (null: the group). */
	private Object[] selectedIn(Class<?> type) {
		MerlinData md = d_app.getData();
		Set<Object> sel = md.selection.get();
		Object member = null;
		// Walks up from the single selected object through hierarchy.getParent, keeping the
		// previous object as member, and stops at null or at the model md. For example, selecting
		// action A inside behavior B gives {B, A}, selecting B gives {B, null}, and an empty or
		// multiple selection gives null.
		for (Object o = sel.size() == 1 ? sel.iterator().next() : null; o != null && o != md; member = o, o = md.hierarchy.getParent(o))
			if (type.isInstance(o))
				return new Object[] { o, member };
		return null;
	}

	/** Asks for the name (and the object it is based on) of a new object and adds it to its root, undoably. */
	private <T extends ICompElement> void newObjectCommand(JMenu menu, String name, Class<T> type, Function<MerlinData, Composite<? super T>> root,
			Function<String, T> create) {
		menu.add(new UIHook(new SimpleOp((app, md) -> newObject(md, name, type, root, create)), name + ",-," + name));
	}

	@SuppressWarnings("unchecked")
	private <T extends ICompElement> T newObject(MerlinData md, String title, Class<T> type, Function<MerlinData, Composite<? super T>> root,
			Function<String, T> create) {
		// The prototype, made with an empty name, only seeds the name suggested by its entry
		// point's name generator.
		T proto = create.apply("");
		NewDlg<T> dlg = new NewDlg<>(d_app.getActiveFrame(), md, title, EntryPointFactory.get(proto).getNameGenerator(md, proto).getCurrentName(), type);
		// Any dialog result other than 1 abandons the object and returns null, so callers test for
		// null.
		if (dlg.doModal() != 1)
			return null;
		// A chosen base object is cloned, so the new object starts as a copy of it. Either way it
		// takes the name entered in the dialog.
		T obj = dlg.getBaseObject() != null ? (T) dlg.getBaseObject().clone() : create.apply(dlg.getName());
		obj.setName(dlg.getName());
		// Write access is taken before the undo group opens and released after it closes. The
		// finally closes both even if adding throws, so one undo step holds the addition.
		md.beginWrite();
		Undo.begin(title);
		try {
			// The object is added as a one-element collection to the composite chosen by root.
			AddObject.add(md, root.apply(md), Collections.singleton(obj));
		} finally {
			Undo.end(md);
			md.endWrite();
		}
		return obj;
	}

	/** The profiles beside their editor: choosing one commits the edits of the one left; New... adds one. */
	private void editProfiles(MerlinData md) {
		JDialog dlg = new JDialog(d_app.getMainFrame(), Intl.intl("Edit Profiles"), true);
		ProfilesPanel editor = new ProfilesPanel(dlg);
		DefaultListModel<OccProfile> profiles = new DefaultListModel<>();
		JList<OccProfile> list = new JList<>(profiles);
		DefaultListCellRenderer names = new DefaultListCellRenderer();
		list.setCellRenderer((l, p, i, sel, focus) -> names.getListCellRendererComponent(l, p.getName(), i, sel, focus));
		// A one-element array, so the lambdas below can change which profile is being edited.
		OccProfile[] current = { null };
		Runnable commit = () -> {
			// Commits only when the editor reports changes for the shown profile, so switching
			// profiles without edits records nothing.
			if (current[0] != null && !editor.getChanges(current[0]).isEmpty())
				editor.commit(current[0]);
		};
		list.addListSelectionListener(e -> {
			// Intermediate events and a reselection of the shown profile are ignored. Otherwise
			// the old profile's edits are committed before init loads the new one.
			if (e.getValueIsAdjusting() || list.getSelectedValue() == current[0])
				return;
			commit.run();
			current[0] = list.getSelectedValue();
			editor.init(current[0]);
		});
		JButton newBtn = new JButton(Intl.intl("New..."));
		newBtn.addActionListener(e -> {
			// Pending edits are committed before the new-profile dialog opens.
			commit.run();
			OccProfile p = newObject(md, Intl.intl("New Profile"), OccProfile.class, m -> m.profiles, n -> {
				OccProfile prof = new OccProfile();
				prof.setName(n);
				return prof;
			});
			// newObject gives null when its dialog is not confirmed, and then the list is left as
			// it was.
			if (p != null) {
				profiles.addElement(p);
				// Selecting the new profile fires the list listener above, which loads it into the
				// editor.
				list.setSelectedValue(p, true);
			}
		});
		JButton ok = new JButton(Intl.intl("OK"));
		ok.addActionListener(e -> {
			// Only OK commits the last edits before the dialog is disposed.
			commit.run();
			dlg.dispose();
		});
		JPanel left = new JPanel(new BorderLayout());
		left.add(new JScrollPane(list), BorderLayout.CENTER);
		left.add(newBtn, BorderLayout.SOUTH);
		dlg.getContentPane().add(left, BorderLayout.WEST);
		dlg.getContentPane().add(new JScrollPane(editor), BorderLayout.CENTER);
		dlg.getContentPane().add(ok, BorderLayout.SOUTH);
		// The list is filled before index 0 is selected, which loads the first profile into the
		// editor. With no profiles, setSelectedIndex(0) selects nothing and the editor stays
		// uninitialized.
		md.profiles.flatten(OccProfile.class).forEach(profiles::addElement);
		list.setSelectedIndex(0);
		dlg.pack();
		// The packed width is capped at the screen's width; the height is kept.
		dlg.setSize(Math.min(dlg.getWidth(), dlg.getGraphicsConfiguration().getBounds().width), dlg.getHeight());
		dlg.setLocationRelativeTo(d_app.getMainFrame());
		// The dialog is modal, so this call blocks until OK disposes it or the window is closed.
		dlg.setVisible(true);
	}
}
