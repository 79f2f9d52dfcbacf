/*
 * Binder interface of the push service's scene push callback, which takes one result Bundle.
 */
package aidl;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/** The push service's scene push callback ("com.xiaomi.mipush.sdk.aidl.IScenePushCallback"). */
public interface ScenePushCallback extends IInterface {
    void onResult(Bundle result) throws RemoteException;
}
