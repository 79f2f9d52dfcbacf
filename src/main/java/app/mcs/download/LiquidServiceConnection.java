/*
 * Binds to the MCS app's liquid service and serves work queued before the binding existed. Task
 * and auth queries wait in the static slots and batches in pendingBatches; onServiceConnected
 * publishes the api in serviceRef, answers each slot once and dispatches every batch. dispatch
 * records requests by key in pending, the map the BatchCallbackStub receives, and answers -2 to
 * each request when sending fails.
 */
package app.mcs.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import api.LiquidApi;
import api.McsApi;
import app.push.mcs.PushManagerHolder;
import app.push.mcs.PushManager;
import liquid.SeedingRequest;
import liquid.SwitchChangeReceiver;
import log.McsLog;
import util.PackageUtils;

/**
 * The binding to the MCS app's liquid service: queries wait here until it connects, then are
 * answered; batch results come back on a BatchCallbackStub.
 */
public final class LiquidServiceConnection implements ServiceConnection {
    public static final String LIQUID_ACTION = "com.heytap.mcs.action.LIQUID_SERVICE";
    /**
     * One waiting query per slot: setting it again replaces the earlier one, and getAndSet(null)
     * hands it out exactly once.
     */
    public static final AtomicReference<PendingQuery> pendingTaskQuery = new AtomicReference<>();
    public static final AtomicReference<PendingQuery> pendingAuthQuery = new AtomicReference<>();

    public final AtomicReference<McsApi> serviceRef = new AtomicReference<>();
    public SwitchChangeReceiver switchReceiver;
    /**
     * Drained and cleared under the connection's lock when the service connects.
     */
    public final List<PendingQuery> pendingBatches = new ArrayList<>();
    /**
     * Requests by key; a second request with the same key replaces the first.
     */
    private final ConcurrentHashMap<String, SeedingRequest> pending = new ConcurrentHashMap<>();

    private static Intent liquidIntent(Context context) {
        return new Intent(LIQUID_ACTION).setPackage(PushManager.getMcsPackageName(context));
    }

    /** The MCS app offers the liquid service. */
    public boolean isEnabled() {
        Context context = PushManagerHolder.instance.context;
        // False when there is no context yet or no service answers the action in the MCS package.
        return context != null && context.getPackageManager().resolveService(liquidIntent(context), 0) != null;
    }

    public boolean bind(Context context) {
        return context.getApplicationContext().bindService(liquidIntent(context), this, Context.BIND_AUTO_CREATE);
    }

    public boolean isAuthQueryUnsupported(Context context) {
        return PackageUtils.getVersionCode(context, PushManager.getMcsPackageName(context)) < PushManager.LIQUID_MIN_VERSION;
    }

    public void dispatch(Context context, McsApi api, List<SeedingRequest> requests) {
        for (SeedingRequest request : requests) {
            // Registered before sending, so a result that arrives during the call already finds
            // its request.
            pending.put(request.key, request);
        }
        try {
            api.requestSeeding(requests, new BatchCallbackStub(this, pending));
        } catch (RemoteException | RuntimeException e) {
            McsLog.error("requestSeeding: " + e);
            for (SeedingRequest request : requests) {
                pending.remove(request.key);
            }
            failBatch(requests);
        }
    }

    /** Each request hears -2: not sent. */
    public static void failBatch(List requests) {
        for (Object item : requests) {
            SeedingRequest request = (SeedingRequest) item;
            if (request != null && request.callback != null) {
                request.callback.onResult(request.key, -2);
            }
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        LiquidApi api = new LiquidApi(service);
        serviceRef.set(api);
        Context context = PushManagerHolder.instance.context;
        try {
            // getAndSet(null) empties each slot, so every waiting query is answered on one
            // connection only.
            PendingQuery task = pendingTaskQuery.getAndSet(null);
            if (task != null && task.queryCallback != null) {
                task.queryCallback.onSuccess(api.queryLiquidTasks(context.getPackageName()));
            }
            PendingQuery auth = pendingAuthQuery.getAndSet(null);
            if (auth != null) {
                api.queryPackageAuth(auth.packageName, new PackageAuthCallbackStub(auth.authListener, 0));
            }
        } catch (RemoteException e) {
            McsLog.error("liquid query: " + e);
        }
        // Each batch is dispatched on its own, so one failing send answers -2 only to its own
        // requests.
        for (PendingQuery batch : pendingBatches) {
            dispatch(context, api, batch.requests);
        }
        pendingBatches.clear();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // Waiting work stays queued; with BIND_AUTO_CREATE the system reconnects and
        // onServiceConnected runs again.
        serviceRef.set(null);
    }
}
