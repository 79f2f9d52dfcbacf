package app.mcs.download;

/**
 * 持有 BatchResultHandler 的共享实例。
 */
public abstract class CallbackHolder {

    /**
     * One instance shared process-wide, created on first class initialization.
     */
    public static final BatchResultHandler handler = new BatchResultHandler();
}
