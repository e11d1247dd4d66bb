/*
 * Replaces an older serialized form on deserialization: readResolve returns an AbandonOccTargets
 * whose WHICH setting is carried over from the stored property set.
 */
package merlin.legacy.v0147.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.AMerlinObj;
import merlin.data.egress.scripting.AbandonOccTargets;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class AbandonOccLocs extends AMerlinObj {
	/** required for serialization */
	private static final long serialVersionUID = 1L;
	
	public static enum Which { MOST_RECENT, ALL }
	public static final IPropertySet.Prop<Which> WHICH = new IPropertySet.Prop<>(-1289179601, Which.ALL);
	
	private PropertySet d_props;
	
	private Object readResolve() throws ObjectStreamException {
		AbandonOccTargets result = new AbandonOccTargets();
		// The enums are matched by constant name, so a stored MOST_RECENT becomes the
		// AbandonOccTargets.Which constant named MOST_RECENT; valueOf throws
		// IllegalArgumentException for a name it lacks.
		result.set( AbandonOccTargets.WHICH, 
				AbandonOccTargets.Which.valueOf( d_props.get(WHICH).name() ) );
		
		return result;
	}
}
