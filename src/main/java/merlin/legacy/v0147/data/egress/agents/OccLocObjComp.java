package merlin.legacy.v0147.data.egress.agents;

import java.io.ObjectStreamException;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.egress.agents.OccTargetComp;

/** substitute class for legacy OccLocObjComp objects, that will be converted to OccTargetComp objects on read */
public class OccLocObjComp extends GeomComposite<ICompElement> {
	/** required for serialization */
	private static final long serialVersionUID = 1L;

	/** private constructor */
	private OccLocObjComp(String name) {
		super(name);
	}
	
	private Object readResolve() throws ObjectStreamException {
		OccTargetComp result = new OccTargetComp( getName() );
		result.addAll( getMembers() );
		return result;
	}
}
