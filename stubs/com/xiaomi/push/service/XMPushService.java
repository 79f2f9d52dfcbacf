// Stand-in for the Xiaomi push SDK's push service (not served by any registry): a plain Service that
// the push helpers use as their Context.
package com.xiaomi.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XMPushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
