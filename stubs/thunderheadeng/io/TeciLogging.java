/* Stand-in for the maker's library class thunderheadeng.io.TeciLogging (not available): only the members this project calls, written from their callers. */
package thunderheadeng.io;

import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

public final class TeciLogging {
    private TeciLogging() {
    }

    /** Logs the throwable with its message and stack trace. */
    public static void log(Logger logger, Level level, Throwable t) {
        logger.log(level, String.valueOf(t), t);
    }

    /**
     * Replaces the logger's handlers: records at or above minLevel go to out, those at or above errLevel go to err
     * instead, both written with fmt.
     */
    public static void initToSplitHandler(Logger logger, Level minLevel, Level errLevel, Formatter fmt, PrintStream out,
            PrintStream err) {
        for (Handler h : logger.getHandlers())
            logger.removeHandler(h);
        logger.setLevel(minLevel);
        logger.addHandler(handler(out, fmt, minLevel, r -> r.getLevel().intValue() < errLevel.intValue()));
        logger.addHandler(handler(err, fmt, errLevel, r -> true));
    }

    private static Handler handler(PrintStream s, Formatter fmt, Level level, java.util.function.Predicate<LogRecord> accept) {
        StreamHandler h = new StreamHandler(s, fmt) {
            @Override
            public synchronized void publish(LogRecord r) {
                super.publish(r);
                flush();
            }
        };
        h.setLevel(level);
        h.setFilter(accept::test);
        return h;
    }
}
