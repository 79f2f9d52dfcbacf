/*
 * Keeps the ConfigManager that getInstance(null) returns, fetched once at class initialization.
 */
package app.push;

public final class KaStatsHolder {
    public static final ConfigManager instance = ConfigManager.getInstance(null);

    private KaStatsHolder() {
    }
}
