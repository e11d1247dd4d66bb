package common;

import thunderheadeng.util.SystemProps;
import thunderheadeng.util.TypedProp;

/** Feature switches, each settable with a Java system property (-Dcommon.flags.NAME=value). */
public enum Flags {
	/** infer stair step direction from the mesh's risers near an occupant */
	STAIR_INFERENCE_ENABLE(true);

	private final TypedProp<?> d_prop;

	Flags(Object defVal) {
		d_prop = new TypedProp<>("common.flags." + name(), defVal);
	}

	public Object getValue() {
		return SystemProps.get(d_prop);
	}
}
