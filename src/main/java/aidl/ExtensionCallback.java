/*
 * Proxy that reports an extension message's result to the push service through the binder in
 * remote, which must be set before onResult is called.
 */
package aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The push service's extension callback ("com.xiaomi.mipush.sdk.aidl.IExtensionCallback"): code 1 onResult. */
public class ExtensionCallback implements IInterface {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** The message's id and the result: 0 handled, 1 not. */
    public void onResult(String id, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.xiaomi.mipush.sdk.aidl.IExtensionCallback");
            data.writeString(id);
            data.writeInt(code);
            // One-way with no reply parcel, so the call returns at once and errors on the
            // receiving side never come back here.
            remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
