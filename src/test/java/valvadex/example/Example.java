/*
 * Runs a reactor-netty client against a local server on an ephemeral port and prints the trace
 * steps it recorded. Three calls run with a trace context attached: a 200, a 404 and a refused
 * connection. One call runs after the context is detached and marked ended. The output lists each
 * recorded step and the headers the server saw, so it shows which calls were traced and which
 * headers were added.
 */
package valvadex.example;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;

/**
 * Does the host's part: runs a real reactor-netty client, woven by the stand-in agent, against a
 * local server, inside and outside a stand-in transaction, and prints what was traced.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // The server handler runs on reactor-netty's threads while main reads the list, so the
        // list must be thread-safe.
        List<String> received = new CopyOnWriteArrayList<String>();
        DisposableServer server = HttpServer.create().host("127.0.0.1").port(0)
                .handle((req, res) -> {
                    received.add(req.uri() + " " + req.requestHeaders().entries());
                    return req.uri().equals("/missing") ? res.status(404).send() : res.sendString(Mono.just("ok"));
                })
                .bindNow();
        String base = "http://127.0.0.1:" + server.port();
        // The socket binds an ephemeral port and closes at once, so nothing listens there and a
        // connect to it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        TraceContext tx = new TraceContext("/example");
        TraceContextManager.attach(tx);
        try {
            call(base + "/hello");
            call(base + "/missing");
            call("http://127.0.0.1:" + closedPort + "/refused");
        } finally {
            // After detach the /outside call finds no current context for the thread, and ended
            // also stops TxHttpC.startHttpCall from opening a step in tx.
            TraceContextManager.detach();
            tx.ended = true;
        }
        call(base + "/outside");

        System.out.println("steps of transaction " + tx.txid + ":");
        for (HttpcStepX step : tx.steps) {
            System.out.println("  " + step.driver + " " + step.host + ":" + step.port + step.url + " -> " + step.status
                    + " " + step.reason + (step.error == null ? "" : " " + step.error) + " (step " + step.stepId + ")");
        }
        System.out.println("headers the server received:");
        for (String request : received) {
            System.out.println("  " + request);
        }
        server.disposeNow();
    }

    private static void call(String url) {
        // onErrorResume turns a failure such as the refused connect into its toString text, so
        // block() returns a string instead of throwing.
        String result = HttpClient.create().get().uri(url)
                .responseSingle((res, body) -> Mono.just(String.valueOf(res.status())))
                .onErrorResume(e -> Mono.just(e.toString()))
                .block();
        System.out.println("GET " + url + " -> " + result);
    }
}
