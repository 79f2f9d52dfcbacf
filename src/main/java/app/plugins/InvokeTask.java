package app.plugins;

import android.os.Handler;

import callback.ActionCallback;

public final class InvokeTask implements Runnable {
    public final int kind;
    public final ActionCallback action;

    public InvokeTask(int kind, ActionCallback action) {
        this.kind = kind;
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ActionCallback actionCallback = this.action;
        // Every kind invokes the action once. Kind 0 reads mainHandler first, which initializes
        // UmengPushPlugin if it is not yet initialized.
        switch (this.kind) {
            case 0:
                Handler handler = UmengPushPlugin.mainHandler;
                actionCallback.invoke();
                break;
            default:
                actionCallback.invoke();
                break;
        }
    }
}
