/* Stand-in for the maker's library class thunderheadeng.util.mtproc.MTListProcessor (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util.mtproc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/** Processes the items of a list on several threads of a pool; process returns when all are done. */
public class MTListProcessor<T> {
    private final int d_numThreads;
    private final MTProcessor.Schedule d_schedule;
    private final MTListProcessorPool d_pool;
    private List<? extends T> d_list;

    public MTListProcessor(int numThreads, MTProcessor.Schedule schedule, MTListProcessorPool pool) {
        d_numThreads = Math.max(1, numThreads);
        d_schedule = schedule;
        d_pool = pool;
    }

    public void setList(List<? extends T> list) {
        d_list = list;
    }

    /** Runs proc on every item; the first failure is thrown (wrapped) once all threads have stopped. */
    public void process(MTProcessor.IProc<? super T> proc) throws ExecutionException {
        final List<? extends T> list = d_list;
        final int n = list.size(), threads = Math.min(d_numThreads, n);
        if (threads <= 1) {
            for (int i = 0; i < n; i++)
                proc.process(list.get(i), 0, i);
            return;
        }
        final AtomicInteger next = new AtomicInteger();
        List<Future<?>> futures = new ArrayList<>(threads);
        for (int t = 0; t < threads; t++) {
            final int thread = t;
            futures.add(d_pool.d_executor.submit(() -> {
                if (d_schedule == MTProcessor.Schedule.STATIC) {
                    for (int i = thread; i < n; i += threads)
                        proc.process(list.get(i), thread, i);
                } else {
                    for (int i = next.getAndIncrement(); i < n; i = next.getAndIncrement())
                        proc.process(list.get(i), thread, i);
                }
            }));
        }
        ExecutionException first = null;
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (ExecutionException e) {
                if (first == null)
                    first = e;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ExecutionException(e);
            }
        }
        if (first != null)
            throw first;
    }
}
