package inferno.data2;

import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.path.EdgeFilters;

import java.io.Serializable;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/** Something that draws occupants (a display, a shop): occupants aware of it may take on its behaviour. */
public class AttractorSim implements Serializable {

	static final long serialVersionUID = 1L;

	/** who knows about the attractor (same order as the editor's) */
	public enum Awareness {
		LINE_OF_SIGHT,
		ROOM_ONLY,
		ROOMS,
		GLOBAL
	}

	public final int id;
	public final String name;
	/** behaviour an attracted occupant follows */
	public BehaviorSim behavior;
	public final Awareness awareness;
	/** where it is (null for ROOMS and GLOBAL) */
	public final TriPoint location;
	public final double influenceRadius;
	private final double d_influence;
	/** the rooms of a ROOMS attractor */
	public final Set<ANode> rooms;

	public AttractorSim(int id, String name, BehaviorSim behavior, Awareness awareness, TriPoint location,
			double influenceRadius, double influence, Set<ANode> rooms) {
		this.id = id;
		this.name = name;
		this.behavior = behavior;
		this.awareness = awareness;
		this.location = location;
		this.influenceRadius = influenceRadius;
		d_influence = influence;
		this.rooms = rooms;
	}

	/** strength of the attraction, 0 to 1 */
	public double getInfluence() {
		return d_influence;
	}

	/** chance the occupant is drawn: its susceptibility to this attractor times the influence */
	public double getProbabilityOfInfluence(Occupant occ, boolean idling) {
		Double suscp = occ.getAttractorSusceptibility(idling).apply(this);
		return suscp == null ? 0 : Math.max(0, Math.min(1, suscp * d_influence));
	}

	/** the region within which it can be seen (a line-of-sight attractor's influence circle) */
	public AABox getBounds() {
		Point3d p = location.p;
		double r = influenceRadius;
		return new AABox(new Point3d[] { new Point3d(p.x - r, p.y - r, p.z - r), new Point3d(p.x + r, p.y + r, p.z + r) });
	}

	/** whether the occupant knows about it now */
	public boolean isVisible(KB kb, Occupant occ) {
		switch (awareness) {
		case GLOBAL:
			return true;
		case ROOM_ONLY:
			return occ.curNode == location.tri.node;
		case ROOMS:
			return rooms.contains(occ.curNode);
		default:
			return occ.loc.distance(location.p) <= influenceRadius
					&& !kb.getMesh().isPathObstructed(new TriPoint(occ.tri, occ.loc), location, 0, EdgeFilters.acceptAll());
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
