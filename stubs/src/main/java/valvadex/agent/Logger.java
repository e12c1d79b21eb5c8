// Stand-in for the valvadex agent, which can't be had: its log, printed to the console.
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Logger {
    private static final Map<String, Long> lastErrors = new ConcurrentHashMap<String, Long>();

    private Logger() {}

    public static void println(String tag, String msg) {
        System.out.println("[" + tag + "] " + msg);
    }

    /**
     * An error is printed with its throwable no more than once per interval for the same message.
     */
    public static void println(String tag, int intervalSec, String msg, Throwable t) {
        long now = System.currentTimeMillis();
        Long last = lastErrors.get(msg);
        if (last != null && now - last < intervalSec * 1000L) return;
        lastErrors.put(msg, now);
        println(tag, msg + ": " + t);
        t.printStackTrace(System.out);
    }
}
