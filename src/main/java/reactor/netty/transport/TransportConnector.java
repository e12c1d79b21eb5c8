/*
 * Instruments the transport connect step so that a connection failure is still recorded against
 * the caller's trace. connect reads the calling thread's trace ctx before invoking the original.
 * It then attaches a doOnError handler to the returned Mono that carries that captured ctx with
 * the remote host and port. If the error fires on a thread without that ctx, startError attaches
 * it for the duration of the record. Each helper catches its own failures and falls back to the
 * undecorated Mono.
 */
package reactor.netty.transport;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoop;
import io.netty.resolver.AddressResolverGroup;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.Consumer;

import reactor.core.publisher.Mono;
import reactor.util.context.ContextView;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactornetty10.ReactorNetty10Helper;

@Weaving
public abstract class TransportConnector {
    // connect 실패 시 캡처해 둔 trace ctx 로 오류 httpc 를 남긴다.
    private static final class ValvadexMonoErrorHandler implements Consumer<Throwable> {
        /**
         * Host, port and ctx are fixed when connect is called, because the handler may run later
         * on another thread.
         */
        private final String host;
        private final int    port;
        private final TraceContext ctx;

        ValvadexMonoErrorHandler(String host, int port, TraceContext ctx) {
            this.host = host;
            this.port = port;
            this.ctx  = ctx;
        }

        @Override
        public void accept(Throwable thr) {
            try {
                // No request path exists at connect time, so "/" is recorded as the URL.
                ReactorNetty10Helper.startError(host, port, "/", ctx, thr);
            } catch (Throwable t) {
                ReactorNetty10Helper.error("transport ValvadexMonoErrorHandler", t);
            }
        }
    }

    public static Mono<Channel> connect(TransportConfig config,
                                        SocketAddress remoteAddress,
                                        AddressResolverGroup<?> resolverGroup,
                                        ChannelInitializer<Channel> channelInitializer,
                                        EventLoop eventLoop,
                                        ContextView contextView) {
        // 원본 호출 전에 현재 스레드의 trace ctx 를 캡처한다.
        TraceContext capturedCtx = safeGetLocalContext();
        // The capture comes first because the thread that later signals the error may carry no ctx
        // of its own.
        Mono<Channel> result = (Mono<Channel>) OriginMethod.call();
        return safeDecorate(result, capturedCtx, remoteAddress);
    }

    /**
     * Returns null if the ctx lookup throws, and decorate then leaves the Mono as it is.
     */
    private static TraceContext safeGetLocalContext() {
        TraceContext result = null;
        try {
            result = TraceContextManager.getLocalContext();
        } catch (Throwable t) {
            ReactorNetty10Helper.error("transport getLocalContext", t);
        }
        return result;
    }

    /**
     * On any failure the original Mono is returned, so the connect itself is unaffected.
     */
    private static Mono<Channel> safeDecorate(Mono<Channel> mono,
                                              TraceContext ctx,
                                              SocketAddress remoteAddress) {
        Mono<Channel> result = mono;
        try {
            result = decorate(mono, ctx, remoteAddress);
        } catch (Throwable t) {
            ReactorNetty10Helper.error("transport safeDecorate", t);
        }
        return result;
    }

    private static Mono<Channel> decorate(Mono<Channel> mono,
                                          TraceContext ctx,
                                          SocketAddress remoteAddress) {
        // Without a captured ctx there is no trace to record into, so no handler is added. A null
        // Mono is returned unchanged.
        if (mono == null || ctx == null) return mono;
        String h;
        int p;
        // A non-inet address uses its toString() as host and port 0. A null address gives an empty
        // host, which startError records as "unknown".
        if (remoteAddress instanceof InetSocketAddress) {
            InetSocketAddress addr = (InetSocketAddress) remoteAddress;
            h = addr.getHostString();
            p = addr.getPort();
        } else {
            h = (remoteAddress == null) ? "" : remoteAddress.toString();
            p = 0;
        }
        Mono<Channel> result = mono;
        try {
            // doOnError only observes the error signal, and the error still reaches the
            // subscriber.
            result = mono.doOnError(new ValvadexMonoErrorHandler(h, p, ctx));
        } catch (Throwable t) {
            ReactorNetty10Helper.error("transport doOnError", t);
        }
        return result;
    }
}
