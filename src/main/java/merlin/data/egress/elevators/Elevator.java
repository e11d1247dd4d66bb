package merlin.data.egress.elevators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Sets;

/**
 * An elevator: its car levels (ElevatorRoom, one per served floor) and their doors, the discharge level occupants are
 * taken to, and the timing of the car.
 */
public class Elevator extends Composite<IElevatorComp> {
	private static final long serialVersionUID = 1L;

	private static final Predicate<ICompElement> s_filter = e -> e instanceof IElevatorComp;
	private static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, MerlinData.ENABLED, MerlinData.VISIBILITY });

	/** Timing of the car at one level. */
	public static class LevelData implements Serializable {
		private static final long serialVersionUID = 1L;

		public final UnitDouble openTime, closeTime, pickupTime, dischargeTime, delay;

		public LevelData(UnitDouble openTime, UnitDouble closeTime, UnitDouble pickupTime, UnitDouble dischargeTime, UnitDouble delay) {
			this.openTime = openTime;
			this.closeTime = closeTime;
			this.pickupTime = pickupTime;
			this.dischargeTime = dischargeTime;
			this.delay = delay;
		}
	}

	private static final UnitDouble ZERO = new UnitDouble(0, SI.SECOND);
	private static final LevelData DEFAULT_LEVEL = new LevelData(ZERO, ZERO, ZERO, ZERO, ZERO);

	private ElevatorRoom d_discharge;
	private ElevatorRoom d_init;
	private UnitDouble d_openDelay = new UnitDouble(2, SI.SECOND);
	private UnitDouble d_closeDelay = new UnitDouble(2, SI.SECOND);
	/** Capacity of the car in persons. */
	private UnitDouble d_nominalLoad = SIUS.newud(10, 9);
	private UnitDouble d_callDistance = new UnitDouble(0, SI.METER);
	private boolean d_doubleDeck;
	private boolean d_enabled = true;
	private List<Floor> d_floorPriority = new ArrayList<>();
	private Map<ElevatorRoom, LevelData> d_levels = new LinkedIdentityHashMap<>();

	public Elevator(String name) {
		super(name);
	}

	/**
	 * How many occupants of standard size (a 0.4558 m wide body) the car area holds per person of nominal load: above 1
	 * the car has room to spare, below 1 it is crowded at full load.
	 */
	public static double getSizeFactorFromLoad(UnitDouble area, double persons) {
		double body = Math.PI * 0.2279 * 0.2279;
		return area.getValue(SI.METER.pow(2)) / (persons * body);
	}

	/** The level occupants are taken to; the first level if none was chosen. */
	public ElevatorRoom getDischargeRoom() {
		if (d_discharge == null || !getDeepMembers(ElevatorRoom.class).contains(d_discharge)) {
			List<ElevatorRoom> rooms = getDeepMembers(ElevatorRoom.class);
			return rooms.isEmpty() ? null : rooms.get(0);
		}
		return d_discharge;
	}

	public void setDischargeRoom(ElevatorRoom room) {
		d_discharge = room;
		changedEvt();
	}

	/** The level the car waits at when the simulation starts (the discharge level by default). */
	public ElevatorRoom getInitRoom() {
		return d_init != null ? d_init : getDischargeRoom();
	}

	public void setInitRoom(ElevatorRoom room) {
		d_init = room;
		changedEvt();
	}

	public UnitDouble getOpenDelay() {
		return d_openDelay;
	}

	public UnitDouble getCloseDelay() {
		return d_closeDelay;
	}

	public UnitDouble getNominalLoad() {
		return d_nominalLoad;
	}

	public UnitDouble getCallDistance() {
		return d_callDistance;
	}

	public boolean isDoubleDeck() {
		return d_doubleDeck;
	}

	/** Floors served first, highest priority first. */
	public List<Floor> getFloorPriority() {
		return d_floorPriority;
	}

	public LevelData getLevelData(ElevatorRoom level) {
		return d_levels.getOrDefault(level, DEFAULT_LEVEL);
	}

	public void setLevelData(ElevatorRoom level, LevelData data) {
		d_levels.put(level, data);
		changedEvt();
	}

	public boolean isEnabled() {
		return d_enabled;
	}

	public void setEnabled(boolean enabled) {
		if (d_enabled != enabled) {
			d_enabled = enabled;
			changedEvt(MerlinData.ENABLED, MerlinData.VISIBILITY);
		}
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return null;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		return property == MerlinData.ENABLED ? (Object) d_enabled : super.getProperty(property);
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == MerlinData.ENABLED)
			setEnabled((Boolean) value);
		else
			super.setProperty(property, value);
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof Elevator))
			return;
		Elevator e = (Elevator) obj;
		pauseUpdates();
		super.restoreFrom(obj);
		d_discharge = e.d_discharge;
		d_init = e.d_init;
		d_openDelay = e.d_openDelay;
		d_closeDelay = e.d_closeDelay;
		d_nominalLoad = e.d_nominalLoad;
		d_callDistance = e.d_callDistance;
		d_doubleDeck = e.d_doubleDeck;
		d_floorPriority = new ArrayList<>(e.d_floorPriority);
		d_levels = new LinkedIdentityHashMap<>(e.d_levels);
		setEnabled(e.d_enabled);
		changedEvt();
		resumeUpdates();
	}

	@Override
	public Object getRestoreObj() {
		Elevator e = (Elevator) super.getRestoreObj();
		e.d_floorPriority = new ArrayList<>(d_floorPriority);
		e.d_levels = new LinkedIdentityHashMap<>(d_levels);
		return e;
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Elevator");
	}
}
