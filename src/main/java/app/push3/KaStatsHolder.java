package app.push3;

public final class KaStatsHolder {
    public static final ConfigManager instance = ConfigManager.getInstance(null);

    private KaStatsHolder() {
    }
}
