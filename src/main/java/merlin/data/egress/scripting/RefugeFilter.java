package merlin.data.egress.scripting;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Predicate;

import merlin.data.egress.geom.IEgressOccupiable;

/** Accepts the refuge rooms: the rooms tagged "safe". GotoRooms with this filter sends occupants to any refuge. */
public class RefugeFilter implements Predicate<IEgressOccupiable>, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = "safe";
	public static final RefugeFilter INSTANCE = new RefugeFilter();

	private RefugeFilter() {
	}

	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}

	@Override
	public boolean test(IEgressOccupiable room) {
		for (String tag : room.getTags())
			if (TAG.equalsIgnoreCase(tag))
				return true;
		return false;
	}
}
