/*
 * Replaces an older serialized form on deserialization: readResolve builds a GotoOccTarget from
 * the stored filter and targets, copies the name, and maps the choice enum.
 */
package merlin.legacy.v0147.data.egress.scripting;

import java.io.ObjectStreamException;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.GotoOccTarget;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class GotoOccLoc extends NamedMerlinObj {
	/** required for serialization */
	static final long serialVersionUID = 1L;

	public static enum Choice { RANDOM, NEAREST }
	public static final IPropertySet.Prop<Choice> PROP_CHOICE = new IPropertySet.Prop<>("GotoOccLoc.CHOICE", Choice.RANDOM);
	
	private PropertySet d_props = new PropertySet();
	
	private Object readResolve() throws ObjectStreamException {
		// Filter and targets are read under GotoOccTarget's own property keys and cast raw to
		// Predicate and Set.
		GotoOccTarget result = new GotoOccTarget( 
				(Predicate) d_props.get(GotoOccTarget.PROP_FILTER), 
				(Set) d_props.get(GotoOccTarget.PROP_TARGETS) );
		
		result.setName( getSetName() );
		
		// Choice maps to DistancePref by constant name, so RANDOM becomes DistancePref.RANDOM.
		GotoOccTarget.DistancePref pref = 
				GotoOccTarget.DistancePref.valueOf( 
						((GotoOccLoc.Choice)d_props.get(PROP_CHOICE)).name() );
		
		result.set( GotoOccTarget.PROP_DIST_PREF, pref );
		
		
		return result;
	}
}
