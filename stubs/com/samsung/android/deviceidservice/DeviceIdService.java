// Stand-in for Samsung's device-id service, a vendor device service: its binder answers
// getId (code 1) with an id made on this device and kept.
package com.samsung.android.deviceidservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class DeviceIdService extends Service {
    public static IBinder binder(Context context) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code != IBinder.FIRST_CALL_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                data.enforceInterface("com.samsung.android.deviceidservice.IDeviceIdService");
                SharedPreferences prefs = context.getSharedPreferences("samsung_device_id", Context.MODE_PRIVATE);
                String id = prefs.getString("id", null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    prefs.edit().putString("id", id).apply();
                }
                reply.writeNoException();
                reply.writeString(id);
                return true;
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder(this);
    }
}
