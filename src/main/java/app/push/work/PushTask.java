package app.push.work;

import app.cache.callback.LatchHolder;
import app.push.mcs.CallbackStub;
import app.push3.Animation;
import app.push3.UploadLogCallback;
import app.push3.UploadLogCallbackProxy;
import request.Request;
import scheduling.Scheduler;
import scheduling.Worker;
import queue.QueueException;
import security.CallerVerifier;
import logging.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.push.service.UploadLogSDKService;
import com.xiaomi.push.service.X_2;
import com.xiaomi.push.service.logupload.LogUploadFileProvider;

import java.io.File;
import java.util.HashMap;

/**
 * One Runnable carrying three jobs; kind picks the branch in run, and primary, secondary, code and
 * extra hold different types per kind.
 */
public final class PushTask implements Runnable {
    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final int code;
    public final Object extra;

    // Wraps the upload-log callback dispatch.
    public PushTask(CallbackStub service, Bundle params, UploadLogCallback callback, int opcode) {
        this.kind = 1;
        this.primary = params;
        this.secondary = callback;
        this.code = opcode;
        this.extra = service;
    }

    // Wraps the request dispatch; onComplete always runs afterwards.
    public PushTask(ExportRegistry manager, Request request, int opcode, Runnable onComplete) {
        this.kind = 0;
        this.primary = manager;
        this.secondary = request;
        this.code = opcode;
        this.extra = onComplete;
    }

