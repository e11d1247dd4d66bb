package inferno.data2;

import java.util.List;

import javax.vecmath.Vector3d;

/** Direction of travel through a door: POSITIVE into its first room (DoorQueue's r1), NEGATIVE into its second. */
public enum DoorDir {
	POSITIVE,
	NEGATIVE;

	public DoorDir opposite() {
		return this == POSITIVE ? NEGATIVE : POSITIVE;
	}

	/** direction through the door that ends in the given tri (null tri: outside) */
	public static DoorDir get(ANode door, Tri destTri) {
		if (door.isInternalDoor()) {
			// both sides are the same room: go by the side of the door edge
			for (WingedEdge we : door.getDoorEdges()) {
				if (we.isAdjacent(destTri))
					return destTri == we.t1 ? POSITIVE : NEGATIVE;
			}
			return POSITIVE;
		}
		ANode dest = destTri == null ? null : destTri.node;
		return dest == door.getDestNode(POSITIVE) ? POSITIVE : NEGATIVE;
	}

	/** direction through the door when moving along v */
	public static DoorDir get(ANode door, Vector3d v) {
		List<WingedEdge> edges = door.getDoorEdges();
		return edges.isEmpty() ? POSITIVE : edges.get(0).getDir(v);
	}

	/** direction that leaves the model through an exit door */
	public static DoorDir getExitDir(ANode door) {
		return door.getDestNode(POSITIVE) == null ? POSITIVE : NEGATIVE;
	}
}
