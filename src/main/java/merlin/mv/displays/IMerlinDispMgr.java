package merlin.mv.displays;

import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import thunderheadeng.util.Events;

/** Keeps the displays of the model objects of one type (that the filter accepts) in step with the model. */
public interface IMerlinDispMgr<T> {
	Predicate<T> getFilter();

	Class<T> getType();

	void removeAll();

	void addDisplays(Collection<? extends T> objs);

	void updateDisplays(Collection<? extends T> objs);

	void removeDisplays(Collection<? extends T> objs);

	/** Takes the displays out of their scenes (keeping them). */
	void removeFromScene(Collection<? extends T> objs);

	void addToScene(Collection<? extends T> objs);

	/** A transform applied to all the displays (e.g. a floor offset). */
	void setTransform(Matrix4d xform);

	/** Applies a batch of model events. */
	void update(Events events);

	/** Rebuilds every display from the model. */
	void updateAll();
}