    // Records pass-through wake data.
    public PushTask(Context context, int mode, String groupName, String extra) {
        this.kind = 2;
        this.primary = context;
        this.code = mode;
        this.secondary = groupName;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Kind 2 and any other value fall to the default branch.
        switch (kind) {
            case 0: {
                ExportRegistry manager = (ExportRegistry) primary;
                Request request = (Request) secondary;
                int opcode = code;
                Runnable onComplete = (Runnable) extra;
                try {
                    Worker worker = (Worker) manager.queue;
                    Scheduler scheduler = manager.scheduler;
                    // Throws NullPointerException before anything is queued if scheduler is null.
                    scheduler.getClass();
                    worker.execute(new LatchHolder(scheduler, 10));
                    NetworkInfo active = ((ConnectivityManager)
                            manager.context.getSystemService("connectivity")).getActiveNetworkInfo();
                    // With no connected active network, the send is queued on the worker instead
                    // of run now.
                    if (active != null && active.isConnected()) {
                        manager.send(request, opcode);
                    } else {
                        ((Worker) manager.queue).execute(new Animation(manager, request, opcode));
                    }
                    // The finally block still runs onComplete after this return, on success and on
                    // QueueException.
                    return;
                } catch (QueueException e) {
                    // On a queue failure the request is rescheduled with the next opcode.
                    manager.retryScheduler.schedule(request, opcode + 1, false);
                    return;
                } finally {
                    // Any exception other than QueueException still reaches onComplete here before
                    // it propagates.
                    onComplete.run();
                }
            }
            case 1: {
                UploadLogSDKService service = (UploadLogSDKService) ((CallbackStub) extra).service;
                UploadLogCallback callback = (UploadLogCallback) secondary;
                int opcode = code;
                int errorCode = UploadLogSDKService.d;
                try {
                    // The caller check comes first, so a rejected caller gets code 302 without any
                    // status report or bundle parsing.
                    if (!CallerVerifier.isMarketCaller(service, opcode)) {
                        Logger.info("UploadLogSDKService",
                                "Caller is not market when handleGetCompressedLogUri.");
                        service.a(callback, null, 302);
                        return;
                    }
                    if (callback == null) {
                        Logger.info("UploadLogSDKService", "callback is null when reportStatus");
                    } else {
                        try {
                            ((UploadLogCallbackProxy) callback).reportStatus(3002);
                        } catch (RemoteException e) {
                            Logger.warn("UploadLogSDKService",
                                    "report status failed: " + e.getMessage());
                        }
                    }
                    Bundle bundle = (Bundle) primary;
                    if (bundle == null) {
                        Logger.info("UploadLogSDKService", "bundle is null when handleGetCompressedLogUri.");
                        service.a(callback, null, 301);
                        return;
                    }
                    String retrievalId = bundle.getString("retrievalId");
                    long timestamp = bundle.getLong("timestamp", 0L);
                    // The default of 5242880 is 5 * 1024 * 1024 bytes.
                    long maxFileSize = bundle.getLong("maxFileSize", 5242880L);
                    // A missing timestamp reads as 0 and fails this check, as does an empty or
                    // missing retrievalId.
                    if (TextUtils.isEmpty(retrievalId) || timestamp <= 0) {
                        Logger.info("UploadLogSDKService",
                                "retrievalId or timestamp is invalid when handleGetCompressedLogUri.");
                        service.a(callback, null, 301);
                        return;
                    }
                    File file = service.a.c(retrievalId, timestamp, maxFileSize, callback);
                    if (file == null) {
                        int i = service.a.b;
                        Logger.info("UploadLogSDKService", "compress logs failed, errorCode: " + i);
                        service.a(callback, null, i);
                        return;
                    }
                    Uri uri = null;
                    try {
                        uri = LogUploadFileProvider.a(service, file);
                    } catch (Exception e) {
                        Logger.warn("UploadLogSDKService", "getUriForFile failed: " + e.getMessage());
                    }
                    if (uri == null) {
                        Logger.info("UploadLogSDKService", "get uri failed when handleGetCompressedLogUri.");
                        return;
                    }
                    try {
                        // Flag 1 is the read-only URI grant; a failed grant is only logged, and
                        // the URI is still passed with code 0.
                        service.grantUriPermission("com.xiaomi.market", uri, 1);
                    } catch (Exception e) {
                        Logger.warn("UploadLogSDKService", "grant permission failed: " + e.getMessage());
                    }
                    service.a(callback, uri, 0);
                    return;
                } catch (Exception e) {
                    Logger.warn("UploadLogSDKService", "handleGetCompressedLogUri exception: " + e.getMessage());
                    service.a(callback, null, 306);
                }
                return;
            }
            default: {
                try {
                    Context context = (Context) primary;
                    int opcode = code;
                    // The lock is held across the read and the write, so concurrent tasks cannot
                    // lose each other's counts or ids.
                    synchronized (X_2.d) {
                        SharedPreferences pref = context.getSharedPreferences("passthrough_wake", 0);
                        int count = pref.getInt("success_count", 0);
                        // Ids are stored joined with a trailing semicolon, for example "a;b;".
                        String successIds = pref.getString("success_msg_ids", "");
                        String notSureIds = pref.getString("not_sure_msg_ids", "");
                        int notSureCount = pref.getInt("not_sure_count", 0);
                        if (opcode == -1) {
                            HashMap buildMessage = X_2.i(context, successIds, notSureIds, count, notSureCount);
                            String idRecord = (String) secondary;
                            String fileName = (String) extra;
                            if (fileName != null) {
                                buildMessage.put("failed_pkg", idRecord);
                                buildMessage.put("failed_permission", 2);
                                buildMessage.put("f_msg_id", fileName);
                            }
                            // Clearing resets both counts to 0 and both id strings to empty for
                            // the next read.
                            pref.edit().clear().apply();
                            return;
                        }
                        // Flush the accumulated records once 20 are reached.
                        if (count + 1 + notSureCount >= 20) {
                            if (opcode == 1) {
                                count++;
                                successIds = successIds + ((String) extra) + ";";
                            } else if (opcode == 0) {
                                notSureCount++;
                                notSureIds = notSureIds + ((String) extra) + ";";
                            }
                            X_2.i(context, successIds, notSureIds, count, notSureCount);
                            pref.edit().clear().apply();
                            return;
                        }
                        // Below the threshold, any opcode other than 1 counts as not-sure.
                        if (opcode == 1) {
                            count++;
                            successIds = successIds + ((String) extra) + ";";
                        } else {
                            notSureCount++;
                            notSureIds = notSureIds + ((String) extra) + ";";
                        }
                        pref.edit()
                                .putString("success_msg_ids", successIds)
                                .putString("not_sure_msg_ids", notSureIds)
                                .putInt("success_count", count)
                                .putInt("not_sure_count", notSureCount)
                                .apply();
                    }
                } catch (Throwable t) {
                    Logger.error("PAT-Track", "Failed to record pass through awake data:", t);
                }
                return;
            }
        }
    }
}
