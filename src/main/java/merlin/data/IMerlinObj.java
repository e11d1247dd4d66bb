package merlin.data;

import java.util.Set;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.IPropertySet;

/** An object of the model: it has properties, belongs to a MerlinData (its domain) and sends change events. */
public interface IMerlinObj extends IRestorable, IDomainObject<MerlinData> {
	@Override
	MerlinData getDomain();
	/** The object holding this one in the model (its group), null for the root groups or outside a model. */
	IMerlinObj getParent();
	void setDomain(MerlinData domain, IMerlinObj parent);
	Set<Object> getPropTypes(int options);
	/** The value of a property (typed by the caller: the model keeps values of many types). */
	<T> T getProperty(Object property);

	/** The value of a typed property. */
	@SuppressWarnings("unchecked")
	default <T> T getProperty(IPropertySet.Prop<T> prop) {
		return (T) getProperty((Object) prop);
	}

	<T> void setProperty(Object property, T value);
	boolean changedEvt(Object... types);
	void pauseUpdates();
	void resumeUpdates();
	Object clone();
	/** A number identifying the object in the simulation results, unique in its model. */
	int getResultsId();
}
