// Stand-in for the Xiaomi push SDK's scene push service base (not served by any registry): the push
// service binds it, asks for its pending scene messages (b) and tells it scene events (a).
package com.xiaomi.mipush.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import app.push.mcs.CallbackStub;
import app.push.ScenePushReceiver;

public class BaseScenePushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new CallbackStub(this);
    }

    /** A scene event from the push service. */
    public void a(int event, String detail) {
        onSceneEvent(event, detail);
    }

    /** A query for the scene messages this app holds; the answer goes to the receiver. */
    public void b(Bundle query, ScenePushReceiver receiver) throws RemoteException {
        receiver.deliver(onQueryPushMessage(query != null ? query : new Bundle()));
    }

    /** The app's scene messages for the query; none by default. */
    protected Bundle onQueryPushMessage(Bundle query) {
        return new Bundle();
    }

    protected void onSceneEvent(int event, String detail) {
    }
}
