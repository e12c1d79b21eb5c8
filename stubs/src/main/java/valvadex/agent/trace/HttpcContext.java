// Stand-in for the valvadex agent, which can't be had: an outgoing call in progress, with the context it belongs to.
package valvadex.agent.trace;

import valvadex.lang.step.HttpcStepX;

public class HttpcContext {
    public final TraceContext ctx;
    public final HttpcStepX step;

    public HttpcContext(TraceContext ctx, HttpcStepX step) {
        this.ctx = ctx;
        this.step = step;
    }
}
