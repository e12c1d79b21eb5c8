/*
 * Wraps both HttpClient factory methods. Each one calls the original create through
 * OriginMethod.call() and hands the client to HttpClientChainer, which adds a mapConnect stage and
 * a doOnRequest stage. safeChain keeps the plain client if chaining throws, so client creation
 * goes ahead either way.
 */
package reactor.netty.http.client;

import java.util.function.BiConsumer;
import java.util.function.Function;

import reactor.core.publisher.Mono;
import reactor.netty.Connection;
import reactor.netty.resources.ConnectionProvider;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.reactornetty10.HttpClientChainer;

@Weaving
public abstract class HttpClient {
    public abstract HttpClient mapConnect(Function<? super Mono<? extends Connection>, ? extends Mono<? extends Connection>> connector);

    public abstract HttpClient doOnRequest(BiConsumer<? super HttpClientRequest, ? super Connection> doOnRequest);

    public static HttpClient create() {
        HttpClient client = (HttpClient) OriginMethod.call();
        return safeChain(client);
    }

    public static HttpClient create(ConnectionProvider provider) {
        HttpClient client = (HttpClient) OriginMethod.call();
        return safeChain(client);
    }

    /**
     * Any Throwable from chaining is swallowed, linkage errors included, and result still holds
     * the unchained client.
     */
    private static HttpClient safeChain(HttpClient client) {
        HttpClient result = client;
        try {
            result = HttpClientChainer.chain(client);
        } catch (Throwable ignore) {
        }
        return result;
    }
}
