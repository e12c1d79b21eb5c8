// Stand-in for the valvadex agent, which can't be had: one current trace context per thread.
package valvadex.agent.trace;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TraceContextManager {
    private static final ThreadLocal<Deque<TraceContext>> local = new ThreadLocal<Deque<TraceContext>>() {
        @Override
        protected Deque<TraceContext> initialValue() {
            return new ArrayDeque<TraceContext>();
        }
    };

    private TraceContextManager() {}

    public static TraceContext getLocalContext() {
        return local.get().peek();
    }

    public static void attach(TraceContext ctx) {
        local.get().push(ctx);
    }

    // Restores the context that was current before the last attach.
    public static void detach() {
        local.get().poll();
    }
}
