package inferno.vis;

import java.awt.BorderLayout;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import inferno.sim.OccAgent;

/** The window of the simulator's debug view, with a table of the selected agent's fields. */
public class GLWindow extends JFrame {
	private static final long serialVersionUID = 1L;

	private final GLView d_glView = new GLView();
	private final PropertiesTableAllFields d_agentTable;

	public GLWindow(String title) {
		super(title);
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = OccAgent.class; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()))
					fields.add(f);
		d_agentTable = new PropertiesTableAllFields(fields.toArray(new Field[0]));
		getContentPane().add(d_glView, BorderLayout.CENTER);
		getContentPane().add(new JScrollPane(d_agentTable.getTable()), BorderLayout.EAST);
		setSize(1000, 700);
	}

	public GLView getD_glView() {
		return d_glView;
	}

	/** Shows the agent in the tables. */
	public void updateTables(OccAgent agent) {
		d_agentTable.update(agent);
	}
}
