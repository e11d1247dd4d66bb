package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import merlin.Intl;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** How many occupants a room is filled with: a fixed count, or a density (an IOccArea, area per occupant). */
public class Occupancy implements Serializable {
	private static final long serialVersionUID = 1L;

	public final IOccCount count;

	public Occupancy(IOccCount count) {
		this.count = count;
	}

	/** The density the room is filled with, or the registry's default when it is filled with a count. */
	public IOccArea getOccDensity(OccAreas areas) {
		return count instanceof IOccArea ? (IOccArea) count : areas.DEFAULT;
	}

	/** A named area per occupant. */
	public static class OccArea implements IOccArea {
		private static final long serialVersionUID = 1L;

		private final String d_name;
		private final UnitDouble d_area;

		public OccArea(String name, UnitDouble area) {
			d_name = name;
			d_area = area;
		}

		@Override
		public String getName() {
			return d_name;
		}

		@Override
		public UnitDouble getArea() {
			return d_area;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof OccArea && Objects.equals(d_name, ((OccArea) o).d_name) && Objects.equals(d_area, ((OccArea) o).d_area);
		}

		@Override
		public int hashCode() {
			return Objects.hash(d_name, d_area);
		}

		@Override
		public String toString() {
			return d_name;
		}
	}

	/** The occupant densities offered for rooms (common occupant load factors), and the default meaning "none". */
	public static class OccAreas implements Serializable {
		private static final long serialVersionUID = 1L;

		public final IOccArea DEFAULT = new OccArea(Intl.intl("None"), new UnitDouble(0, SI.METER.pow(2)));
		private final List<IOccArea> d_areas = new ArrayList<>();

		public OccAreas() {
			add(Intl.intl("Assembly, standing"), 0.46);
			add(Intl.intl("Assembly, concentrated"), 0.65);
			add(Intl.intl("Assembly, unconcentrated"), 1.39);
			add(Intl.intl("Classroom"), 1.86);
			add(Intl.intl("Mercantile"), 2.79);
			add(Intl.intl("Business"), 9.29);
			add(Intl.intl("Residential"), 18.58);
		}

		private void add(String name, double m2) {
			d_areas.add(new OccArea(name, new UnitDouble(m2, SI.METER.pow(2))));
		}

		public boolean isDefault(IOccArea area) {
			return area == DEFAULT;
		}

		/** The smallest area per occupant offered (the highest density). */
		public UnitDouble getMinDensity() {
			UnitDouble min = d_areas.get(0).getArea();
			for (IOccArea a : d_areas)
				if (a.getArea().getValue(SI.METER.pow(2)) < min.getValue(SI.METER.pow(2)))
					min = a.getArea();
			return min;
		}

		public UnitDouble getMaxDensity() {
			UnitDouble max = d_areas.get(0).getArea();
			for (IOccArea a : d_areas)
				if (a.getArea().getValue(SI.METER.pow(2)) > max.getValue(SI.METER.pow(2)))
					max = a.getArea();
			return max;
		}
	}
}
