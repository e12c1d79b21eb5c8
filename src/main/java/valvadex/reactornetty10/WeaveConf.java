/*
 * Holds the runtime switches for this weaving plugin. The static initializer reads them from
 * Configure and logs their values once. It then registers an observer that re-reads them whenever
 * the configuration changes. The flags are plain static fields read on each call, so a change
 * takes effect on the next hook invocation.
 */
package valvadex.reactornetty10;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    public static final String TAG = "NettyHttp";
    public static final String weaving_plugin_title = "weaving@reactor-netty-1.0";

    public static boolean trace_netty_http_enabled  = true;
    public static boolean debug_netty_http_enabled  = false;
    /**
     * Set when the load message is first printed.
     */
    private static boolean booted = false;

    static {
        config();
        if (!booted) {
            booted = true;
            Logger.println(TAG, "loaded weaving@reactor-netty-1.0: trace_netty_http_enabled="
                    + trace_netty_http_enabled + " debug_netty_http_enabled="
                    + debug_netty_http_enabled);
        }
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            @Override
            public void run() {
                config();
            }
        });
    }

    /**
     * Missing keys default to tracing on and debug off.
     */
    protected static void config() {
        Configure conf = Configure.getInstance();
        trace_netty_http_enabled = conf.getBoolean("trace_netty_http_enabled", true);
        debug_netty_http_enabled = conf.getBoolean("debug_netty_http_enabled", false);
    }
}
