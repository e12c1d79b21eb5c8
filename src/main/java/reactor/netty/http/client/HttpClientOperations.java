/*
 * Hooks the lifecycle of one HTTP client exchange to record an httpc stat. beforeMarkSentHeaders
 * starts the stat and stores it in the VALVADEX_HTTPC channel attribute. onInboundNext ends it
 * when an HttpResponse arrives, and onInboundClose or onInboundCancel end it with an IOException
 * if no response came. The VALVADEX_TRACECONTEXT attribute is written by HttpClientChainerModern's
 * doOnRequest stage and read here as a fallback ctx. Every hook runs its instrumentation inside
 * try/catch before OriginMethod.call(), so an instrumentation error is logged and the original
 * still runs.
 */
package reactor.netty.http.client;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;

import java.io.IOException;
import java.net.InetSocketAddress;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactornetty10.ReactorNetty10Helper;

@Weaving
public abstract class HttpClientOperations {
    public abstract Channel channel();

    public abstract InetSocketAddress address();

    public abstract String uri();

    public abstract HttpHeaders requestHeaders();

    // 헤더 전송 직전에 httpc 를 시작하고 mtrace 헤더를 주입한 뒤 stat 을 channel attr 에 보관한다.
    protected void beforeMarkSentHeaders() {
        try {
            doBeforeMarkSentHeaders();
        } catch (Throwable t) {
            ReactorNetty10Helper.error("reactor beforeMarkSentHeaders", t);
        }
        // The original runs after the instrumentation, so the mtrace headers injected by start are
        // already in requestHeaders() when it proceeds.
        OriginMethod.call();
    }

    private void doBeforeMarkSentHeaders() {
        Channel ch = channel();
        // A stat already on the channel means start ran and no response, close or cancel has
        // cleared it yet. Skipping keeps one stat per exchange.
        if (ch != null && ch.attr(ReactorNetty10Helper.VALVADEX_HTTPC).get() != null) {
            ReactorNetty10Helper.debug("reactor: idempotent-skip");
            return;
        }
        InetSocketAddress addr = address();
        // An unresolved address (getAddress() null) gives a null host, which makes start skip. A
        // missing address gives port 0.
        String host = (addr != null && addr.getAddress() != null) ? addr.getHostString() : null;
        int port = (addr != null) ? addr.getPort() : 0;
        String url = uri();
        HttpHeaders headers = requestHeaders();
        // A thread without a ctx of its own uses the one that doOnRequest stashed on the channel,
        // attached for start() only.
        Object stashed = (ch != null && TraceContextManager.getLocalContext() == null)
                ? ch.attr(ReactorNetty10Helper.VALVADEX_TRACECONTEXT).get() : null;
        // Attach happens only when the stash really holds a TraceContext. The finally detaches it
        // even if start throws, so the borrowed ctx does not stay on this thread.
        boolean attached = stashed instanceof TraceContext;
        if (attached) TraceContextManager.attach((TraceContext) stashed);
        Object stat;
        try {
            stat = ReactorNetty10Helper.start(host, port, url, headers, "ReactorNetty");
        } finally {
            if (attached) TraceContextManager.detach();
        }
        // stat is null when tracing is off, the host is unknown, no ctx exists, or startHttpCall
        // declined. Nothing is stored then, and the later hooks find nothing to end.
        if (ch != null && stat != null) {
            ch.attr(ReactorNetty10Helper.VALVADEX_HTTPC).set(stat);
        }
    }

    // 응답 도착 시점에 stat 을 종료하고 channel 에 보관한 traceContext 를 비운다.
    protected void onInboundNext(ChannelHandlerContext ctx, Object msg) {
        try {
            doOnInboundNext(ctx, msg);
        } catch (Throwable t) {
            ReactorNetty10Helper.error("reactor onInboundNext", t);
        }
        OriginMethod.call();
    }

    private void doOnInboundNext(ChannelHandlerContext ctx, Object msg) {
        if (!(msg instanceof HttpResponse)) {
            return;
        }
        // ctx 가 없으면 operations 자신의 channel 을 사용한다.
        Channel ch = (ctx != null) ? ctx.channel() : channel();
        if (ch == null) {
            return;
        }
        // getAndSet(null) takes the stat and clears it in one step. A later close or cancel on the
        // same channel then reads null and does not end the same stat twice.
        Object stat = ch.attr(ReactorNetty10Helper.VALVADEX_HTTPC).getAndSet(null);
        if (stat == null) {
            return;
        }
        HttpResponse resp = (HttpResponse) msg;
        // The response status is passed straight through, for example code 404 with reason "Not
        // Found", and no error.
        ReactorNetty10Helper.end(stat, resp.status().code(), resp.status().reasonPhrase(), null);
        // Clearing the stashed ctx means a later exchange on this channel cannot pick up this
        // request's trace context.
        ch.attr(ReactorNetty10Helper.VALVADEX_TRACECONTEXT).set(null);
    }

    // 응답 전에 연결이 닫히면 보관된 stat 을 오류로 종료한다.
    protected void onInboundClose() {
        try {
            drainStashOnClose("reactor inbound closed before response", "onInboundClose");
        } catch (Throwable t) {
            ReactorNetty10Helper.error("reactor onInboundClose", t);
        }
        OriginMethod.call();
    }

    // 응답 전에 cancel 된 경우 보관된 stat 을 오류로 종료한다.
    protected void onInboundCancel() {
        try {
            drainStashOnClose("reactor inbound cancelled before response", "onInboundCancel");
        } catch (Throwable t) {
            ReactorNetty10Helper.error("reactor onInboundCancel", t);
        }
        OriginMethod.call();
    }

    /**
     * Shared by the close and cancel hooks. It ends the stat with status 0, no reason and an
     * IOException carrying the given reason. via only labels the debug line.
     */
    private void drainStashOnClose(String reason, String via) {
        Channel ch = channel();
        if (ch == null) return;
        Object stat = ch.attr(ReactorNetty10Helper.VALVADEX_HTTPC).getAndSet(null);
        if (stat == null) return;
        ReactorNetty10Helper.end(stat, 0, null, new IOException(reason));
        ch.attr(ReactorNetty10Helper.VALVADEX_TRACECONTEXT).set(null);
        ReactorNetty10Helper.debug("reactor " + via + ": cleanup-end");
    }

}
