/* Stand-in for the maker's library class thunderheadeng.util.mtproc.MTListProcessorPool (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util.mtproc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Worker threads shared by list processors (daemon threads, created as needed and kept while used). */
public class MTListProcessorPool {
    private static final AtomicInteger s_count = new AtomicInteger();

    final ExecutorService d_executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "MTListProcessor-" + s_count.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
}
