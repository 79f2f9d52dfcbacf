package api;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import app.mcs.download.BatchCallbackStub;
import liquid.SeedingRequest;

/** The MCS app's liquid service as the SDK calls it. */
public interface McsApi extends IInterface {
    /** Results come back on the callback, per request key. */
    void requestSeeding(List<SeedingRequest> requests, BatchCallbackStub callback) throws RemoteException;
}
