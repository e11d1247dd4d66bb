package merlin.data;

import thunderheadeng.util.IPropertySet;

/** An element of a Composite: a named model object that can be shown or hidden. */
public interface ICompElement extends IMerlinObj, INamed {
	/** Returned by getProperty for a property the object does not have. */
	Object NOT_SUPPORTED = IPropertySet.NOT_SUPPORTED;
	/** Stands for the value of a property that differs among the objects shown together. */
	Object NON_UNIFORM = new Object() {
		@Override
		public String toString() {
			return "NON_UNIFORM";
		}
	};

	default boolean isVisible() {
		return true;
	}

	default void setVisible(boolean visible) {
	}
}
