/*
 * Class initialization creates the single PushManager once, even when threads reach it
 * concurrently.
 */
package app.push.mcs;

public abstract class PushManagerHolder {
    /**
     * Single shared PushManager, created when this class is first initialized.
     */
    public static final PushManager instance = new PushManager();
}
