// Stand-in for the valvadex agent, which can't be had: the step of one outgoing HTTP call.
package valvadex.lang.step;

public class HttpcStepX {
    public long stepId;
    public String driver;
    public String host;
    public int port;
    public String url;
    public long start_time;
    public long elapsed;
    public int status;
    public String reason;
    public Throwable error;
}
