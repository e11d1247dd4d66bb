package merlin.io.inferno;

/** What a piece of geometry is to the navigation mesh: walkable faces, walls, doors, or faces a blockage may remove. */
public enum InfernoType {
	WALKABLE(true, false), REMOVABLE(true, false), BOUNDARY(false, false), INTERNAL_DOOR(false, true), EXIT_DOOR(false, true);

	/** True for faces (the mesh is made of them), false for edges. */
	public final boolean face;
	public final boolean door;

	InfernoType(boolean face, boolean door) {
		this.face = face;
		this.door = door;
	}
}
