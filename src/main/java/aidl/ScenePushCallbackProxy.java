/*
 * Sends a scene push result Bundle to the push service through the binder in remote, which must be
 * set before onResult is called.
 */
package aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Calls the scene push callback through its binder: code 1 onResult(Bundle). */
public final class ScenePushCallbackProxy implements ScenePushCallback {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void onResult(Bundle result) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.xiaomi.mipush.sdk.aidl.IScenePushCallback");
            data.writeBundle(result);
            // One-way with no reply, so this returns without waiting and failures on the other
            // side are not reported back.
            remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
