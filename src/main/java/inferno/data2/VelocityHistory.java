package inferno.data2;

import java.util.Objects;

import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class VelocityHistory extends ABoundedHistory<Vector3f> {
	
	static final long serialVersionUID = 1L;
	
	public VelocityHistory(double maxTimeHint, double velocityTol) {
		super(maxTimeHint, velocityTol);
	}
	
	public VelocityHistory(int maxEntriesHint, double velocityTol) {
		super(maxEntriesHint, velocityTol);
	}
	
	public void record(double t, Vector3d vel) {
		super.record(t, new Vector3f((float)vel.x, (float)vel.y, (float)vel.z));
	}
	
	/**
	 * Time-weighted mean: each velocity holds from its entry time until the next entry, and the
	 * newest holds until tCurr. Entries (1,0,0) at t=0 and (3,0,0) at t=2, with tCurr=4 and
	 * tLen=4, give (1*2 + 3*2)/4 = (2,0,0).
	 */
	public Vector3d getAverage(double tCurr, double tLen) {
		if (isEmpty())
			return new Vector3d(0, 0, 0);
	
		// to be most accurate we need to consider a partial entry window that contains the
		//  amount of history we've requested
		double tBegin = tCurr - tLen;
		int beginEntryIx = findEntry(tBegin, true);
		
		if (beginEntryIx == -1)
			beginEntryIx = 0;	// 'all' of the history ranges back past the requested begin time range
		
		int endEntryIx = getCount();
		
		// now we may wish to truncate the beginning T to the oldest entry, in case we are
		//  close to the beginning of time and history is less than the requested window
		tBegin = Math.max(tBegin, getEntry(beginEntryIx).t);
		// Divide by the covered span, not the requested one, so short history is not diluted
		// toward zero.
		tLen = tCurr - tBegin;
		
		final Vector3d result = new Vector3d(0, 0, 0);
		
		// note we may not consume all history to get the most accurate window, just the 
		//  window we need
		for (int n = beginEntryIx; n < endEntryIx; ++n) {
			ABoundedHistory.Entry<Vector3f> entry1 = getEntry(n);

			double t1 = Math.max(entry1.t, tBegin);
			double t2;
			
			if (n < endEntryIx - 1) {
				ABoundedHistory.Entry<Vector3f> entry2 = getEntry(n+1);
				t2 = entry2.t;
			} else {
				t2 = tCurr;
			}
			
			assert t2 >= t1;
			
			double duration = t2 - t1;
			result.x += entry1.val.x * duration;
			result.y += entry1.val.y * duration;
			result.z += entry1.val.z * duration;
		}
		
		// Checked after the loop so a zero span returns early instead of dividing by zero.
		if (tLen <= 0)
			return new Vector3d(getEntry(endEntryIx - 1).val);	// no time window, use the newest velocity
		result.scale(1.0 / tLen);
		
		return result;
	}
	
	@Override
	protected Vector3f combine(Vector3f v1, Vector3f v2) {
		return v2;	// discard older velocities, just keep the newest one
	}
	
	@Override
	protected boolean canAddEntry(ABoundedHistory.Entry<Vector3f> currEntry, double t, Vector3f newVal) {
		// Equal velocities make no new entry; the step integration above still holds because a
		// value lasts until the next change.
		return !Objects.equals(currEntry.val, newVal);
	}
}
