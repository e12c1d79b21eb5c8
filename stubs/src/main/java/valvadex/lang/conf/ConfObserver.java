// Stand-in for the valvadex agent, which can't be had: the observers that run after its settings change.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfObserver {
    private static final Map<String, Runnable> observers = new ConcurrentHashMap<String, Runnable>();

    private ConfObserver() {}

    public static void add(String title, Runnable observer) {
        observers.put(title, observer);
    }

    /**
     * Runs every observer, as the agent does after its settings change.
     */
    public static void run() {
        for (Runnable observer : observers.values()) {
            observer.run();
        }
    }
}
