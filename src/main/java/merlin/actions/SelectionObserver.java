package merlin.actions;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import thunderheadeng.util.IEventObserver;

/** Keeps editor actions up to date with the selection: their update runs when the selection or objects of a type change. */
public class SelectionObserver {

	/** Registers obs with the running editor's model (nothing without an editor). */
	public static void add(IEventObserver obs, Class<?> type) {
		MerlinApp app = MerlinApp.getApp();
		if (app == null)
			return;
		app.getData().getEvents().addObserver(events -> {
			if (!events.getAffectedChannels(type).isEmpty() || !events.getAffectedChannels(MerlinSelectionModel.class).isEmpty()
					|| !events.getAffectedChannels(MerlinData.class).isEmpty())
				obs.update(events);
		});
	}
}
