/*
 * Turns an authorization result sent over Binder into a call on an app-supplied listener. A remote
 * caller sends transaction code 1 with a single int, and onTransact reads it and calls
 * onAuthResult. onAuthResult logs the value when McsLog.debug is set and forwards it to the
 * listener if one was given. The descriptor attached in the constructor must match the one the
 * sender writes, or enforceInterface rejects the call.
 */
package app.mcs.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.heytap.msp.push.callback.IPackageAuthCallbackListener;

import aidl.PackageAuthResultListener;
import log.McsLog;

/**
 * 授权结果回调 Stub（Binder 实现），将远端的授权结果转发给外部监听器。
 */
public final class PackageAuthCallbackStub extends Binder implements PackageAuthResultListener {

    /** 回调类型；两种类型的处理逻辑相同 */
    public final int mode;

    /** 外部授权结果监听器，可为 null */
    public final IPackageAuthCallbackListener listener;

    /**
     * Registering the descriptor lets a same-process queryLocalInterface return this stub instead
     * of a proxy.
     */
    public PackageAuthCallbackStub(IPackageAuthCallbackListener listener, int mode) {
        this.mode = mode;
        this.listener = listener;
        this.attachInterface(this, "com.heytap.mcs.liquid.service.download.result.IPackageAuthCallback");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void onAuthResult(int resultCode) {
        if (McsLog.debug) {
            McsLog.info("mcssdk---", "queryPackageAuthDetail() onAuthResult status: " + resultCode);
        }
        // Listener may be null; the result is then dropped, and logged only when McsLog.debug is set.
        if (this.listener != null) {
            this.listener.onAuthResult(resultCode);
        }
    }

    /**
     * code 1 为 onAuthResult；INTERFACE_TRANSACTION 返回接口描述符。
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            case 1: {
                // A descriptor mismatch throws a SecurityException before the int is read.
                data.enforceInterface("com.heytap.mcs.liquid.service.download.result.IPackageAuthCallback");
                int resultCode = data.readInt();
                // A call from another process runs on a Binder thread, so the listener is invoked
                // on that thread.
                this.onAuthResult(resultCode);
                reply.writeNoException();
                return true;
            }
            // Returns the descriptor to callers that query the interface name.
            case IBinder.INTERFACE_TRANSACTION: {
                reply.writeString("com.heytap.mcs.liquid.service.download.result.IPackageAuthCallback");
                return true;
            }
            default: {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
