/*
 * Checks that reactor-netty HTTP calls made with a trace context attached record one step per call
 * and send the mtrace headers. The tests cover a refused connect, a connection closed before any
 * response, and switches of the trace, debug and mtrace settings. A loopback server started once
 * per class copies each request's headers into received. The shared get helper attaches the
 * context, blocks on the call and detaches. Settings are changed through system properties
 * followed by ConfObserver.run(), and restoreSettings undoes them after each test.
 */
package valvadex.reactornetty10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;
import reactor.netty.resources.ConnectionProvider;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.step.HttpcStepX;

/**
 * Runs under the stand-in agent (see pom.xml), so every call goes through the woven reactor-netty
 * classes.
 */
public class ReactorNettyTracingTest {
    private static DisposableServer server;
    private static String url;
    /**
     * Written on the server's event-loop thread and read by the test thread after block() returns,
     * hence volatile; it holds only the most recent request's headers.
     */
    private static volatile HttpHeaders received;

    @BeforeClass
    public static void startServer() {
        server = HttpServer.create().host("127.0.0.1").port(0)
                .handle((req, res) -> {
                    // The headers are copied so the assertions read a snapshot that no longer
                    // depends on the request object.
                    received = req.requestHeaders().copy();
                    return res.sendString(Mono.just("ok"));
                })
                .bindNow();
        url = "http://127.0.0.1:" + server.port() + "/ok";
    }

    @AfterClass
    public static void stopServer() {
        server.disposeNow();
    }

    @After
    public void restoreSettings() {
        System.clearProperty("trace_netty_http_enabled");
        System.clearProperty("debug_netty_http_enabled");
        System.clearProperty("mtrace_enabled");
        ConfObserver.run();
    }

    @Test
    public void getThroughEachCreateRecordsStepAndSendsMtraceHeaders() {
        // One client uses the default create() and one uses a pool named "test" with at most one
        // connection, so tracing is checked through both creation paths.
        for (HttpClient client : Arrays.asList(HttpClient.create(), HttpClient.create(ConnectionProvider.create("test", 1)))) {
            TraceContext ctx = new TraceContext("/test");
            AtomicReference<Channel> channel = new AtomicReference<Channel>();
            // The response channel is captured so that, once the exchange is done, the test can
            // check that it keeps no trace context.
            assertEquals("200 OK", get(client.doOnResponse((res, conn) -> channel.set(conn.channel())), url, ctx));

            assertEquals(1, ctx.steps.size());
            HttpcStepX step = ctx.steps.get(0);
            assertEquals("127.0.0.1", step.host);
            assertEquals(server.port(), step.port);
            assertEquals("/ok", step.url);
            assertEquals("ReactorNetty", step.driver);
            assertEquals(200, step.status);
            assertEquals("OK", step.reason);
            // Each expected header value is computed from the same context and the recorded
            // stepId, so the caller and traceparent values must name this step.
            assertEquals(TraceContext.transferPOID(), received.get(ConfMTrace._trace_mtrace_poid_key));
            assertEquals("/test", received.get(ConfMTrace._trace_mtrace_spec_key1));
            assertEquals(ctx.transferMTID_CALLERTX(step.stepId), received.get(ConfMTrace._trace_mtrace_caller_key));
            assertEquals(ctx.trasferMTID_TRACEPARENT(step.stepId), received.get(ConfMTrace._trace_mtrace_traceparent_key));
            // After the response, the channel must hold nothing under the helper's trace-context
            // attribute.
            assertNull(channel.get().attr(ReactorNetty10Helper.VALVADEX_TRACECONTEXT).get());
        }
    }

