package inferno.geom;

import inferno.data2.TriPoint;

/** A value defined over the walkable surface. */
public interface IValueField<T> {
	/** the value at the point, NaN or null off the field's mesh */
	T getValue(TriPoint tp);
}
