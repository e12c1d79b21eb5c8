package valvadex.reactornetty10;

// reactor Context 에 trace ctx 를 저장할 때 쓰는 키.
public final class WtpContextKey {
    /**
     * WtpMapConnect writes under this key and WtpStashOnRequest reads it.
     */
    public static final String TRACE_CONTEXT = "VALVADEX_TRACE_CONTEXT";

    private WtpContextKey() {}
}
