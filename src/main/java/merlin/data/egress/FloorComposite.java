package merlin.data.egress;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypeFilter;

/** The floors of the model, lowest first. One floor is active: new objects are drawn on it. A new model has one floor at z=0. */
public class FloorComposite extends Composite<Floor> {
	private static final long serialVersionUID = 1L;
	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(Floor.class);

	private Floor d_active;

	public FloorComposite() {
		super(Intl.intl("Floors"));
		d_active = new Floor(Intl.intl("Floor 0.0 m"), new UnitDouble(0, SI.METER));
		add(d_active);
	}

	/** The floor new objects are drawn on; the first floor if none was chosen or it is gone. */
	public Floor getActive() {
		if (d_active == null || !contains(d_active))
			d_active = getMembers(Floor.class).isEmpty() ? null : getMembers(Floor.class).get(0);
		return d_active;
	}

	public void setActive(Floor floor) {
		d_active = floor;
		changedEvt();
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	/** Floors are not grouped. */
	@Override
	public Composite<?> newGroup(String name) {
		return null;
	}
}