    @Test
    public void closeBeforeResponseEndsStepAsFailed() throws Exception {
        // The socket is bound to loopback with a backlog of 10, and the closer thread serves any
        // number of connects. Each connection is accepted, up to 1024 bytes of the request are
        // read, and the socket is closed without a reply. The thread returns once
        // try-with-resources closes the server socket and accept() throws.
        try (ServerSocket socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            Thread closer = new Thread(() -> {
                while (true) {
                    try (Socket conn = socket.accept()) {
                        conn.getInputStream().read(new byte[1024]);
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            // Set as a daemon so a thread still blocked in accept() cannot keep the JVM alive.
            closer.setDaemon(true);
            closer.start();
            TraceContext ctx = new TraceContext("/test");
            get(HttpClient.create(), "http://127.0.0.1:" + socket.getLocalPort() + "/closed", ctx);

            // The call may record more than one step, so the test requires at least one and checks
            // every step for status 0 with an IOException.
            assertFalse(ctx.steps.isEmpty());
            for (HttpcStepX step : ctx.steps) {
                assertEquals(0, step.status);
                assertTrue(String.valueOf(step.error), step.error instanceof IOException);
            }
        }
    }

    @Test
    public void mtraceSwitchesAndReplacesHeaders() {
        String poidKey = ConfMTrace._trace_mtrace_poid_key;
        // With mtrace_enabled false, the request must carry neither the poid header nor
        // traceparent.
        System.setProperty("mtrace_enabled", "false");
        ConfObserver.run();
        get(HttpClient.create(), url, new TraceContext("/test"));
        assertNull(received.get(poidKey));
        assertNull(received.get(ConfMTrace._trace_mtrace_traceparent_key));

        System.clearProperty("mtrace_enabled");
        ConfObserver.run();
        get(HttpClient.create().headers(h -> h.add(poidKey, "stale")), url, new TraceContext("/test"));
        assertEquals(Collections.singletonList(TraceContext.transferPOID()), received.getAll(poidKey));
    }

    @Test
    public void refusedConnectRecordsFailedStepInCapturedContext() throws Exception {
        TraceContext ctx = new TraceContext("/test");
        // The context is attached only around get, so the recorded step shows that the context was
        // taken at connect time, even though the failure arrives later.
        int port = closedPort();
        get(HttpClient.create(), "http://127.0.0.1:" + port + "/down", ctx);

        assertEquals(1, ctx.steps.size());
        HttpcStepX step = ctx.steps.get(0);
        assertEquals("127.0.0.1", step.host);
        assertEquals(port, step.port);
        assertEquals("ReactorNetty", step.driver);
        assertEquals(0, step.status);
        assertTrue(String.valueOf(step.error), step.error instanceof ConnectException);
    }

    @Test
    public void settingsChangeSwitchesTracingAndDebug() throws Exception {
        // A refused port lets each call end quickly with a failed step, without the shared server.
        String url = "http://127.0.0.1:" + closedPort() + "/down";
        System.setProperty("trace_netty_http_enabled", "false");
        ConfObserver.run();
        TraceContext ctx = new TraceContext("/test");
        get(HttpClient.create(), url, ctx);
        // With trace_netty_http_enabled false, no step is recorded even though a context is
        // attached.
        assertEquals(0, ctx.steps.size());

        System.setProperty("trace_netty_http_enabled", "true");
        System.setProperty("debug_netty_http_enabled", "true");
        ConfObserver.run();
        // ctx is reused across calls, so its steps accumulate. With debug on, the captured-context
        // log line must name this ctx's txid, and the re-enabled tracing adds the first step.
        assertTrue(printed(url, ctx).contains("[NettyHttp] HttpClient mapConnect: captured txid=" + ctx.txid));
        assertEquals(1, ctx.steps.size());

        System.setProperty("debug_netty_http_enabled", "false");
        ConfObserver.run();
        // The debug switch controls only the console output, which must contain no [NettyHttp]
        // lines once it is off.
        assertFalse(printed(url, ctx).contains("[NettyHttp]"));
    }

    private static String printed(String url, TraceContext ctx) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // System.out is swapped for an auto-flushing buffer and restored in finally, so a failing
        // call cannot leave the console redirected.
        System.setOut(new PrintStream(out, true));
        try {
            get(HttpClient.create(), url, ctx);
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    // Calls url under ctx and returns the status, or the error.
    static String get(HttpClient client, String url, TraceContext ctx) {
        // The context is attached to the calling thread before block() subscribes. Detaching it in
        // finally keeps a failed call from leaving it current for the next test on this thread.
        TraceContextManager.attach(ctx);
        try {
            return client.get().uri(url)
                    .responseSingle((res, body) -> Mono.just(String.valueOf(res.status())))
                    .onErrorResume(e -> Mono.just(e.toString()))
                    .block();
        } finally {
            TraceContextManager.detach();
        }
    }

    private static int closedPort() throws Exception {
        // Binding port 0 and closing the socket at once yields a port that nothing listens on, so
        // a connect to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
