// Stand-in for the valvadex agent, which can't be had: starts and ends the steps of outgoing HTTP calls.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;

public final class TxHttpC {
    private TxHttpC() {}

    /**
     * Starts a step in the current context. Null when there is none, it has ended, or another call
     * is active in it. The stand-in makes no use of async.
     */
    public static HttpcContext startHttpCall(HttpCallSpec spec, boolean async) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) return null;
        synchronized (ctx) {
            if (ctx.ended || ctx.active_httpc_hash != 0) return null;
            HttpcStepX step = new HttpcStepX();
            step.stepId = TraceContext.newId();
            step.host = spec.host;
            step.port = spec.port;
            step.url = spec.url;
            step.start_time = System.currentTimeMillis();
            HttpcContext httpc = new HttpcContext(ctx, step);
            ctx.active_httpc_hash = System.identityHashCode(httpc);
            return httpc;
        }
    }

    // Ends the step and records it in its transaction.
    public static void endHttpc(Object stat, int status, String reason, Throwable thr) {
        HttpcContext httpc = (HttpcContext) stat;
        HttpcStepX step = httpc.step;
        step.status = status;
        step.reason = reason;
        step.error = thr;
        step.elapsed = System.currentTimeMillis() - step.start_time;
        synchronized (httpc.ctx) {
            if (httpc.ctx.active_httpc_hash == System.identityHashCode(httpc)) httpc.ctx.active_httpc_hash = 0;
        }
        httpc.ctx.steps.add(step);
    }
}
