package valvadex.reactornetty10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.step.HttpcStepX;

/**
 * Runs under the stand-in agent (see pom.xml), so every call goes through the woven reactor-netty
 * classes.
 */
public class ReactorNettyTracingTest {

    @After
    public void restoreSettings() {
        System.clearProperty("trace_netty_http_enabled");
        System.clearProperty("debug_netty_http_enabled");
        ConfObserver.run();
    }

    @Test
    public void refusedConnectRecordsFailedStepInCapturedContext() throws Exception {
        TraceContext ctx = new TraceContext("/test");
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
        String url = "http://127.0.0.1:" + closedPort() + "/down";
        System.setProperty("trace_netty_http_enabled", "false");
        ConfObserver.run();
        TraceContext ctx = new TraceContext("/test");
        get(HttpClient.create(), url, ctx);
        assertEquals(0, ctx.steps.size());

        System.setProperty("trace_netty_http_enabled", "true");
        System.setProperty("debug_netty_http_enabled", "true");
        ConfObserver.run();
        assertTrue(printed(url, ctx).contains("[NettyHttp] HttpClient mapConnect: captured txid=" + ctx.txid));
        assertEquals(1, ctx.steps.size());

        System.setProperty("debug_netty_http_enabled", "false");
        ConfObserver.run();
        assertFalse(printed(url, ctx).contains("[NettyHttp]"));
    }

    private static String printed(String url, TraceContext ctx) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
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
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
