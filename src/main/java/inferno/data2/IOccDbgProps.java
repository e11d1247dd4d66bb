package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import thunderheadeng.util.IPropertySet;

/** Debug values recorded for one occupant while debugging (the null instance records nothing). */
public interface IOccDbgProps {
	boolean isNull();

	<T> void set(IPropertySet.Prop<T> prop, T val);

	/** records a value computed when it is read */
	<T extends Serializable> void setFromFunc(IPropertySet.Prop<T> prop, Supplier<T> getValue);

	<T> boolean isDefined(IPropertySet.Prop<T> prop);

	<T> void remove(IPropertySet.Prop<T> prop);

	<T> T get(IPropertySet.Prop<T> prop);
}
