package merlin.data.egress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.data.IMerlinObj;

/** A problem found in the model before a simulation: what is wrong, how to fix it, and the objects at fault. */
public class SimError {
	/** CRITICAL errors stop the simulation from running; MODERATE ones are warnings. */
	public enum Level { CRITICAL, MODERATE }

	public final Level level;
	public final String cause;
	public final String fix;
	public final List<IMerlinObj> objs;

	public SimError(Level level, String cause, String fix, IMerlinObj obj) {
		this(level, cause, fix, obj == null ? Collections.<IMerlinObj>emptyList() : Collections.singletonList(obj));
	}

	public SimError(Level level, String cause, String fix, Collection<? extends IMerlinObj> objs) {
		this.level = level;
		this.cause = cause;
		this.fix = fix;
		this.objs = Collections.unmodifiableList(new ArrayList<>(objs));
	}

	@Override
	public String toString() {
		return "[" + level + "] " + cause + (fix == null ? "" : " (" + fix + ")");
	}
}
