// Stand-in for the vendor's MCS system app that hosts Heytap push (no registry serves it, and it is a
// device service): it keeps each app's push state on the device, answers the SDK's requests the way the
// SDK routes them back (a result intent to the app's receive action, the event binder, the permission
// page's callback binder, the liquid service binder) and contacts nothing.
package com.heytap.mcs;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class McsStandIn {
    public static final String PACKAGE = "com.heytap.mcs";
    public static final String RECEIVE_ACTION = "com.heytap.mcs.action.RECEIVE_MCS_MESSAGE";

    /** What one app has told the MCS app. */
    public static final class AppState {
        public String registerId;
        public boolean paused;
        public boolean appSwitch = true;
        public boolean notificationsOn = true;
        public boolean contentService;
        public String pushTime;
        public int notificationType;
        public int authStatus = 1;
        public final Set<String> channels = new HashSet<>();
        public final ArrayList<Bundle> tasks = new ArrayList<>();
        public final ArrayList<String> stats = new ArrayList<>();
    }

    public final Map<String, AppState> apps = new HashMap<>();
    /** The extras of the last bind of the SDK service (requestNotificationPermission). */
    public Bundle lastBind;

    public AppState app(String packageName) {
        AppState state = apps.get(packageName);
        if (state == null) {
            state = new AppState();
            apps.put(packageName, state);
        }
        return state;
    }

    /** Handles one request intent the SDK sent with startService; results go back with context.startService. */
    public void handleRequest(Context context, Intent request) {
        int type = request.getIntExtra("type", 0);
        String packageName = request.getStringExtra("appPackage");
        AppState app = app(packageName);
        String content = request.getStringExtra("content");
        switch (type) {
            case 12289: {
                boolean keyed = request.getStringExtra("appKey") != null && request.getStringExtra("appSecret") != null;
                if (keyed && app.registerId == null) {
                    app.registerId = UUID.randomUUID().toString();
                }
                reply(context, packageName, type, keyed ? 0 : 14, keyed ? app.registerId : null);
                return;
            }
            case 12290:
                app.registerId = null;
                reply(context, packageName, type, 0, null);
                return;
            case 12298:
                app.pushTime = content;
                reply(context, packageName, type, 0, content);
                return;
            case 12299:
            case 12300:
                app.paused = type == 12299;
                return;
            case 12306:
                reply(context, packageName, type, 0, app.paused ? "1" : "0");
                return;
            case 12307:
                app.notificationType = Integer.parseInt(content);
                return;
            case 12308:
                app.notificationType = 0;
                return;
            case 12309:
                reply(context, packageName, type, 0, app.notificationsOn ? "0" : "1");
                return;
            case 12316:
            case 12317:
                app.appSwitch = type == 12316;
                reply(context, packageName, type, 0, null);
                return;
            case 12318:
                reply(context, packageName, type, 0, app.appSwitch ? "1" : "0");
                return;
            case 12333:
                reply(context, packageName, type, 0, String.valueOf(app.contentService));
                return;
            case 12329:
            case 12330: {
                String channel = request.getStringExtra("channelId");
                boolean changed = type == 12329 ? app.channels.add(channel) : app.channels.remove(channel);
                event(request, changed ? 0 : 1, (type == 12329 ? "subscribed " : "unsubscribed ") + channel);
                return;
            }
            case 12291:
                app.stats.add(request.getStringExtra("list"));
                return;
            default:
                // Notification settings pages, clearing notifications and the ping have no answer.
        }
    }

    private static void reply(Context context, String packageName, int type, int code, String content) {
        Intent result = new Intent(RECEIVE_ACTION).setPackage(packageName);
        result.putExtra("type", type);
        result.putExtra("code", code);
        result.putExtra("content", content);
        result.putExtra("appPackage", packageName);
        context.startService(result);
    }

    private static void event(Intent request, int code, String message) {
        Bundle extras = request.getExtras();
        IBinder callback = extras == null ? null : extras.getBinder("eventCallback");
        if (callback == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.mcs.aidl.IMcsSdkEventCallback");
            data.writeInt(code);
            data.writeInt(0);
            data.writeString(message);
            callback.transact(1, data, reply, 0);
        } catch (RemoteException ignored) {
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** The user's answer on a permission page the SDK opened: the page's "result_callback" binder is told. */
    public void answerPermissionPage(Intent page, boolean granted) throws RemoteException {
        IBinder callback = page.getExtras().getBinder("result_callback");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.mcs.aidl.INotifiPermissionCallback");
            if (!granted) {
                data.writeInt(3001);
                data.writeString("user refused");
            }
            callback.transact(granted ? 1 : 2, data, reply, 0);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** The SDK service that requestNotificationPermission binds. */
    public final IBinder sdkService = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.mcs.aidl.IMcsSdkService");
            lastBind = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            reply.writeNoException();
            return true;
        }
    };

    /** The liquid service: task query (1), package auth (2), download seeding (3). */
    public final IBinder liquidService = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < 1 || code > 3) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.heytap.mcs.liquid.service.ILiquidService");
            if (code == 1) {
                AppState app = app(data.readString());
                reply.writeNoException();
                reply.writeTypedList(app.tasks);
                return true;
            }
            if (code == 2) {
                AppState app = app(data.readString());
                IBinder callback = data.readStrongBinder();
                Parcel out = Parcel.obtain();
                out.writeInterfaceToken("com.heytap.mcs.liquid.service.download.result.IPackageAuthCallback");
                out.writeInt(app.authStatus);
                callback.transact(1, out, Parcel.obtain(), 0);
                out.recycle();
                reply.writeNoException();
                return true;
            }
            ArrayList<Bundle> requests = data.createTypedArrayList(Bundle.CREATOR);
            IBinder callback = data.readStrongBinder();
            Parcel out = Parcel.obtain();
            out.writeInterfaceToken("com.heytap.mcs.liquid.service.download.result.ILiquidBatchCallback");
            out.writeInt(requests.size());
            for (Bundle request : requests) {
                String url = request.getString("url");
                out.writeInt(1);
                out.writeString(request.getString("key"));
                // A request without an http(s) URL cannot be downloaded.
                out.writeInt(url != null && url.startsWith("http") ? 0 : 1);
            }
            callback.transact(1, out, Parcel.obtain(), 0);
            out.recycle();
            reply.writeNoException();
            return true;
        }
    };
}
