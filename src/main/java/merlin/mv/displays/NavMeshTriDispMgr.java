/*
 * Keeps one navigation-mesh triangle display in the model scene, rebuilding it lazily from the
 * shared MerlinData. Incoming events only set a dirty flag, and update() does the rebuild, and
 * only while the display is visible. The object-based display hooks are empty and the filter
 * rejects everything, so no individual model objects are ever tracked or selectable through this
 * manager.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;

public class NavMeshTriDispMgr implements IMerlinDispMgr<Object> {

	private final MerlinData d_data;

	private final NavMeshTriDisplay d_display;

	private boolean d_visible = false;
	/**
	 * Starts dirty so that the first time the display becomes visible it builds its geometry, even
	 * if no event has arrived yet.
	 */
	private boolean d_dirty = true;

	public NavMeshTriDispMgr(MerlinData data, ModelScene scene) {
		d_data = data;
		d_display = new NavMeshTriDisplay();
		d_display.setVisible(d_visible);
		scene.addRenderableObjects(new IRenderable[]{d_display});
	}

	public void setVisible(boolean visible) {
		// Redundant calls return early and trigger no regeneration.
		if (visible == d_visible) return;
		d_visible = visible;
		// Regenerates before the display is shown, so a newly visible display never renders stale
		// triangles.
		update();
		d_display.setVisible(d_visible);
	}

	public void setSelected(boolean selected) { }

	@Override
	public void update(Events events) {
		// Any mesh change on any MerlinData channel is enough to mark dirty, so the loop stops at
		// the first match.
		for (EventChannel<? extends MerlinData> channel : events.getAffectedChannels(MerlinData.class)) {
			if (channel.containsChange(MerlinData.MESH_CHANGED)) {
				d_dirty = true;
				break;
			}
		}
		// New visible geometry present
		Predicate<IEventRecord<?>> testChannel = channel -> channel.hasAddedObjs() || channel.hasRemovedObjs()
				|| !channel.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED);
		// Added or removed egress geometry or blockages, or any change beyond selection, makes the
		// mesh stale; a selection-only change leaves the flag as it was.
		d_dirty = d_dirty
				|| testChannel.test(events.getEvents(IEgressComp.class))
				|| testChannel.test(events.getEvents(EgressBlockage.class));

		update();
	}

	@Override
	public void updateAll() {
		d_dirty = true;
		update();
	}

	/** Regenerate the display if dirty and visible; clear it if dirty and hidden. */
	public void update() {
		if (d_dirty) {
			if (d_visible) {
				regenerateDisplay();
			} else {
				// Hidden data is cleared but the flag stays set, so becoming visible later still
				// forces a full rebuild.
				d_display.resetData();
			}
		}
	}

	private void regenerateDisplay() {
		d_display.regenerateDisplay(d_data);
		// The flag is cleared only after a successful rebuild, never by the hidden branch.
		d_dirty = false;
	}

	public Object getSelectionObj() {
		return null;
	}

	@Override
	public Predicate<Object> getFilter() {
		return Filters.rejectAll();
	}

	@Override
	public Class<Object> getType() {
		return Object.class;
	}

	@Override
	public void removeAll() {
	}

	@Override
	public void addDisplays(Collection<? extends Object> objs) {
	}

	@Override
	public void updateDisplays(Collection<? extends Object> objs) {
	}

	@Override
	public void removeDisplays(Collection<? extends Object> objs) {
	}

	@Override
	public void removeFromScene(Collection<? extends Object> obj) {
	}

	@Override
	public void addToScene(Collection<? extends Object> obj) {
	}

	@Override
	public void setTransform(Matrix4d xform) {
	}

}
