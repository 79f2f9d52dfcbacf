package app.mcs.download;

/**
 * 持有 LiquidServiceConnection 的共享实例。
 */
public abstract class LiquidServiceHolder {

    /**
     * One instance shared process-wide, created on first class initialization.
     */
    public static final LiquidServiceConnection connection = new LiquidServiceConnection();
}
