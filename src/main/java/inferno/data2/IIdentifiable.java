package inferno.data2;

/** An object with an integer id, unique among the objects of its kind in a mesh. */
public interface IIdentifiable {
	int getId();
}
