/*
 * Adapts an ActionCallback to Runnable so it can be handed to code that runs Runnables; the value
 * the callback returns is dropped.
 */
package app.plugins;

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
        // Every kind invokes the action once.
        switch (this.kind) {
            case 0:
                action.invoke();
                break;
            default:
                action.invoke();
                break;
        }
    }
}
