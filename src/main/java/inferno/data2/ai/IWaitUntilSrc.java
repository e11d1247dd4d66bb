package inferno.data2.ai;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.util.stat.ICurve;

/**
 * Generates a time to wait until something is started/finished/whatever. This allows
 * users to have times generated more globally instead of only for a single step. This
 * avoids synchronization issues, too. Although it somewhat complicates usage. Ugh.
 *
 */
public interface IWaitUntilSrc {

	public static final String SIMPLETYPE = "IWaitUntilSrc.SIMPLE";
	public static final String CYCLESRCTYPE = "IWaitUntilSrc.CYCLE";
	public static final String LISTSRCTYPE = "IWaitUntilSrc.LIST";
	
	/**
	 * Returns the type of the wait until source.
	 * 
	 * @return
	 */
	public String getType();

	/**
	 * Generates the wait time for the current set of users of this wait time (e.g. the
	 * people who will be waiting). The simTime is the current simulation time. The
	 * delaySeed is a random seed used to initialize generation of times and thus has the
	 * property that the times will be the same if the same delaySeed is used.
	 *
	 * @param simTime
	 * @param delaySeed
	 *            Random number generator seed to deterministically generate the time
	 * @return
	 */
	public double getWaitTime(double simTime, long delaySeed);
	/**
	 * Returns a source for a simple schedule of a wait until goal.
	 * 
	 * @return
	 */
	public static class SimpleWaitUntilSrc implements IWaitUntilSrc, Serializable {
		static final long serialVersionUID = 1059401209432914162L;
		
		public final ICurve d_waitTime;

		public SimpleWaitUntilSrc(ICurve waitTime) {
			d_waitTime = waitTime;
		}

		@Override
		public double getWaitTime(double simTime, long delaySeed) {
			final Random r = new Random(delaySeed);
			return d_waitTime.getValue(r).get(SI.SECOND);
		}
		
		@Override
		public String getType() {
			return SIMPLETYPE;
		}
	}
	
	/**
	 * Returns a source for a simple schedule that has a set of intervals
	 * at which goal should be updated.
	 * 
	 * @return
	 */
	public static class CycledWaitUntilSrc implements IWaitUntilSrc, Serializable {
		static final long serialVersionUID = 1L;
		
		public final ICurve d_initialTime;
		public final ICurve d_intervalTime;
		public CycledWaitUntilSrc(ICurve initTime, ICurve intervalTime) {
			d_initialTime = initTime;
			d_intervalTime = intervalTime;
		}
		@Override
		public double getWaitTime(double simTime, long delaySeed) {
			final Random r = new Random(delaySeed);
			final double delay = d_initialTime.getValue(r).get(SI.SECOND);
			if (simTime < delay) {
				//we haven't reached the initial time.
				return delay;
			}
			final double interval = d_intervalTime.getValue(r).get(SI.SECOND);
			final double numIntervals = Math.ceil((simTime - delay) / interval);
			return delay + (numIntervals * interval);
		}
		@Override
		public String getType() {
			return CYCLESRCTYPE;
		}
	}
	
	/**
	 * Returns a source for a scheduled list of times to go at. You can find out
	 * when all of the times are important by looping or otherwise checking the list.
	 * 
	 * @return
	 */
	public static class ListedWaitUntilSrc implements IWaitUntilSrc, Serializable {
		static final long serialVersionUID = 1L;
		
		public final List<ICurve> d_goTimes;
		private transient double[] d_maxTimes;
		
		/**
		 * Initializes a listed source with the given times.
		 * 
		 * @param goTimes
		 */
		public ListedWaitUntilSrc(List<ICurve> goTimes) {
			d_goTimes = Collections.unmodifiableList(goTimes);
		}
		
		private synchronized double[] getMaxTimes() {
			if (d_maxTimes != null) {
				return d_maxTimes;
			}
			final double[] times = new double[d_goTimes.size()];
			for (int m = 0; m < d_goTimes.size(); m++) {
				times[m] = d_goTimes.get(m).getMax().get(SI.SECOND);
			}
			d_maxTimes = times;
			return d_maxTimes;
		}

		@Override
		public double getWaitTime(double simTime, long delaySeed) {
			final double[] asTimes = getMaxTimes();
			int ix = Arrays.binarySearch(asTimes, simTime);
			if (ix < 0) {
				ix = -ix - 1;
			}
			//Number of valid waiting times are the size
			if (ix >= d_goTimes.size()) {
				ix = d_goTimes.size() - 1;
			}
			ICurve currentCurve = d_goTimes.get(ix);
			Random r = new Random(delaySeed);
			return currentCurve.getValue(r).getValue(SI.SECOND);
		}
		@Override
		public String getType() {
			return LISTSRCTYPE;
		}
	}
}
