/*
 * Keeps door-to-goal estimates usable while background threads recompute them after the doors
 * change. resetDoors moves every memoized entry into an expired map and wakes the workers. Each
 * worker takes one key at a time and recomputes it through the base class while holding the read
 * lock. pauseWorkers and resumeWorkers take and release the write lock, so a caller can change
 * shared state only after any job in progress finishes. Lookups prefer fresh memo entries, then
 * stale expired ones, then a full computation.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.sim.KB;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

public final class EstimateRealtime extends Estimate {
	private static final long serialVersionUID = 1L;

	private final ReadWriteLock d_rwLock;
	private final Map<DoorToGoalKey, DoorToGoalPair> d_expiredCacheEntries = new HashMap<DoorToGoalKey, DoorToGoalPair>();

	public EstimateRealtime(KB kb) {
		super(kb);
		d_rwLock = new ReentrantReadWriteLock();

		// Half the processors, at least one: 8 processors give 4 workers, 1 gives 1.
		int n = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
		for (int i = 0; i < n; ++i) {
			Thread t = new Thread(new Worker(), "CacheWorker-" + (i+1));

			t.setPriority(Thread.NORM_PRIORITY - 1);
			t.start();
		}
		// The one-element array serves as the monitor and records which thread holds the write
		// lock.
		d_writeLockOwner = new Thread[] { null };
	}

	private Thread[] d_writeLockOwner;

	public void pauseWorkers() {
		synchronized (d_writeLockOwner) {
			assert (d_writeLockOwner[0] == null || d_writeLockOwner[0] == Thread.currentThread());
	
			d_rwLock.writeLock().lock();
			d_writeLockOwner[0] = Thread.currentThread();
		}
	}

	public void resumeWorkers() {
		synchronized (d_writeLockOwner) {
			assert(d_writeLockOwner[0] == Thread.currentThread());
	
			d_rwLock.writeLock().unlock();
			d_writeLockOwner[0] = null;
		}
	}

	public void resetDoors(KB.KbExclusive kb) {
		// The caller must already hold the lock from pauseWorkers. Old entries stay readable
		// through getDoorToGoalPair until a worker replaces them.
		assert(d_writeLockOwner[0] == Thread.currentThread());
		// put cachedEntries into expired set
		if (!memo_doorToDoorDistance.isEmpty()) {
			d_expiredCacheEntries.putAll(memo_doorToDoorDistance);
			memo_doorToDoorDistance.clear();
			synchronized (d_expiredCacheEntries) {
				d_expiredCacheEntries.notifyAll();
			}
		}
	}

	/**
	 * The counter is static, so it is shared by all instances. It limits markMeshDirty calls to
	 * once per 1000 jobs, or once when the queue empties.
	 */
	private static int[] JOBS_DONE_SINCE_LAST_CHANGEID = { 0 };

	private class Worker implements Runnable {
		public Worker() {
		}

		@Override
		public void run() {
			while (true) {
				synchronized (d_expiredCacheEntries) {
					// Waking does not guarantee work, since another worker may take the entry
					// first; the map is checked again under the lock below.
					if (d_expiredCacheEntries.isEmpty()) {
						try {
							d_expiredCacheEntries.wait();
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// The read lock covers the whole recomputation, so pauseWorkers waits for any job
				// in progress.
				d_rwLock.readLock().lock();
				
				DoorToGoalKey key = null;
				boolean iGotTheLastOne = false;
				synchronized (d_expiredCacheEntries) {
					if (!d_expiredCacheEntries.isEmpty()) {
						key = d_expiredCacheEntries.keySet().iterator().next();
						d_expiredCacheEntries.remove(key);
						iGotTheLastOne = d_expiredCacheEntries.isEmpty();
					}
				}
				if (key != null) {
					Future<DoorToGoalValue> future = EstimateRealtime.super.doorToGoalDistance(key.doorStart, key.goal, key.roomOrigin, key.pathFilter);
					try {
						future.get();
					}
					catch (Throwable t) {
						// The read lock is released before the worker thread dies, so a later
						// pauseWorkers does not block forever.
						d_rwLock.readLock().unlock();
						throw new RuntimeException(t);
					}
					synchronized (EstimateRealtime.JOBS_DONE_SINCE_LAST_CHANGEID) {
						EstimateRealtime.JOBS_DONE_SINCE_LAST_CHANGEID[0]++;
						// For example, the 1000th job since the last reset, or the job that
						// empties the queue, marks the mesh dirty and zeroes the count.
						if (iGotTheLastOne || 1000 <= EstimateRealtime.JOBS_DONE_SINCE_LAST_CHANGEID[0]) {
							getKB().markMeshDirty(false);
							EstimateRealtime.JOBS_DONE_SINCE_LAST_CHANGEID[0] = 0;
							if (iGotTheLastOne)
								System.out.println("estimate updates completed");
						}
					}
				}

				d_rwLock.readLock().unlock();
			}
		}
	}

	protected DoorToGoalPair getDoorToGoalPair(ANode doorStart, PathGen.IPathGoal goal, ANode roomOrigin, Predicate<PathChange> pathFilter) {
		DoorToGoalKey key = new DoorToGoalKey(doorStart, goal, roomOrigin, pathFilter);
		/* poll each cache in order:
		 * memo_doorToDoorDistance
		 * expired
		 */
		Map<DoorToGoalKey, DoorToGoalPair>[] caches = new Map[] { memo_doorToDoorDistance, d_expiredCacheEntries };
		for (Map<DoorToGoalKey, DoorToGoalPair> cache : caches) {
			DoorToGoalPair pair;
			synchronized (cache) {
				if (cache.containsKey(key))
					pair = cache.get(key);
				else {
					continue;
				}
			}
			return pair;
		}
		return super.getDoorToGoalPair(doorStart, goal, roomOrigin, pathFilter);
	}
}
