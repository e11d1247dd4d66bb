/*
 * Implements a combo box listing the objects of one IMerlinObj type held in a MerlinData, narrowed
 * by a predicate and sorted, with fixed special values ahead of them. It observes the data's
 * events. When objects of its type are added or removed it rebuilds the list and tries to keep the
 * current selection, and when they only change it just repaints. A semaphore stops an update from
 * re-entering while one is already running. The nested subclass puts a null "none" entry at the
 * top.
 */
package merlin.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class MerlinComboBox<T extends IMerlinObj> extends guiComboBox<T> implements IEventObserver {
	private static final long serialVersionUID = 1L;

	private final MerlinData d_data;
	private final Class<T> d_type;
	private Predicate<? super T> d_filter;
	private String d_nullName;

	// if null, the MerlinUtil sorter for the items is used.
	private Comparator<T> d_sorter;

	//	Guards against re-entrant updates.
	private Semaphore d_updateLock = new Semaphore(1);
	
	private T[] d_specialValues;

	public MerlinComboBox(MerlinData md, Class<T> type, T... specialValues) {
		this(md, type, Predicates.<T>alwaysTrue(), specialValues);
	}

	public MerlinComboBox(MerlinData md, Class<T> type, Predicate<? super T> filter, T... specialValues) {
		super();
		d_data = md;
		d_type = type;
		d_filter = filter;
		d_nullName = "";
		d_sorter = new MerlinUtil.SortByName<T>();
		d_specialValues = specialValues; 
		// The observer is registered before the first updateEntries, so events raised after
		// construction are not missed.
		md.getEvents().addObserver(this);

		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// A null value, or one that guiUtil.decorateCellRenderer does not handle, shows
				// d_nullName as its text.
				if (value == null || !guiUtil.decorateCellRenderer(md, value, this, isSelected, cellHasFocus))
					setText(d_nullName);
				return this;
			}
		});
		updateEntries();
	}

	public Semaphore getUpdateLock() {
		return d_updateLock;
	}

	public void setFilter(Predicate<? super T> filter) {
		d_filter = filter;
		updateEntries();
	}
	public void setNullName(String nullName) {
		d_nullName = nullName;
		repaint();
	}
	public void setSorter(Comparator<T> sorter) {
		d_sorter = sorter;
		updateEntries();
	}

	protected String getName(MerlinData md, Object o) {
		// A null yields "" and any other non-IMerlinObj yields its toString. Merlin objects are
		// named by their entry point's tree-view name.
		if (!(o instanceof IMerlinObj)) return o == null ? "" : o.toString();

		EntryPoint<IMerlinObj> ep = EntryPointFactory.get((IMerlinObj) o);

		return ep.tvEntryPoint.getName(md, (IMerlinObj) o);
	}

	protected List<T> getItems(MerlinData md) {

		List<T> items = new ArrayList<T>();
		// Materials are taken from md.materials. Every other type is collected from the deep
		// members of each Composite child of d_data.
		if (d_type.equals(Material.class)) {
			// add Materials
			items.addAll(theUtil.filter(md.materials.flatten(Material.class), d_type, d_filter));
		} else {
				for (IMerlinObj member : d_data.getChildren()) {
					if (member instanceof Composite) {
						items.addAll(theUtil.filter(((Composite) member).getDeepMembers(d_type), d_filter));
					}
				}
		}

		// sort
		Comparator<T> sorter = (d_sorter != null) ? d_sorter : MerlinUtil.getSorter(d_data, items);

		Collections.sort(items, sorter);
		// Special values go in after sorting, so they stay first and in their given order; for
		// example, two special values A and B and sorted items x, y give A, B, x, y.
		items.addAll(0, Arrays.asList(d_specialValues));
		return items;
	}

	private void updateEntries() {
		T selItem = (T) getSelectedItem();

		List<T> items = getItems(d_data);
		setItems(items);

		// The earlier selection is kept if it is still listed. Otherwise the first entry is
		// selected, and with an empty list the selection is left to setItems.
		if (items.contains(selItem)) {
			setSelectedItem(selItem);
		} else if (!items.isEmpty()) {
			setSelectedIndex(0);
		}
	}

	@Override
	public void update(Events events) {
		// tryAcquire does not block, so an event arriving during an update that is already running
		// is dropped, not queued.
		if (!d_updateLock.tryAcquire()) return;
		try {
			IEventRecord<T> evt = events.getEvents(d_type);

			// Only added or removed objects change the list contents. Changes alone affect only
			// how rows are drawn, so a repaint is enough.
			if (evt.getAddedObjs().isEmpty() && evt.getRemovedObjs().isEmpty()) {
				if (evt.hasChangedObjs()) {
					repaint();
				}
			} else {
				updateEntries();
			}
		} finally {
			d_updateLock.release();
		}
	}

	public static class MerlinComboBoxWithEmptyOption<T extends IMerlinObj> extends MerlinComboBox<T> {
		private static final long serialVersionUID = 1L;

		public MerlinComboBoxWithEmptyOption(MerlinData md, Class<T> type,
			String msg, Predicate<? super T> filter){
			super(md, type, filter);
			setNullName(msg);
		}
		public MerlinComboBoxWithEmptyOption(MerlinData md, Class<T> type, String msg) {
			this(md, type, msg, Predicates.<T>alwaysTrue());
		}
		public MerlinComboBoxWithEmptyOption(MerlinData md, Class<T> type, Predicate<? super T> filter) {
			this(md, type, Intl.intl("[None]"), filter);
		}
		public MerlinComboBoxWithEmptyOption(MerlinData md, Class<T> type){
			this(md, type, Intl.intl("[None]"));
		}

		@Override    //Doesn't directly use sorter so we can ensure that the null-option
						  //is always the first element in the combo box.
		public List<T> getItems(MerlinData md){
			final List<T> list = super.getItems(md);
			// The null goes in ahead of any special values and sorted items, and the renderer
			// shows it with the message passed to setNullName.
			list.add(0,  null);	// ensure that the top item is always a null
			return list;
		}
		@Override
		public int getSelectedIndex() {
			// Ensure a non-negative selected index is always returned.
			int index = super.getSelectedIndex();
			// With nothing selected, -1 is reported as 0, which is the null entry.
			if (index == -1) index = 0;
			return index;
		}
	}
}
