/*
 * Central tracing logic shared by the hooks. start opens an httpc step under the thread's trace
 * ctx and injects mtrace headers. It returns the HttpcContext as an opaque Object, which callers
 * keep on the channel until end closes it with a status or an error. startError records a connect
 * failure by opening and closing a step in one call under a captured ctx. debug output is gated by
 * WeaveConf, error output is not, and both go through Logger with TAG.
 */
package valvadex.reactornetty10;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.util.AttributeKey;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.HttpcStepX;

public class ReactorNetty10Helper {

    /**
     * Aliases of the AttrKeys constants, so hook code reaches both keys through this class.
     */
    public static final AttributeKey<Object> VALVADEX_HTTPC        = AttrKeys.VALVADEX_HTTPC;
    public static final AttributeKey<Object> VALVADEX_TRACECONTEXT = AttrKeys.VALVADEX_TRACECONTEXT;

    /**
     * Passed to Logger.println with every error message.
     */
    private static final int ERROR_INTERVAL_SEC = 10;

    public static void debug(String msg) {
        if (WeaveConf.debug_netty_http_enabled) {
            Logger.println(WeaveConf.TAG, msg);
        }
    }

    public static void error(String msg, Throwable t) {
        Logger.println(WeaveConf.TAG, ERROR_INTERVAL_SEC, msg, t);
    }

    // 현재 스레드의 trace ctx 로 httpc 를 시작한다. ctx 가 없으면 debug 만 남기고 skip.
    public static Object start(String host, int port, String url,
                               HttpHeaders headers, String driver) {
        Object result = null;
        // With tracing disabled, or with no host or ctx, null is returned and callers store
        // nothing.
        if (!WeaveConf.trace_netty_http_enabled) return result;
        if (host == null || host.length() == 0) {
            debug("start: skip unknown host driver=" + driver + " url=" + url);
            return result;
        }
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            debug("start: no-trace driver=" + driver + " " + host + ":" + port + url);
            return result;
        }
        try {
            // A null result means the call was declined. The debug line labels that case
            // closed-or-nested.
            HttpcContext httpcCtx = TxHttpC.startHttpCall(new HttpCallSpec(host, port, url), true);
            if (httpcCtx == null) {
                debug("start: skip driver=" + driver + " " + host + ":" + port + url
                        + " ctx.txid=" + ctx.txid + " ctx.active=" + ctx.active_httpc_hash
                        + " (closed-or-nested)");
                return result;
            }
            HttpcStepX step = httpcCtx.step;
            step.driver = driver;
            // The headers are injected with this step's stepId, so the callee can link back to it.
            injectMtrace(headers, ctx, step);
            debug("start: driver=" + driver + " " + host + ":" + port + url
                    + " txid=" + ctx.txid + " mtid=" + ctx.mtid);
            // The HttpcContext is returned as Object because callers only store it and pass it
            // back to end.
            result = httpcCtx;
        } catch (Throwable t) {
            error("start", t);
        }
        return result;
    }

    // response 도착 / close / cancel 시점에 보관된 stat 을 endHttpc 로 종료.
    public static void end(Object stat, int status, String reason, Throwable thr) {
        if (stat == null) return;
        try {
            TxHttpC.endHttpc(stat, status, reason, thr);
            debug("end: status=" + status + " reason=" + reason
                    + (thr != null ? " thr=" + thr : ""));
        } catch (Throwable t) {
            error("end", t);
        }
    }

    // connect 단계 자체가 실패한 경우 httpc start + endHttpc(thr) 를 한 번에 남긴다.
    // 캡처된 ctx 가 현재 스레드의 ctx 와 다르면 attach/detach 로 감싼다.
    public static void startError(String host, int port, String url,
                                  TraceContext ctx, Throwable thr) {
        if (!WeaveConf.trace_netty_http_enabled) return;
        if (ctx == null || thr == null) return;
        // An empty or null host is recorded as "unknown", so failures with unresolvable addresses
        // still appear.
        String h = (host == null || host.length() == 0) ? "unknown" : host;
        boolean attached = false;
        try {
            TraceContext localCtx = TraceContextManager.getLocalContext();
            // The ctx is compared by reference and attached only when it differs from the
            // thread's. The finally detaches it, including after the early return below.
            if (localCtx != ctx) {
                TraceContextManager.attach(ctx);
                attached = true;
            }
            HttpcContext httpcCtx = TxHttpC.startHttpCall(new HttpCallSpec(h, port, url == null ? "/" : url), true);
            if (httpcCtx == null) {
                debug("startError: skip-closed-or-nested " + h + ":" + port + url + " thr=" + thr);
                return;
            }
            // driver 는 endHttpc 호출 전에 세팅한다.
            HttpcStepX step = httpcCtx.step;
            step.driver = "ReactorNetty";
            // Status 0 and a null reason mirror the close and cancel path, with thr recorded as
            // the failure.
            TxHttpC.endHttpc(httpcCtx, 0, null, thr);
            debug("startError: emitted " + h + ":" + port + url + " thr=" + thr);
        } catch (Throwable t) {
            error("startError", t);
        } finally {
            if (attached) TraceContextManager.detach();
        }
    }

    // mtrace 관련 헤더를 요청 헤더에 주입한다.
    private static void injectMtrace(HttpHeaders headers, TraceContext ctx, HttpcStepX step) {
        try {
            // When mtrace is off or there are no headers, the request goes out unchanged.
            if (!ConfMTrace.mtrace_enabled || headers == null) return;
            TraceHttpc.setRatedMtraceKey(ctx);
            setOrAdd(headers, ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
            if (ConfMTrace.stat_mtrace_enabled) {
                setOrAdd(headers, ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }
            // An mtid of 0 means no multi-transaction id exists, so no caller header is sent.
            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                setOrAdd(headers, ConfMTrace._trace_mtrace_caller_key,
                         ctx.transferMTID_CALLERTX(step.stepId));
            }
            if (ConfMTrace.mtrace_traceparent_enabled) {
                // A null traceparent leaves the header unset.
                String traceparent = ctx.trasferMTID_TRACEPARENT(step.stepId);
                if (traceparent != null) {
                    setOrAdd(headers, ConfMTrace._trace_mtrace_traceparent_key, traceparent);
                }
            }
        } catch (Throwable t) {
            error("inject", t);
        }
    }

    private static void setOrAdd(HttpHeaders headers, String key, String value) {
        // set replaces any existing values, so each injected key ends up with exactly one value. A
        // null value changes nothing.
        if (value == null) return;
        if (headers.contains(key)) {
            headers.set(key, value);
        } else {
            headers.add(key, value);
        }
    }
}
