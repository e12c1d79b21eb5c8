// Stand-in for the valvadex agent, which can't be had: a transaction's trace context, which keeps the steps recorded in it.
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import valvadex.lang.step.HttpcStepX;

public class TraceContext {
    // This process's id, sent as the caller's poid.
    private static final String POID = Integer.toHexString(ManagementFactory.getRuntimeMXBean().getName().hashCode());

    public final long txid = newId();
    public long mtid;
    public volatile int active_httpc_hash;
    public final String serviceName;
    public volatile boolean ended;
    public final List<HttpcStepX> steps = new CopyOnWriteArrayList<HttpcStepX>();

    public TraceContext(String serviceName) {
        this.serviceName = serviceName;
    }

    public static long newId() {
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }

    public static String transferPOID() {
        return POID;
    }

    public String transferSPEC_URL1() {
        return serviceName;
    }

    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    // W3C form: the mtid is the trace id and the step the parent id; null without an mtid.
    public String trasferMTID_TRACEPARENT(long stepId) {
        return (mtid == 0) ? null : String.format("00-%032x-%016x-01", mtid, stepId);
    }
}
