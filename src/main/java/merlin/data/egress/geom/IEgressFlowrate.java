package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.units.UnitDouble;

/** The flow rate setting of a door: unlimited, or limited to a maximum (occupants per second). */
public interface IEgressFlowrate extends Serializable {
	/** No limit but what the occupants' movement gives. */
	IEgressFlowrate UNLIMITED = new Unlimited();

	final class Unlimited implements IEgressFlowrate {
		private static final long serialVersionUID = 1L;

		private Object readResolve() {
			return UNLIMITED;
		}
	}

	final class Limited implements IEgressFlowrate {
		private static final long serialVersionUID = 1L;

		/** At most this many occupants per second pass. */
		public final UnitDouble maxVal;

		public Limited(UnitDouble maxVal) {
			this.maxVal = maxVal;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Limited && Objects.equals(maxVal, ((Limited) o).maxVal);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(maxVal);
		}
	}
}
