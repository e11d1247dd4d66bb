package inferno.vis;

import java.awt.BorderLayout;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * The window of the simulator's debug view (the OpenGL view is blank): the run's global values, an occupant chooser,
 * and for the chosen occupant its fields, its locally-quickest targets and its navigation costs.
 */
public class GLWindow extends JFrame {
	private static final long serialVersionUID = 1L;

	private final GLView d_glView = new GLView();
	private final PropertiesTableAllFields d_agentTable;
	private PropertiesTableGlobal d_globalTable;
	private SelectionTablePanel d_chooser;
	private LocallyQuickestTable d_lqTable;
	private LocallyQuickestDoorsTable d_lqDoorsTable;
	private NavigateMeshTable d_navTable;
	/** The occupant shown, and the chooser's choice when it was last looked at (a new choice replaces the shown one). */
	private OccAgent d_shown;
	private Object d_chosen;

	public GLWindow(String title) {
		super(title);
		List<Field> fields = new ArrayList<>();
		// getDeclaredFields gives only a class's own fields, so the loop climbs the superclasses,
		// stopping before Object; static fields are left out as they are not per occupant.
		for (Class<?> c = OccAgent.class; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()))
					fields.add(f);
		d_agentTable = new PropertiesTableAllFields(fields.toArray(new Field[0]));
		getContentPane().add(d_glView, BorderLayout.CENTER);
		getContentPane().add(new JScrollPane(d_agentTable.getTable()), BorderLayout.EAST);
		setSize(1000, 700);
	}

	/** The window of a run, with the tables of the engine's KB. */
	public GLWindow(String title, Engine engine) {
		this(title);
		KB kb = engine.getKB();
		d_globalTable = new PropertiesTableGlobal();
		d_lqTable = new LocallyQuickestTable(kb);
		d_lqDoorsTable = new LocallyQuickestDoorsTable(kb);
		d_navTable = new NavigateMeshTable(kb, this, d -> d.costs, d -> d.totalCost, "Navigation costs", true);
		// Keyed by name, so two occupants with the same name keep only the last; the chooser lists
		// names in hash order.
		HashMap<String, Object> agents = new HashMap<>();
		for (OccAgent a : kb.getAgents())
			agents.put(a.getName(), a);
		d_chooser = new SelectionTablePanel(d_agentTable, agents.keySet().toArray(new String[0]), agents);
		// Drops the layout made by this(title); the view and agent table are placed again inside
		// the split panes.
		getContentPane().removeAll();
		JPanel left = new JPanel(new BorderLayout());
		left.add(new JScrollPane(d_globalTable.getTable()), BorderLayout.NORTH);
		left.add(d_chooser.getPanel(), BorderLayout.CENTER);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Locally quickest", d_lqTable.getPanel());
		tabs.addTab("Locally quickest doors", new JScrollPane(d_lqDoorsTable.getTable()));
		tabs.addTab("Navigation", d_navTable.getPanel());
		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, d_glView, tabs);
		right.setResizeWeight(0.4);
		getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right), BorderLayout.CENTER);
		setSize(1200, 800);
	}

	public GLView getGLView() {
		return d_glView;
	}

	/** Shows the agent in the tables. */
	public void updateTables(OccAgent agent) {
		d_shown = agent;
		d_agentTable.update(agent);
		// Null only for a window built from a title alone, which has just the agent table.
		if (d_lqTable == null)
			return;
		d_lqTable.update(agent != null ? List.of(agent.getOcc()) : null);
		d_lqDoorsTable.update(agent != null ? List.of(agent) : null);
		d_navTable.update(agent != null ? List.of(agent.getOcc()) : null);
	}

	/** Shows the run's current values (call on the Swing thread). */
	public void update(Engine engine) {
		// Needs the window built with an engine; the title-only window has no global table or
		// chooser.
		d_globalTable.update(List.of(engine));
		// Compared by reference: the shown occupant changes only when the chooser's choice does,
		// so one set through updateTables stays until then.
		if (d_chooser.getSelection() != d_chosen) {
			d_chosen = d_chooser.getSelection();
			d_shown = (OccAgent) d_chosen;
		}
		updateTables(d_shown);
		d_glView.render();
	}
}
