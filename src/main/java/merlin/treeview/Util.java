package merlin.treeview;

import merlin.EntryPoint;
import merlin.EntryPointFactory;

/** Tree view helpers. */
public class Util {
	private static final TVEntryPoint<Object> DEFAULT = new TVEntryPoint<>();

	/** The tree entry point of the object's kind (the default tree behaviour if its kind has none). */
	@SuppressWarnings("unchecked")
	public static <T> TVEntryPoint<T> getEP(T obj) {
		EntryPoint<T> ep = EntryPointFactory.get(obj);
		return ep != null && ep.tvEntryPoint != null ? ep.tvEntryPoint : (TVEntryPoint<T>) DEFAULT;
	}
}
