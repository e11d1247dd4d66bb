package merlin.mv.displays.scenefinders;

import java.util.function.Predicate;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/** Decides which scene shows an object: the first possible scene whose filter accepts it. */
public interface ISceneFinder<T> {
	Predicate<T> getFilter(ModelScene scene);

	ModelScene[] getPossibleScenes();

	default ModelScene findScene(T obj) {
		for (ModelScene s : getPossibleScenes())
			if (getFilter(s).test(obj))
				return s;
		return null;
	}
}
