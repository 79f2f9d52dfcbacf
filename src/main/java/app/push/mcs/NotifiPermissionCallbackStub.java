/*
 * Binder stub that receives notification-permission results from another process and relays them
 * to a caller-supplied callback. onTransact decodes transaction 1 as success and 2 as failure
 * carrying an int code and a string message, then writes a no-exception reply. callbackType
 * chooses the callback interface: 0 means IContentServiceCallback and any other value means
 * INotificationPermissionCallback. Each result resets lastRequestTime and drops the callback, so
 * one registered callback hears at most one result.
 */
package app.push.mcs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.heytap.msp.push.callback.IBaseCallback;
import com.heytap.msp.push.callback.IContentServiceCallback;
import com.heytap.msp.push.callback.INotificationPermissionCallback;

import aidl.INotifiPermissionCallback;

public final class NotifiPermissionCallbackStub extends Binder implements INotifiPermissionCallback {
    /**
     * Fixed at construction; the callback stored later must implement the interface this value
     * selects, or the cast in onSuccess or onFail throws.
     */
    public final int callbackType;
    public IBaseCallback callback;
    public long lastRequestTime;

    @Override
    public final IBinder asBinder() {
        return this;
    }

    public NotifiPermissionCallbackStub(int callbackType) {
        super();
        this.callbackType = callbackType;
        // Registers this object under the descriptor, so an in-process queryLocalInterface with
        // that name gets it directly instead of a proxy.
        attachInterface(this, "com.mcs.aidl.INotifiPermissionCallback");
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String descriptor = "com.mcs.aidl.INotifiPermissionCallback";
        switch (code) {
            case 1:
                // Throws SecurityException if the parcel's interface token does not match the
                // descriptor.
                data.enforceInterface(descriptor);
                onSuccess();
                break;
            case 2:
                data.enforceInterface(descriptor);
                // Reads the int before the string, the order the sender must have written them.
                onFail(data.readInt(), data.readString());
                break;
            // Descriptor queries are answered immediately, without the no-exception header.
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString(descriptor);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        // Tells the caller reading the reply that the call finished without throwing.
        reply.writeNoException();
        return true;
    }

    @Override
    public final void onSuccess() {
        switch (this.callbackType) {
            case 0:
                // Zero marks that no request is outstanding any more.
                this.lastRequestTime = 0;
                IBaseCallback iBaseCallback = this.callback;
                if (iBaseCallback != null) {
                    ((IContentServiceCallback) iBaseCallback).onSuccess();
                }
                // Clearing the callback means a repeated success transaction reaches nobody.
                this.callback = null;
                return;
            default:
                this.lastRequestTime = 0;
                iBaseCallback = this.callback;
                if (iBaseCallback != null) {
                    ((INotificationPermissionCallback) iBaseCallback).onSuccess();
                }
                this.callback = null;
                return;
        }
    }

    @Override
    public final void onFail(int code, String message) {
        switch (this.callbackType) {
            case 0:
                this.lastRequestTime = 0;
                IBaseCallback iBaseCallback = this.callback;
                if (iBaseCallback != null) {
                    ((IContentServiceCallback) iBaseCallback).onFail(code, message);
                }
                this.callback = null;
                return;
            default:
                this.lastRequestTime = 0;
                iBaseCallback = this.callback;
                if (iBaseCallback != null) {
                    ((INotificationPermissionCallback) iBaseCallback).onFail(code, message);
                }
                this.callback = null;
                return;
        }
    }
}
