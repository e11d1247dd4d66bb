package merlin;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import merlin.builders.AgentDropper;
import merlin.builders.AgentRectDropper;
import merlin.builders.AttractorBuilder;
import merlin.builders.CorridorBuilder;
import merlin.builders.OccTargetBuilder;
import merlin.builders.PolyBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.builders.ToolNames;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;
import merlin.mv.displays.APropsDisplay;
import merlin.mv.displays.OccTargetBuilderDisplay;
import merlin.mv.gui.NewAttractorPanel;
import merlin.mv.gui.NewCorridorPanel;
import merlin.mv.gui.RotatePanel;
import merlin.mv.gui.TranslatePanel;
import merlin.mv.tools.ATransformTool;
import merlin.mv.tools.MerlinTool;
import merlin.mv.tools.NewAgentRectTool;
import merlin.mv.tools.NewAgentTool;
import merlin.mv.tools.NewAttractorTool;
import merlin.mv.tools.NewBlockageTool;
import merlin.mv.tools.NewPolyTool;
import merlin.mv.tools.NewSingleOccTargetTool;
import merlin.mv.tools.RotateTool;
import merlin.mv.tools.TranslateTool;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * The editor's tool bar. A button binds a tool of the 3D view, the panel shown beside the view and the preview to one
 * builder (props) of the current model: the tool, the panel and the preview meet only through it.
 */
public class MerlinToolBar {
	/** What a button binds; the props are made for the current model when first used. */
	private static class Binding<P extends MerlinProps> {
		final String name;
		final CursorTool tool;
		final APropEditPanel<P> panel;
		final APropsDisplay<P> preview;
		final Function<MerlinData, P> newProps;
		/** For a menu command: readies the props (where the new object goes) before the tool starts. */
		Consumer<P> prepare;
		P props;
		JToggleButton button;

		Binding(String name, CursorTool tool, APropEditPanel<P> panel, APropsDisplay<P> preview, Function<MerlinData, P> newProps) {
			this.name = name;
			this.tool = tool;
			this.panel = panel;
			this.preview = preview;
			this.newProps = newProps;
		}
	}

	private final ModelView d_mv;
	private final MerlinData d_md;
	private final JPanel d_side;
	private final List<Binding<?>> d_bindings = new ArrayList<>();
	private final ButtonGroup d_group = new ButtonGroup();
	private Binding<?> d_active;

	/** Adds the buttons to bar; the panels are shown in side. */
	public MerlinToolBar(JToolBar bar, ModelView mv, MerlinData md, JPanel side) {
		d_mv = mv;
		d_md = md;
		d_side = side;
		add(bar, new Binding<>(ToolNames.SELECT, null, null, null, null));
		add(bar, new Binding<>(ToolNames.NEW_POLY_ROOM, new NewPolyTool(mv), null, null,
				m -> new PolyBuilder(m, new WorkingPlane(m.floors.getActive().getWorkingZ().get(Geometry.LENGTH_UNIT)), new RoomGeomBuilder())));
		add(bar, new Binding<>(ToolNames.ADD_BLOCKAGE, new NewBlockageTool(mv, md), null, null, null));
		add(bar, new Binding<CorridorBuilder>(Intl.intl("Add a Corridor"), null,
				new NewCorridorPanel<>(CorridorBuilder.Mode.TWO_POINT, Collections.emptyList(), Collections.emptyList()), null,
				m -> new CorridorBuilder(m, CorridorBuilder.Mode.TWO_POINT)));
		add(bar, new Binding<>(ToolNames.ADD_ATTRACTOR, new NewAttractorTool(mv), new NewAttractorPanel(md), null, AttractorBuilder::new));
		add(bar, new Binding<>(ToolNames.ADD_SINGLE_OCC_LOC, new NewSingleOccTargetTool(mv), null, new OccTargetBuilderDisplay(mv), OccTargetBuilder::new));
		add(bar, new Binding<>(ToolNames.DRAW_OCCUPANT, new NewAgentTool(mv), null, null, AgentDropper::new));
		add(bar, new Binding<>(ToolNames.DRAW_OCCUPANT_GROUP, new NewAgentRectTool(mv, md), null, null, AgentRectDropper::new));
		add(bar, new Binding<>(ToolNames.MOVE, new TranslateTool(mv), new TranslatePanel(md), null, TranslateManip::new));
		add(bar, new Binding<>(ToolNames.ROTATE, new RotateTool(mv), new RotatePanel(md), null, RotateManip::new));
		d_bindings.get(0).button.setSelected(true);
		// builders belong to a model: after New or Open the current tool gets new ones
		md.getEvents().addObserver(e -> {
			if (MerlinData.isReloaded(e)) {
				for (Binding<?> b : d_bindings)
					b.props = null;
				Binding<?> b = d_active == null || d_active.prepare == null ? d_active : d_bindings.get(0);
				activate(b);
				d_bindings.get(0).button.setSelected(d_active == d_bindings.get(0));
			}
		});
	}

	private void add(JToolBar bar, Binding<?> b) {
		b.button = new JToggleButton(b.name);
		b.button.setToolTipText(b.name);
		b.button.addActionListener(e -> activate(b));
		d_group.add(b.button);
		bar.add(b.button);
		d_bindings.add(b);
	}

	/**
	 * A menu command bound as a button binds its tool, panel, preview and props; prepare readies the props first (e.g.
	 * the behavior an action goes into).
	 */
	public <P extends MerlinProps> Action command(String name, CursorTool tool, APropEditPanel<P> panel, APropsDisplay<P> preview,
			Function<MerlinData, P> newProps, Consumer<P> prepare) {
		Binding<P> b = new Binding<>(name, tool, panel, preview, newProps);
		b.prepare = prepare;
		d_bindings.add(b);
		return new AbstractAction(name) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				d_group.clearSelection();
				activate(b);
			}
		};
	}

	/** The button of the tool (by its name). */
	public JToggleButton getButton(String name) {
		for (Binding<?> b : d_bindings)
			if (b.name.equals(name))
				return b.button;
		return null;
	}

	/** Makes b's tool current: the props first (a tool's activate reads them), then the tool, then the panel. */
	private <P extends MerlinProps> void activate(Binding<P> b) {
		if (d_active != null) {
			if (d_active.preview != null)
				d_active.preview.setProps(null);
			if (d_active.tool instanceof ATransformTool)
				showDisplay(((ATransformTool<?>) d_active.tool).getDisplay(), false);
		}
		d_mv.setTool(null);
		d_side.removeAll();
		d_active = b;
		if (b == null)
			return;
		if (b.props == null && b.newProps != null)
			b.props = b.newProps.apply(d_md);
		if (b.prepare != null)
			b.prepare.accept(b.props);
		if (b.tool instanceof MerlinTool)
			((MerlinTool<P>) b.tool).setProps(b.props);
		if (b.panel != null)
			b.panel.setProps(b.props);
		if (b.preview != null)
			b.preview.setProps(b.props);
		d_mv.setTool(b.tool);
		if (b.tool instanceof ATransformTool)
			showDisplay(((ATransformTool<?>) b.tool).getDisplay(), true);
		if (b.panel != null) {
			d_side.add(b.panel, BorderLayout.NORTH);
			b.panel.activate();
		}
		d_side.revalidate();
		d_side.repaint();
	}

	private void showDisplay(IDisplayable d, boolean show) {
		if (d == null)
			return;
		if (show)
			d_mv.getToolScenes()[0].addObjects(new IDisplayable[] { d });
		else
			d_mv.getToolScenes()[0].removeObjects(new IDisplayable[] { d });
	}
}
