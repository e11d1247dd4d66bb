package merlin.data.egress.agents;

import java.util.Objects;

/** An avatar read from a model file shipped with the program, e.g. "md5/BMan0001/BMan0001.bea". */
public class ResourceAvatar implements IAvatar {
	private static final long serialVersionUID = 1L;

	/** What the avatar is drawn for. */
	public enum Type { OCCUPANT, VEHICLE }

	public final String path;

	public ResourceAvatar(String path) {
		this.path = path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ResourceAvatar && Objects.equals(path, ((ResourceAvatar) o).path);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(path);
	}

	@Override
	public String toString() {
		return path;
	}
}
