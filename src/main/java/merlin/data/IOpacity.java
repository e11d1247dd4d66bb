package merlin.data;

/** An opacity from 0 (clear) to 1 (opaque). */
public interface IOpacity {
	float getValue();
}
