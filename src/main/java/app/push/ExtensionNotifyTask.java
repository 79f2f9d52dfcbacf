/*
 * Runnable that passes a message to the service behind the stub. When a callback is given, it
 * reports 0 if the service handled the message and 1 otherwise.
 */
package app.push;

import android.os.RemoteException;

import com.xiaomi.mipush.sdk.BaseExtensionService;

import aidl.ExtensionCallback;
import aidl.ExtensionMessage;
import app.push.mcs.CallbackStub;
import logging.Logger;

/** Hands a message to the extension service (kind 0 notify, 1 time-will-notify) and answers the callback. */
public final class ExtensionNotifyTask implements Runnable {
    public final CallbackStub stub;
    public final ExtensionMessage message;
    public final ExtensionCallback callback;
    public final int kind;

    public ExtensionNotifyTask(CallbackStub stub, ExtensionMessage message, ExtensionCallback callback, int kind) {
        this.stub = stub;
        this.message = message;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        // stub.target must be a BaseExtensionService, or the cast throws ClassCastException out of
        // run before any callback is made.
        BaseExtensionService service = (BaseExtensionService) stub.target;
        // Any kind other than 0 is treated as time-will-notify.
        boolean handled = kind == 0 ? service.onRemoteNotify(message) : service.onTimeWillNotify(message);
        if (callback != null) {
            try {
                callback.onResult(message.id, handled ? 0 : 1);
            } catch (RemoteException e) {
                Logger.warn("BaseExtensionService", "callback failed: " + e.getMessage());
            }
        }
    }
}
