// Stand-in for the valvadex agent, which can't be had: its settings, read from -Dkey=value system properties.
package valvadex.agent;

public final class Configure {
    private static final Configure instance = new Configure();

    private Configure() {}

    public static Configure getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = System.getProperty(key);
        return (value == null) ? def : Boolean.parseBoolean(value.trim());
    }
}
