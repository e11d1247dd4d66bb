/*
 * Each subclass manager keeps two identity maps: every model object that has a display, and the
 * scene each shown display was actually added to. Displays come from the subclass's newDisplay and
 * enter the scene chosen by getScene, but only while isShown holds. update(Events) turns one batch
 * of model events into removals, additions and rebuilds, with getFilter deciding which objects
 * belong to this manager. updateAll drops every display and then collects again, from the data
 * roots, each object of the type.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.Composite;
import merlin.data.MerlinData;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

/** Display manager base: one display per accepted model object, in the scene the subclass picks. */
public abstract class ADispMgr<T> implements IMerlinDispMgr<T> {
	protected final MerlinData d_data;
	private final Class<T> d_type;
	/**
	 * Identity maps compare keys with ==, so two distinct objects that are equal still get
	 * separate displays.
	 */
	private final Map<T, IMerlinDisplay> d_displays = new IdentityHashMap<>();
	/**
	 * Holds only objects whose display is really in a scene, so its keys are always a subset of
	 * d_displays; removeFromScene relies on this to find the display.
	 */
	private final Map<T, ModelScene> d_inScene = new IdentityHashMap<>();
	protected Matrix4d d_xform;

	protected ADispMgr(MerlinData md, Class<T> type) {
		d_data = md;
		d_type = type;
	}

	/** The display of obj, or null if it has none. */
	protected abstract IMerlinDisplay newDisplay(T obj);

	protected abstract ModelScene getScene(T obj);

	/** Whether the object's display is shown (e.g. the object is visible). */
	protected boolean isShown(T obj) {
		return true;
	}

	@Override
	public Predicate<T> getFilter() {
		return o -> true;
	}

	@Override
	public Class<T> getType() {
		return d_type;
	}

	@Override
	public void removeAll() {
		// The keys are copied first because removeDisplays removes entries from d_displays, and
		// changing the map while iterating its own key set would fail.
		removeDisplays(new ArrayList<>(d_displays.keySet()));
	}

	@Override
	public void addDisplays(Collection<? extends T> objs) {
		for (T obj : objs) {
			// An object that already has a display is skipped, so adding the same object twice
			// still leaves one display.
			if (d_displays.containsKey(obj))
				continue;
			IMerlinDisplay d = newDisplay(obj);
			// An object with no display is not recorded, so a later updateDisplays passes it back
			// here to try again.
			if (d == null)
				continue;
			d_displays.put(obj, d);
			if (isShown(obj))
				show(obj, d);
		}
	}

	private void show(T obj, IMerlinDisplay d) {
		ModelScene scene = getScene(obj);
		// With no scene the display is kept but not recorded as shown, so addToScene can show it
		// later.
		if (scene != null) {
			scene.addObjects(d.getDisplayObjs());
			d_inScene.put(obj, scene);
		}
	}

	@Override
	public void updateDisplays(Collection<? extends T> objs) {
		List<T> added = new ArrayList<>();
		for (T obj : objs) {
			IMerlinDisplay d = d_displays.get(obj);
			if (d == null) {
				added.add(obj);
				continue;
			}
			// the scene may change with the object (e.g. moved into an elevator)
			removeFromScene(java.util.Collections.singleton(obj));
			d.update();
			if (isShown(obj))
				show(obj, d);
		}
		addDisplays(added);
	}

	@Override
	public void removeDisplays(Collection<? extends T> objs) {
		// Must run before the entries are removed, since removeFromScene reads each display from
		// d_displays.
		removeFromScene(objs);
		for (T obj : objs)
			d_displays.remove(obj);
	}

	@Override
	public void removeFromScene(Collection<? extends T> objs) {
		for (T obj : objs) {
			ModelScene scene = d_inScene.remove(obj);
			if (scene != null)
				scene.removeObjects(d_displays.get(obj).getDisplayObjs());
		}
	}

	@Override
	public void addToScene(Collection<? extends T> objs) {
		for (T obj : objs) {
			IMerlinDisplay d = d_displays.get(obj);
			// Objects already in a scene are skipped, so their display objects are never added
			// twice.
			if (d != null && !d_inScene.containsKey(obj))
				show(obj, d);
		}
	}

	@Override
	public void setTransform(Matrix4d xform) {
		d_xform = xform;
	}

	@Override
	public void update(Events events) {
		IEventRecord<T> rec = events.getEvents(d_type);
		removeDisplays(rec.getRemovedObjs());
		Predicate<T> filter = getFilter();
		List<T> added = new ArrayList<>(), changed = new ArrayList<>(), gone = new ArrayList<>();
		for (T obj : rec.getAddedObjs())
			if (filter.test(obj))
				added.add(obj);
		for (T obj : rec.getChangedObjs())
			(filter.test(obj) ? changed : gone).add(obj);
		removeDisplays(gone);
		addDisplays(added);
		updateDisplays(changed);
	}

	@Override
	public void updateAll() {
		removeAll();
		List<T> all = new ArrayList<>();
		Predicate<T> filter = getFilter();
		for (Composite<?> root : d_data.getRoots()) {
			// A root that is itself of the type is added alongside its deep members.
			if (d_type.isInstance(root))
				all.add(d_type.cast(root));
			for (T obj : root.getDeepMembers(d_type))
				if (filter.test(obj))
					all.add(obj);
		}
		addDisplays(all);
	}
}
