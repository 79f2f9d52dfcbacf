package api;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import app.mcs.download.BatchCallbackStub;
import app.mcs.download.PackageAuthCallbackStub;
import liquid.SeedingRequest;

/** Calls the MCS app's liquid service ("com.heytap.mcs.liquid.service.ILiquidService") through its binder. */
public final class LiquidApi implements McsApi {
    public static final String DESCRIPTOR = "com.heytap.mcs.liquid.service.ILiquidService";
    private final IBinder remote;

    public LiquidApi(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** The package's running tasks, one Bundle each. */
    public ArrayList queryLiquidTasks(String packageName) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(packageName);
            remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.createTypedArrayList(Bundle.CREATOR);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public void queryPackageAuth(String packageName, PackageAuthCallbackStub callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(packageName);
            data.writeStrongBinder(callback);
            remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void requestSeeding(List<SeedingRequest> requests, BatchCallbackStub callback) throws RemoteException {
        ArrayList<Bundle> bundles = new ArrayList<>();
        for (SeedingRequest request : requests) {
            bundles.add(request.toBundle());
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeTypedList(bundles);
            data.writeStrongBinder(callback);
            remote.transact(3, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
