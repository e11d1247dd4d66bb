package inferno;

import thunderheadeng.util.TypedProp;

/** Simulator preferences given as Java system properties. */
public class InfernoPrefs {

	/** also write the occupants' exit times to the summary */
	public static final TypedProp<Boolean> INCLUDE_TOUT = new TypedProp<>("inferno.includeTout", false);

	/** session id to write in results instead of a new one (for reproducible output) */
	public static final TypedProp<Long> SID_OVERRIDE = new TypedProp<>("inferno.sidOverride", Long.class);
}
