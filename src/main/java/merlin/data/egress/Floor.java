/*
 * Represents a floor as a composite of model elements that carries a working elevation, exposed
 * both through a getter and setter and through the PROP_WORKING_Z key. Its member filter excludes
 * floors and floor composites, while newGroup creates plain Composite sub-groups. Changing the
 * elevation fires a change event only when the value differs.
 */
package merlin.data.egress;

import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

/** A floor (level) of the model: the rooms, stairs and doors drawn at its working elevation, possibly in sub-groups. */
public class Floor extends Composite<ICompElement> {
	private static final long serialVersionUID = 1L;

	public static final Object PROP_WORKING_Z = "Floor.WORKING_Z";
	private static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, PROP_WORKING_Z });
	/**
	 * Rejects any Floor or FloorComposite; every other element, plain groups included, passes.
	 */
	private static final Predicate<ICompElement> s_filter = e -> !(e instanceof Floor) && !(e instanceof FloorComposite);

	private UnitDouble d_workingZ;

	public Floor(String name, UnitDouble workingZ) {
		super(name);
		d_workingZ = workingZ;
	}

	/** The elevation new objects of the floor are drawn at. */
	public UnitDouble getWorkingZ() {
		return d_workingZ;
	}

	public void setWorkingZ(UnitDouble z) {
		if (!Objects.equals(d_workingZ, z)) {
			d_workingZ = z;
			changedEvt(PROP_WORKING_Z);
		}
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	/** Sub-groups of a floor are plain groups. */
	@Override
	public Composite<?> newGroup(String name) {
		return new Composite<>(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Group");
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		// Keys are compared by identity; NAME and any other key go to the superclass.
		return property == PROP_WORKING_Z ? d_workingZ : super.getProperty(property);
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == PROP_WORKING_Z)
			setWorkingZ((UnitDouble) value);
		else
			super.setProperty(property, value);
	}

	@Override
	public void restoreFrom(Object obj) {
		// The base restore runs for any object, but the elevation is copied only from another
		// Floor, through setWorkingZ, so an event fires only if the elevation actually changes.
		super.restoreFrom(obj);
		if (obj instanceof Floor)
			setWorkingZ(((Floor) obj).d_workingZ);
	}
}
