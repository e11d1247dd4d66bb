package merlin.data;

import thunderheadeng.util.IPropertySet;

/** An element of a Composite: a named model object that can be shown or hidden. */
public interface ICompElement extends IMerlinObj, INamed {
	/** Returned by getProperty for a property the object does not have. */
	Object NOT_SUPPORTED = IPropertySet.NOT_SUPPORTED;

	default boolean isVisible() {
		return true;
	}

	default void setVisible(boolean visible) {
	}
}
