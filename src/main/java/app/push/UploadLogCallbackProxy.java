/*
 * The calling side of the log upload callback. Each method writes the interface token and its
 * arguments into a pooled Parcel and sends a one-way transaction to remote. Calls therefore return
 * without waiting for the other side, and no reply is read. The remote field must be set before
 * any call.
 */
package app.push;

import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Calls the Market app's log upload callback through its binder: 1 reportStatus, 2 onLogUri. */
public final class UploadLogCallbackProxy implements UploadLogCallback {
    public static final String DESCRIPTOR = "com.xiaomi.market.IUploadThirdLogServiceCallback";
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void reportStatus(int status) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(status);
            remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // The parcel goes back to the pool even when transact throws.
            data.recycle();
        }
    }

    @Override
    public void onLogUri(Uri uri, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Uri.writeToParcel writes a null marker for a null URI, so the failure case can still
            // be sent.
            Uri.writeToParcel(data, uri);
            data.writeInt(code);
            remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
