package merlin.data.egress.agents;

/** An avatar drawn as the occupant's plain shape (a cylinder, or the vehicle polygon). */
public class ShapeAvatar implements IAvatar {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object o) {
		return o instanceof ShapeAvatar;
	}

	@Override
	public int hashCode() {
		return ShapeAvatar.class.hashCode();
	}
}
