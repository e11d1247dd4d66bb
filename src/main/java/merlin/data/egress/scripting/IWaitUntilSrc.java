/*
 * Describes when a waiting occupant may continue, in one of three forms: a single wait-time curve,
 * a list of go-time curves, or an initial time plus a repeating interval. Each form is a
 * serializable value whose equality requires the exact same class and equal curves. The static
 * converters turn any form into a chosen one. Data the target form cannot hold is dropped, and
 * data it needs but the source lacks is filled with defaults. A form that is already the requested
 * one is returned as the same instance.
 */
package merlin.data.egress.scripting;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import merlin.data.stat.CurveUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;

public interface IWaitUntilSrc {
	
	/**
	 * Holds a single curve. Subclasses never compare equal to this class, because equals checks
	 * that the classes are identical.
	 */
	class SimpleWaitUntilSrc implements IWaitUntilSrc, Serializable {
		static final long serialVersionUID = 1059401209432914162L;
		
		public final ICurve d_waitTime;
		public SimpleWaitUntilSrc(ICurve waitTime) {this.d_waitTime = waitTime;}
		@Override
		public int hashCode() {
			int hash = 7;
			return 31 * hash + theUtil.hashCode(d_waitTime);
		}
		@Override
		public boolean equals(final Object comparable) {
			return 	comparable != null &&
					this.getClass() == comparable.getClass() &&
					this.d_waitTime.equals(((SimpleWaitUntilSrc) comparable).d_waitTime);
		}
	}
	
	class ListedWaitUntilSrc implements IWaitUntilSrc, Serializable {
		static final long serialVersionUID = 1L;
		public final List<ICurve> d_goTimes;
		public ListedWaitUntilSrc(final List<ICurve> goTimes) {
			// The stored list is an unmodifiable view, so this object cannot change it, but later
			// changes to the caller's list still show through.
			this.d_goTimes = Collections.unmodifiableList(goTimes);
		}
		@Override
		public int hashCode() {
			int hash = 7;
			return 31 * hash + theUtil.hashCode(d_goTimes);
		}
		@Override
		public boolean equals(final Object comparable) {
			return 	comparable != null &&
					this.getClass() == comparable.getClass() &&
					this.d_goTimes.equals(((ListedWaitUntilSrc) comparable).d_goTimes);
		}
	}
	
	class CycledWaitUntilSrc implements IWaitUntilSrc, Serializable {
		static final long serialVersionUID = 1L;
		
		public final ICurve d_initialTime;
		public final ICurve d_intervalTime;
		public CycledWaitUntilSrc(final ICurve initTime, final ICurve intervalTime) {
			this.d_initialTime = initTime;
			this.d_intervalTime = intervalTime;
		}
		@Override
		public int hashCode() {
			int hash = 7;
			// Mixes the interval first and then the initial time, so swapping the two curves
			// normally gives a different hash.
			hash = 31 * hash + theUtil.hashCode(d_intervalTime);
			hash = 31 * hash + theUtil.hashCode(d_initialTime);
			return hash;
		}
		@Override
		public boolean equals(final Object comparable) {
			return comparable != null
					&& this.getClass() == comparable.getClass()
					&& this.d_initialTime.equals(((CycledWaitUntilSrc) comparable).d_initialTime)
					&& this.d_intervalTime.equals(((CycledWaitUntilSrc) comparable).d_intervalTime);
		}
	}
	
	/**
	 * A cycled source keeps only its initial time and loses the interval. A listed source keeps
	 * only its first curve, or zero seconds if the list is empty. Any other type trips the assert
	 * when assertions are enabled and otherwise returns null.
	 */
	static SimpleWaitUntilSrc convertToSimple(final IWaitUntilSrc oldSrc) {
		if (oldSrc instanceof CycledWaitUntilSrc)
			return new SimpleWaitUntilSrc(((CycledWaitUntilSrc) oldSrc).d_initialTime);
		else if (oldSrc instanceof ListedWaitUntilSrc) {
			ICurve waitTime = ((ListedWaitUntilSrc) oldSrc).d_goTimes.stream().findFirst()
				.orElse(new ConstantCurve(new UnitDouble(0.0, SI.SECOND)));
			return new SimpleWaitUntilSrc(waitTime);
		}
		else if (oldSrc instanceof SimpleWaitUntilSrc)
			return (SimpleWaitUntilSrc) oldSrc;
		else assert false;
		return null;
	}
	
	static ListedWaitUntilSrc convertToList(final IWaitUntilSrc oldSrc) {
		if (oldSrc instanceof CycledWaitUntilSrc) {
			ICurve initTime = ((CycledWaitUntilSrc) oldSrc).d_initialTime;
			// The single time is passed through CurveUtil.toConstantCurve and placed in a
			// one-element fixed-size list.
			return new ListedWaitUntilSrc(Arrays.asList(CurveUtil.toConstantCurve(initTime, 1)));
		}
		else if (oldSrc instanceof ListedWaitUntilSrc)
			return (ListedWaitUntilSrc) oldSrc;
		else if (oldSrc instanceof SimpleWaitUntilSrc)
			return new ListedWaitUntilSrc(Arrays.asList(CurveUtil.toConstantCurve(
					((SimpleWaitUntilSrc) oldSrc).d_waitTime, 1)));
		else assert false;
		return null;
	}
	
	static CycledWaitUntilSrc convertToIntervals(final IWaitUntilSrc oldSrc) {
		// We need to select a default interval; supply something semi-reasonable
		final UnitDouble intervalTime = new UnitDouble(5.0, SI.SECOND);
		if (oldSrc instanceof ListedWaitUntilSrc) {
			// Only the first listed time survives as the initial time, and an empty list starts at
			// 0 s.
			ICurve time = ((ListedWaitUntilSrc) oldSrc).d_goTimes.stream().findFirst()
					.orElse(new ConstantCurve(new UnitDouble(0.0, SI.SECOND)));
			return new CycledWaitUntilSrc(time, new ConstantCurve(intervalTime));
		}
		else if (oldSrc instanceof CycledWaitUntilSrc)
			return (CycledWaitUntilSrc) oldSrc;
		else if (oldSrc instanceof SimpleWaitUntilSrc)
			return new CycledWaitUntilSrc(((SimpleWaitUntilSrc) oldSrc).d_waitTime, new ConstantCurve(intervalTime));
		else assert false;
		return null;
	}
}
