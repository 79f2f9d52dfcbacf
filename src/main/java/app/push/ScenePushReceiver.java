/*
 * Holds a dispatch task whose first slot carries the query's callback and passes the service's
 * result bundle to it. When no callback is set, the result is dropped.
 */
package app.push;

import android.os.Bundle;
import android.os.RemoteException;

import aidl.ScenePushCallback;
import app.dispatch.DispatchTask;

/** Takes the scene push service's answer to a query and hands it to the query's callback. */
public final class ScenePushReceiver {
    public final DispatchTask task;

    public ScenePushReceiver(DispatchTask task) {
        this.task = task;
    }

    public void deliver(Bundle result) throws RemoteException {
        ScenePushCallback callback = (ScenePushCallback) task.first;
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
