/*
 * Guards the chaining of trace stages onto each new HttpClient. A NoSuchMethodError or
 * NoClassDefFoundError sets mode to 2, after which every call returns the client unchanged without
 * trying again.
 */
package valvadex.reactornetty10;

import reactor.netty.http.client.HttpClient;

public final class HttpClientChainer {
    /**
     * Moves from 0 to 1 on the first success, only to log that once. Moves to 2 on a linkage
     * error, permanently.
     */
    private static volatile int mode = 0;       // 0=unknown, 1=modern ok, 2=skip

    private HttpClientChainer() {}

    public static HttpClient chain(HttpClient client) {
        if (client == null || mode == 2) return client;
        HttpClient result = client;
        try {
            result = HttpClientChainerModern.chain(client);
            if (mode == 0) {
                mode = 1;
                ReactorNetty10Helper.debug("HttpClient.create: chained mapConnect+doOnRequest");
            }
        } catch (NoSuchMethodError nsme) {
            if (mode != 2) {
                mode = 2;
                ReactorNetty10Helper.debug("HttpClient.create: skip-incompatible-api: " + nsme.getMessage());
            }
        } catch (NoClassDefFoundError ncdfe) {
            if (mode != 2) {
                mode = 2;
                ReactorNetty10Helper.debug("HttpClient.create: skip-missing-class: " + ncdfe.getMessage());
            }
        } catch (Throwable t) {
            ReactorNetty10Helper.error("HttpClient.create chain", t);
        }
        return result;
    }
}
