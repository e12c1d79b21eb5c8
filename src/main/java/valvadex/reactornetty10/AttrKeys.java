/*
 * Defines the two Netty channel attribute keys: one holds the in-flight httpc stat, the other the
 * trace context stashed by the doOnRequest stage.
 */
package valvadex.reactornetty10;

import io.netty.util.AttributeKey;

public class AttrKeys {
    public static final AttributeKey<Object> VALVADEX_HTTPC        = AttributeKey.valueOf("VALVADEX_HTTPC_NETTY");
    public static final AttributeKey<Object> VALVADEX_TRACECONTEXT = AttributeKey.valueOf("VALVADEX_TRACECONTEXT_NETTY");
}
