/*
 * Keeps one Predicate per class or interface and decides whether an object is hidden: it is hidden
 * when a predicate registered for its runtime class, any superclass or any implemented interface
 * rejects it. Adding, replacing or removing a predicate marks the observable as changed and passes
 * the affected type on to the notification.
 */
package inferno.vis;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.theObservable;

public class DisplayFilter extends theObservable
{
	public static final Predicate<?> FILTER_ALL = Filters.rejectAll();
	
	private final Map<Class<?>, Predicate<?>> d_filters = new HashMap<>();

	protected void changed(Class<?> type)
	{
		setChanged();
		tryFireNotification(type);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> void registerFilter(Class<T> clazz, Predicate<? extends T> filter)
	{
		assert filter != null : "Filter must not be null. To remove a filter, use the method, removeFilter.";
		
		Predicate<?> oldFilter = d_filters.put(clazz, filter);
		
		// A first registration compares against null and so notifies; replacing a filter with an
		// equal one does not.
		if (!filter.equals(oldFilter))//may have changed
		{
			changed((Class)clazz);
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> void filterAllOfType(Class<T> type)	{ registerFilter(type, (Predicate<? extends T>)Filters.rejectAll(type)); }
	
	public void removeFilter(Class<?> clazz)
	{
		Predicate<?> existing = d_filters.remove(clazz);
		
		if (existing != null)
		{
			changed(clazz);
		}
	}
	
	/**
	 * Returns true if all objects of the type are being filtered.
	 * This also considers the filters of the super class and the interfaces.
	 */
	public boolean isFilteringAllOf(Class<?> type)
	{
		Predicate<?> filter = d_filters.get(type);
		
		// Compared by identity with the instance Filters.rejectAll() returns; other predicates are
		// not counted here, however they behave.
		if (filter == Filters.rejectAll())
		{
			return true;
		}
		
		Class<?> superClass = type.getSuperclass();
		
		if (superClass != null)
		{
			if (isFilteringAllOf(superClass))
			{
				return true;
			}
		}
		
		for (Class<?> iface : type.getInterfaces())
		{
			if (isFilteringAllOf(iface))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public boolean filter(Object obj)
	{
		// A null object throws NullPointerException from getClass.
		return filter(obj, obj.getClass());
	}
	
	/**
	 * Returns true when the object should be hidden; the walk stops where getSuperclass gives
	 * null, at Object and at interfaces, whose superinterfaces are reached through getInterfaces.
	 */
	private boolean filter(Object obj, Class<?> level)
	{
		@SuppressWarnings("unchecked")
		Predicate<Object> filter = (Predicate<Object>) d_filters.get(level);
		
		if (filter != null)
		{
			if (!filter.test(obj))
			{
				return true;
			}
		}
		
		Class<?> superClass = level.getSuperclass();
		
		if (superClass != null)
		{
			if (filter(obj, superClass))
			{
				return true;
			}
		}
		
		for (Class<?> iface : level.getInterfaces())
		{
			if (filter(obj, iface))
			{
				return true;
			}
		}
		
		return false;
	}
	
}
