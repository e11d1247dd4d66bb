package merlin.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/** Names made of a prefix and a counter padded to a number of digits, skipping names already in use. */
public class SequentialNameGen implements INameGenerator, Serializable {
	private static final long serialVersionUID = 1L;

	private final String d_prefix;
	private final int d_digits;
	private int d_count;
	/** The objects whose names must not be repeated, or null. */
	private transient Supplier<? extends Collection<? extends INamed>> d_used;

	public SequentialNameGen(String prefix, int digits) {
		d_prefix = prefix;
		d_digits = digits;
	}

	public SequentialNameGen(String prefix, int digits, Supplier<? extends Collection<? extends INamed>> used) {
		this(prefix, digits);
		d_used = used;
	}

	void setUsed(Supplier<? extends Collection<? extends INamed>> used) {
		d_used = used;
	}

	private String name(int n) {
		return d_prefix + String.format("%0" + d_digits + "d", n);
	}

	@Override
	public String getCurrentName() {
		if (d_used != null) {
			Set<String> names = new HashSet<>();
			for (INamed obj : d_used.get())
				names.add(obj.getName());
			while (names.contains(name(d_count)))
				d_count++;
		}
		return name(d_count);
	}

	@Override
	public String nextName() {
		String name = getCurrentName();
		d_count++;
		return name;
	}
}
