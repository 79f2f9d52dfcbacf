/*
 * Binder interface of the MCS app's SDK service: one call handing it a Bundle.
 */
package aidl;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/** The MCS app's SDK service ("com.mcs.aidl.IMcsSdkService"). */
public interface IMcsSdkService extends IInterface {
    void handleBind(Bundle extras) throws RemoteException;
}
