package merlin.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.geom.Geometry;

import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IdentityHashSet;

public class MerlinUtil {
	/** The objects of the given type among <i>objs</i> and, deep, inside the composites among them (each once, in order). */
	public static <T> List<T> flatten(Collection<?> objs, Class<T> type) {
		List<T> result = new ArrayList<>();
		Set<Object> seen = new IdentityHashSet<>();
		for(Object o : objs)
			flatten(o, type, result, seen);
		return result;
	}

	private static <T> void flatten(Object obj, Class<T> type, List<T> result, Set<Object> seen) {
		if(!seen.add(obj))
			return;
		if(type.isInstance(obj))
			result.add(type.cast(obj));
		if(obj instanceof Composite)
			for(ICompElement e : ((Composite<?>)obj).getMembers())
				flatten(e, type, result, seen);
	}

	/** The objects of the given type among <i>objs</i> that are enabled, with every group holding them. */
	public static <T> List<T> getEnabledMembers(MerlinData md, Collection<?> objs, Class<T> type) {
		List<T> result = new ArrayList<>();
		for(Object o : objs)
			if(type.isInstance(o) && isEnabled(md, o))
				result.add(type.cast(o));
		return result;
	}

	/** The enabled members of the given type of an enabled group: its direct members, or (deep) all inside its enabled sub-groups. */
	public static <T> List<T> getEnabledMembers(MerlinData md, Composite<?> comp, Class<T> type, boolean deep) {
		List<T> result = new ArrayList<>();
		if(isEnabled(md, comp))
			addEnabled(comp, type, deep, result);
		return result;
	}

	private static <T> void addEnabled(Composite<?> comp, Class<T> type, boolean deep, List<T> result) {
		for(ICompElement e : comp.getMembers()) {
			if(!isSelfEnabled(e))
				continue;
			if(type.isInstance(e))
				result.add(type.cast(e));
			if(deep && e instanceof Composite)
				addEnabled((Composite<?>)e, type, true, result);
		}
	}

	private static boolean isSelfEnabled(Object obj) {
		return !(obj instanceof IMerlinObj) || !Boolean.FALSE.equals(((IMerlinObj)obj).getProperty(MerlinData.ENABLED));
	}

	/** False when the object or a group holding it is disabled. */
	private static boolean isEnabled(MerlinData md, Object obj) {
		for(Object o = obj; o != null && o != md; o = md.hierarchy.getParent(o))
			if(!isSelfEnabled(o))
				return false;
		return true;
	}

	/** True when all the values are equal. */
	public static boolean isUniform(Object[] vals) {
		for(Object v : vals)
			if(!Objects.equals(v, vals[0]))
				return false;
		return true;
	}

	/** A model point as a point with the model's length unit. */
	public static UnitPoint3D getUPoint3D(Point3d p) {
		return new UnitPoint3D(p, Geometry.LENGTH_UNIT);
	}

	/** Orders model objects by name, ignoring case. */
	public static class SortByName<T> implements Comparator<T> {
		@Override
		public int compare(T a, T b) {
			return getName(a).compareToIgnoreCase(getName(b));
		}
	}

	/** The order to list objects in: model order for indexed kinds (e.g. floors, actions), else by name. */
	public static <T> Comparator<T> getSorter(MerlinData md, List<T> items) {
		boolean indexed = !items.isEmpty() && items.stream().allMatch(o -> {
			merlin.EntryPoint<T> ep = merlin.EntryPointFactory.get(o);
			return ep != null && ep.isIndexed(md, o);
		});
		if (!indexed)
			return new SortByName<T>();
		List<T> order = new java.util.ArrayList<>(items);
		return Comparator.comparingInt(order::indexOf);
	}

	/** The name shown to the user for a model object. */
	public static String getName(Object obj) {
		return obj instanceof INamed ? ((INamed)obj).getName() : String.valueOf(obj);
	}

	/** True when one of <i>targets</i> can be reached from <i>source</i> through the egress connections (rooms to doors to rooms ...). */
	public static boolean isConnected(IEgressObj source, Collection<? extends IEgressObj> targets) {
		if(targets.isEmpty())
			return false;
		Set<IEgressObj> seen = new IdentityHashSet<>();
		Deque<IEgressObj> open = new ArrayDeque<>();
		open.add(source);
		seen.add(source);
		while(!open.isEmpty()) {
			IEgressObj obj = open.poll();
			if(targets.contains(obj))
				return true;
			for(IEgressObj next : obj.getConnections())
				if(seen.add(next))
					open.add(next);
		}
		return false;
	}
}
