/*
 * Holds the model's vehicle shapes. Its filter admits shapes and nested VehicleShapeComp groups,
 * and newGroup makes such a nested group with the given name, so shapes can be arranged in a tree.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/** The vehicle shapes of the model. */
public class VehicleShapeComp extends Composite<VehicleShape> {
	private static final long serialVersionUID = 1L;
	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(VehicleShape.class, VehicleShapeComp.class);

	public VehicleShapeComp() {
		this(Intl.intl("Vehicle Shapes"));
	}

	public VehicleShapeComp(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new VehicleShapeComp(name);
	}
}
