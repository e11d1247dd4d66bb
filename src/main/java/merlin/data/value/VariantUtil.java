package merlin.data.value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class VariantUtil {
	/** The timed values of a variant in time order (a constant gives one entry at time 0); <i>compact</i> drops entries that repeat the previous value. */
	public static <T> List<DiscreteVariant.Entry<T>> getDiscreteValues(IVariant<T> variant, boolean compact) {
		List<DiscreteVariant.Entry<T>> entries;
		if(variant instanceof ConstVariant)
			entries = Collections.singletonList(new DiscreteVariant.Entry<>(new UnitDouble(0, SI.SECOND), ((ConstVariant<T>)variant).val));
		else if(variant instanceof DiscreteVariant)
			entries = ((DiscreteVariant<T>)variant).getEntries();
		else
			return new ArrayList<>();
		List<DiscreteVariant.Entry<T>> result = new ArrayList<>(entries.size());
		for(DiscreteVariant.Entry<T> e : entries) {
			if(compact && !result.isEmpty() && Objects.equals(result.get(result.size() - 1).val, e.val))
				continue;
			result.add(e);
		}
		return result;
	}

	/** A variant for the given timed values: a constant when there is a single value from time 0. */
	public static <T> IVariant<T> newVariant(List<DiscreteVariant.Entry<T>> entries) {
		if(entries.size() == 1 && entries.get(0).t.getValue(SI.SECOND) <= 0)
			return new ConstVariant<>(entries.get(0).val);
		return new DiscreteVariant<>(entries);
	}
}
