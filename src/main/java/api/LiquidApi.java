/*
 * Client for the MCS app's liquid service: every method writes the interface token and its
 * arguments, sends a numbered transaction through call and checks the reply for a thrown
 * exception. Transaction 1 returns the package's tasks in the reply itself, while 2 and 3 pass a
 * callback binder that the service answers on.
 */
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

    private interface Writer {
        void write(Parcel data);
    }

    /** Sends one call and returns its checked reply; the caller recycles it. */
    private Parcel call(int code, Writer writer) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            writer.write(data);
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /** The package's running tasks, one Bundle each. */
    public ArrayList queryLiquidTasks(String packageName) throws RemoteException {
        Parcel reply = call(1, data -> data.writeString(packageName));
        try {
            // Built with Bundle.CREATOR, so the raw list holds Bundles, or nulls where the service
            // wrote none.
            return reply.createTypedArrayList(Bundle.CREATOR);
        } finally {
            reply.recycle();
        }
    }

    public void queryPackageAuth(String packageName, PackageAuthCallbackStub callback) throws RemoteException {
        call(2, data -> {
            data.writeString(packageName);
            data.writeStrongBinder(callback);
        }).recycle();
    }

    @Override
    public void requestSeeding(List<SeedingRequest> requests, BatchCallbackStub callback) throws RemoteException {
        // Each request becomes a Bundle before any Parcel is obtained, so a failing toBundle
        // leaves nothing to recycle.
        ArrayList<Bundle> bundles = new ArrayList<>();
        for (SeedingRequest request : requests) {
            bundles.add(request.toBundle());
        }
        call(3, data -> {
            data.writeTypedList(bundles);
            data.writeStrongBinder(callback);
        }).recycle();
    }
}
