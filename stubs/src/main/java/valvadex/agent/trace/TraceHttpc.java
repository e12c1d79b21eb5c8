// Stand-in for the valvadex agent, which can't be had: assigns the multi-transaction key before it is sent.
package valvadex.agent.trace;

public final class TraceHttpc {
    private TraceHttpc() {}

    // A transaction that calls out without an mtid starts one: its own txid.
    public static void setRatedMtraceKey(TraceContext ctx) {
        if (ctx.mtid == 0) ctx.mtid = ctx.txid;
    }
}
