package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/** Reading and setting one property over several model objects (property panels). */
public class CompElementActions {
	/** Options bit of getPropTypes: only the properties the object defines itself. */
	private static final int LOCAL_PROPS = 1;

	/** The objects that define prop themselves: groups that do not are replaced by their members, recursively. */
	public static Collection<ICompElement> flattenToLocallyDefined(Object prop, Collection<? extends ICompElement> objs) {
		List<ICompElement> result = new ArrayList<>();
		for (ICompElement obj : objs) {
			if (obj.getPropTypes(LOCAL_PROPS).contains(prop))
				result.add(obj);
			else if (obj instanceof Composite)
				result.addAll(flattenToLocallyDefined(prop, ((Composite<?>) obj).getMembers()));
		}
		return result;
	}

	/** A property of the objects: one value when they agree, ICompElement.NON_UNIFORM otherwise; set as one undoable entry. */
	public static class DefProp<E extends ICompElement, V> {
		private final Object d_prop;

		public DefProp(Object prop) {
			d_prop = prop;
		}

		public Object getProp() {
			return d_prop;
		}

		/** The common value (null for no objects). */
		public Object get(MerlinData data, Collection<? extends E> objs) {
			Object val = null;
			boolean first = true;
			for (E obj : objs) {
				Object v = get(data, d_prop, obj);
				if (first)
					val = v;
				else if (!Objects.equals(val, v))
					return ICompElement.NON_UNIFORM;
				first = false;
			}
			return val;
		}

		protected Object get(MerlinData data, Object prop, E obj) {
			return obj.getProperty(prop);
		}

		public void set(MerlinData data, Collection<? extends E> objs, V newVal) {
			data.beginWrite();
			Undo.begin(Intl.intl("Change Property"));
			try {
				saveState(data, d_prop, objs, newVal);
				for (E obj : objs)
					set(data, d_prop, obj, newVal);
			} finally {
				Undo.end(data);
				data.endWrite();
			}
		}

		protected void set(MerlinData data, Object prop, E obj, V newVal) {
			obj.setProperty(prop, newVal);
		}

		/** Records the undo entry before the objects change. */
		protected void saveState(MerlinData data, Object prop, Collection<? extends E> objs, V newVal) {
			Undo.insertUndoEntry_propRestore(data, objs, prop);
		}
	}
}
