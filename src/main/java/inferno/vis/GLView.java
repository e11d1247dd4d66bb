package inferno.vis;

import java.util.Set;

import javax.swing.JPanel;

import inferno.data2.ANode;
import inferno.data2.IElevator;
import inferno.sim.ElevatorModel;
import thunderheadeng.util.LinkedIdentityHashSet;

/** The simulator's debug view of a run: what is drawn is chosen by its display filters. */
public class GLView extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Filter type: filtering all of it turns the animation of moving rooms (elevator cars) off. */
	public static class ANIMATION_FILTER {
	}

	private final DisplayFilter d_filters = new DisplayFilter();

	public DisplayFilter getFilters() {
		return d_filters;
	}

	/** The rooms that move with elevator cars. */
	public Set<ANode> getElevatorNodes(ElevatorModel em) {
		Set<ANode> out = new LinkedIdentityHashSet<>();
		for (IElevator e : em.getElevators())
			for (ANode n : new ANode[] { e.getInitNode(), e.getTargetNode(), e.getUpperTargetNode() })
				if (n != null)
					out.add(n);
		return out;
	}

	/** Redraws the view. */
	public void render() {
		repaint();
	}
}
