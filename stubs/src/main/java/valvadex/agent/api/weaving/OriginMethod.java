// Stand-in for the valvadex agent, which can't be had: the weaving replaces each call() with a call of the original method.
package valvadex.agent.api.weaving;

public final class OriginMethod {
    private OriginMethod() {}

    public static Object call() {
        throw new IllegalStateException("OriginMethod.call() runs only in a woven method");
    }
}
