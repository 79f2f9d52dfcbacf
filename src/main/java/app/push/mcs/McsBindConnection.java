/*
 * Connects once to a remote SDK service, passes it the bind intent's extras, then disconnects.
 * When the connection arrives, the extras are copied into a Bundle and the binder becomes an
 * IMcsSdkService, either the in-process object or a proxy around the binder. handleBind is then
 * called on it, any exception is logged, and the push manager's context unbinds this connection.
 */
package app.push.mcs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import aidl.IMcsSdkService;
import aidl.McsSdkServiceProxy;
import log.McsLog;

public final class McsBindConnection implements ServiceConnection {
    public final Intent bindIntent;
    public final PushManager pushManager;

    public McsBindConnection(PushManager pushManager, Intent bindIntent) {
        this.pushManager = pushManager;
        this.bindIntent = bindIntent;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        Bundle bundle = new Bundle();
        bundle.putAll(this.bindIntent.getExtras());
        try {
            IMcsSdkService iMcsSdkService;
            if (service == null) {
                iMcsSdkService = null;
            } else {
                // A same-process service returns its own object here; otherwise the result is null
                // and the binder is wrapped in a proxy for cross-process calls.
                IInterface queryLocalInterface = service.queryLocalInterface("com.mcs.aidl.IMcsSdkService");
                if (!(queryLocalInterface == null || !(queryLocalInterface instanceof IMcsSdkService))) {
                    iMcsSdkService = (IMcsSdkService) queryLocalInterface;
                } else {
                    McsSdkServiceProxy proxy = new McsSdkServiceProxy();
                    proxy.remote = service;
                    iMcsSdkService = proxy;
                }
            }
            // With a null binder the reference is null, so this throws a NullPointerException that
            // the catch logs.
            iMcsSdkService.handleBind(bundle);
        } catch (Exception e) {
            McsLog.error("bindMcsService exception:" + e);
        }
        // Sits outside the try, so unbinding happens whether or not handleBind succeeded.
        this.pushManager.context.unbindService(this);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    }
}
