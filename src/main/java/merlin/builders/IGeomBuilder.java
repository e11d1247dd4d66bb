package merlin.builders;

import java.awt.Component;
import java.awt.Shape;

/** Makes model objects (rooms, regions, ...) from a shape drawn on a working plane. */
public interface IGeomBuilder {
	void build(Component c, WorkingPlane plane, Shape shape);
}
