/*
 * Adds two stages to an HttpClient that carry the caller's trace context to the connection
 * channel. The mapConnect stage reads the thread-local ctx and writes it into the Reactor Context
 * of the connect Mono. When the request is sent, the doOnRequest stage reads that ctx back from
 * the request's currentContextView and stores it in the channel's VALVADEX_TRACECONTEXT attribute.
 * HttpClientOperations then uses it when the thread sending the headers has no ctx of its own.
 */
package valvadex.reactornetty10;

import io.netty.channel.Channel;

import java.util.function.BiConsumer;
import java.util.function.Function;

import reactor.core.publisher.Mono;
import reactor.netty.Connection;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.HttpClientRequest;
import reactor.util.context.Context;
import reactor.util.context.ContextView;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

final class HttpClientChainerModern {

    // mapConnect: 현재 trace ctx 를 reactor Context 에 저장
    private static final class WtpMapConnect implements Function<Mono<? extends Connection>, Mono<? extends Connection>> {
        @Override public Mono<? extends Connection> apply(Mono<? extends Connection> mono) {
            if (mono == null) return mono;
            Mono<? extends Connection> result = mono;
            try {
                // The ctx comes from the thread that applies the mapping. With none, the Mono is
                // returned unwritten and the doOnRequest stage later finds nothing to stash.
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx == null) {
                    ReactorNetty10Helper.debug("HttpClient mapConnect: skip-no-ctx");
                } else {
                    ReactorNetty10Helper.debug("HttpClient mapConnect: captured txid=" + ctx.txid);
                    // contextWrite puts the ctx under WtpContextKey.TRACE_CONTEXT in the
                    // subscriber Context. That is what currentContextView exposes to the
                    // doOnRequest stage.
                    result = mono.contextWrite(Context.of(WtpContextKey.TRACE_CONTEXT, ctx));
                }
            } catch (Throwable t) {
                ReactorNetty10Helper.error("HttpClient mapConnect", t);
            }
            return result;
        }
    }

    // doOnRequest: currentContextView 에서 trace ctx 를 꺼내 connection channel attr 에 저장.
    private static final class WtpStashOnRequest implements BiConsumer<HttpClientRequest, Connection> {
        @Override public void accept(HttpClientRequest req, Connection conn) {
            try {
                if (req == null || conn == null) return;
                ContextView view = req.currentContextView();
                if (view == null) return;
                // The null default avoids an exception when the key is absent. Values that are not
                // a TraceContext are ignored.
                Object obj = view.getOrDefault(WtpContextKey.TRACE_CONTEXT, null);
                if (!(obj instanceof TraceContext)) return;
                TraceContext ctx = (TraceContext) obj;
                Channel ch = conn.channel();
                if (ch == null) return;
                // Stored on the channel because beforeMarkSentHeaders reads it from there.
                ch.attr(ReactorNetty10Helper.VALVADEX_TRACECONTEXT).set(ctx);
                ReactorNetty10Helper.debug("HttpClient doOnRequest: stashed txid=" + ctx.txid);
            } catch (Throwable t) {
                ReactorNetty10Helper.error("HttpClient doOnRequest", t);
            }
        }
    }

    private HttpClientChainerModern() {}

    static HttpClient chain(HttpClient client) {
        // Each call returns a new configured client, so the caller must use the returned value.
        return client
                .mapConnect(new WtpMapConnect())
                .doOnRequest(new WtpStashOnRequest());
    }
}
