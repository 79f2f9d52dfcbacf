// Stand-in for the Xiaomi push SDK's extension service base (not served by any registry): the push
// service hands it messages to show now or soon; an app overrides what it handles.
package com.xiaomi.mipush.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import aidl.ExtensionMessage;
import app.push.mcs.CallbackStub;

public class BaseExtensionService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new CallbackStub(this);
    }

    /** Whether the message was handled; not by default. */
    public boolean onRemoteNotify(ExtensionMessage message) {
        return false;
    }

    public boolean onTimeWillNotify(ExtensionMessage message) {
        return false;
    }
}
