/*
 * Root group of measurement regions, named with the localized default title unless a name is
 * given. newGroup makes subgroups of the same class, and all of them share one static type filter
 * built from the region and group classes.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import thunderheadeng.util.TypeFilter;

/** The measurement regions of the model. */
public class MeasurementRegions extends Composite<MeasurementRegionObj> {
	private static final long serialVersionUID = 1L;
	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(MeasurementRegionObj.class, MeasurementRegions.class);

	public MeasurementRegions() {
		this(Intl.intl("Measurement Regions"));
	}

	public MeasurementRegions(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new MeasurementRegions(name);
	}
}
