package app.push.mcs;

public abstract class PushCallbackHolder {
    /**
     * Single shared PushManager, created when this class is first initialized.
     */
    public static final PushManager instance = new PushManager();
}
