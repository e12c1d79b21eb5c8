// Stand-in for the valvadex agent, which can't be had: the mtrace settings and the names of the headers that carry it.
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public final class ConfMTrace {
    public static boolean mtrace_enabled;
    public static boolean stat_mtrace_enabled;
    public static boolean mtid_mtrace_enabled;
    public static boolean mtrace_traceparent_enabled;

    public static String _trace_mtrace_poid_key = "x-valvadex-poid";
    public static String _trace_mtrace_spec_key1 = "x-valvadex-spec";
    public static String _trace_mtrace_caller_key = "x-valvadex-caller";
    public static String _trace_mtrace_traceparent_key = "traceparent";

    static {
        config();
        ConfObserver.add("mtrace", new Runnable() {
            @Override
            public void run() {
                config();
            }
        });
    }

    private ConfMTrace() {}

    private static void config() {
        Configure conf = Configure.getInstance();
        mtrace_enabled = conf.getBoolean("mtrace_enabled", true);
        stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", true);
        mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
        mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", true);
    }
}
