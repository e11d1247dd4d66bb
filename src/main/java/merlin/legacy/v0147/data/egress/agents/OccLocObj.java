package merlin.legacy.v0147.data.egress.agents;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Consumer;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccTarget;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/** substitute class for legacy OccLocObj objects, that will be converted to OccTarget objects on read */
public class OccLocObj extends NamedMerlinObj implements Serializable {
	/** required for serialization */
	private static final long serialVersionUID = 1L;
	
	/** the parameters for this obj */
	private PropertySet d_props;
	/** flag setting if this location is visible */
	private boolean d_visible = true;
	/** flag setting if this location is enabled */
	private boolean d_enabled = true;
	
	private Object readResolve() throws ObjectStreamException {
		OccTarget result = new OccTarget( getName() );
		
		Consumer<IPropertySet.Prop> copy = (p) -> result.set(p, d_props.get(p));
		copy.accept( OccTarget.LOCATION );
		copy.accept( OccTarget.ROOM_NORMAL );
		copy.accept( OccTarget.RADIUS );
		copy.accept( OccTarget.ORIENT );
		
		result.setVisible( d_visible );
		result.setEnabled( d_enabled );
		
		return result;
	}
	
}
