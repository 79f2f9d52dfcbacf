/*
 * Client side of the MCS app's SDK service: handleBind sends the extras over the binder in remote
 * and waits for the reply.
 */
package aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Calls the MCS app's SDK service through its binder. */
public final class McsSdkServiceProxy implements IMcsSdkService {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void handleBind(Bundle extras) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.mcs.aidl.IMcsSdkService");
            // The 1 marks a non-null Bundle, as a generated AIDL stub reads before it unparcels
            // one, so extras must not be null.
            data.writeInt(1);
            extras.writeToParcel(data, 0);
            remote.transact(McsSdkServiceStub.code, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
