/*
 * Bundles the callbacks that tell the rest of the program how to check, delete, name, show and
 * place objects of one class, together with that class and its tree view entry point. Each
 * callback is passed once to the constructor and kept in a final field. Each public method hands
 * its data model and object to the matching callback and returns or applies the result. The three
 * nested function interfaces share the empty base Func so they can be treated as one kind.
 */
package merlin;

import java.util.Collection;
import java.util.Set;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.treeview.TVEntryPoint;

public class EntryPoint<T> {
	public interface Action<T,ReturnT,ArgT> extends Func<T> {
		ReturnT perform(MerlinData data, T obj, ArgT arg);
	}
	public interface Getter<T,ReturnT> extends Func<T> {
		ReturnT get(MerlinData data, T obj);
	}
	public interface Setter<T,ArgT> extends Func<T> {
		void set(MerlinData data, T obj, ArgT arg);
	}
	public interface Func<T> {
		// Common base type of the entry point functions
	}
	public final Class<T> clazz;
	public final TVEntryPoint<T> tvEntryPoint;
	
	private final Getter<T, Collection<? extends IMerlinObj>> getOtherDeleteObjs;
	private final Getter<T, T> getConflict;
	private final Action<T,Boolean,Object> delete;
	private final Action<T,Exception,Set<? extends IMerlinObj>> checkDelete;
	private final Getter<T, Boolean> isAutoDeleteGroup;
	private final Getter<T,Boolean> isVisible;
	private final Setter<T,Boolean> setVisible;
	private final Getter<T,Composite<? extends ICompElement>> getRootComposite;
	private final Getter<T,INameGenerator> getNameGenerator;
	private final Getter<T,Boolean> isIndexed;
	private final Getter<T,Boolean> isMovable;
	
	public EntryPoint(Class<T> clazz, TVEntryPoint<T> tvEntryPoint,
	        Action<T, Exception, Set<? extends IMerlinObj>> checkDelete,
	        Getter<T, Collection<? extends IMerlinObj>> getOtherDeleteObjs,
	        Getter<T,T> getConflict,
			Action<T,Boolean, Object> delete,
			Getter<T, Boolean> isAutoDeleteGroup,
			Getter<T,Boolean> isVisible, Setter<T,Boolean> setVisible,
			Getter<T,Composite<? extends ICompElement>> getRootComposite,
			Getter<T, INameGenerator> getNameGenerator,
			Getter<T,Boolean> isIndexed, Getter<T,Boolean> isMovable) {
		this.clazz = clazz;
		this.tvEntryPoint = tvEntryPoint;
		this.checkDelete = checkDelete;
		this.getOtherDeleteObjs = getOtherDeleteObjs;
		this.getConflict = getConflict;
		this.delete = delete;
		this.isAutoDeleteGroup = isAutoDeleteGroup;
		this.isVisible = isVisible;
		this.setVisible = setVisible;
		this.getRootComposite = getRootComposite;
		this.getNameGenerator = getNameGenerator;
		this.isIndexed = isIndexed;
		this.isMovable = isMovable;
	}
	
	/**
	 * The check callback reports a problem by returning an exception rather than throwing it, and
	 * this wrapper throws whatever it returns. A null return lets the deletion proceed.
	 */
	public void checkDelete(MerlinData md, T obj, Set<? extends IMerlinObj> delObjs) throws Exception {
		Exception exp = this.checkDelete.perform(md, obj, delObjs);
		if (exp != null)
			throw exp;
	}
	
	/**
	 * Adds the callback's extra objects into the caller's set, so duplicates collapse and results
	 * from several entry points can be gathered into one set.
	 */
	public void getOtherDeleteObjs(MerlinData md, Set<IMerlinObj> otherObjs, T obj) {
		Collection<? extends IMerlinObj> ret = this.getOtherDeleteObjs.get(md, obj);
		otherObjs.addAll(ret);
	}
	
	public T getConflict(MerlinData md, T comparable) {
		return this.getConflict.get(md, comparable);
	}
	
	/**
	 * The delete action takes no argument, so null is passed as its third parameter.
	 */
	public boolean delete(MerlinData md, T obj) {
		return this.delete.perform(md, obj, null);
	}

	/**
	 * The getter's Boolean is unboxed here, so a null result throws NullPointerException; the same
	 * holds for isIndexed, isMovable and isVisible.
	 */
	public boolean isAutoDeleteGroup(MerlinData md, T obj) {
		return this.isAutoDeleteGroup.get(md, obj);
	}
	
	public boolean isIndexed(MerlinData md, T obj) {
		return this.isIndexed.get(md,obj);
	}
	
	public boolean isMovable(MerlinData md, T obj) {
		return this.isMovable.get(md, obj);
	}

	public boolean isVisible(MerlinData md, T obj) {
		return this.isVisible.get(md, obj);
	}
	
	public void setVisible(MerlinData md, T obj, boolean val) {
		this.setVisible.set(md, obj, val);
	}
	
	public Composite<? extends ICompElement> getRootComposite(MerlinData md, T obj) {
		return this.getRootComposite.get(md, obj);
	}

	public INameGenerator getNameGenerator(MerlinData md, T obj) {
		return this.getNameGenerator.get(md, obj);
	}
}
