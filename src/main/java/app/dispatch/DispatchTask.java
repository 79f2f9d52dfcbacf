package app.dispatch;

import android.app.job.JobParameters;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.StrictMode;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.camera.core.processing.h_2;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.heytap.msp.push.callback.IContentServiceStatus;
import com.heytap.msp.push.callback.IGetAppNotificationCallBackService;
import com.heytap.msp.push.callback.ISetAppNotificationCallBackService;
import com.xiaomi.mipush.sdk.BaseScenePushService;
import com.xiaomi.mipush.sdk.api.PushSdkService;
import com.xiaomi.push.service.F_2;
import com.xiaomi.push.service.X_2;
import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.c0_2;
import com.xiaomi.push.service.c1_2;
import com.xiaomi.push.service.receivers.NetworkStatusReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.push3.TinyDataUploadState;
import app.push3.NetworkUtils;
import app.push3.CallbackWrapper;
import app.push3.PushUtils;
import app.push3.RegistrationResult;
import app.push3.StringBuilderHelper;
import app.push3.TinyDataItem;
import app.push3.EventConfig;
import app.push3.PerfConfig;
import app.push3.TinyDataParser;
import app.push3.Renderer;
import app.push3.PushUtils2;
import app.push3.ConfigManager;
import app.push3.RequestQueue;
import app.push3.RequestItem;
import app.push3.PreferenceStore;
import app.push3.ConnectionHolder;
import app.push3.ServiceConnectionState;
import app.cache.callback.LatchHolder;
import app.push.mcs.PushCallbackHolder;
import app.push.mcs.PushManager;
import app.push.mcs.CallbackStub;
import app.push2.ScenePushReceiver;
import app.push2.PeriodicTask;
import bucket.fetch.SyncHolder;
import bucket.fetch.SyncTask;
import text.StringUtils;
import inject.ValueSupplier;
import filepicker.PickedFile;
import filepicker.ParcelUtils;
import filepicker.FilePickRequest;
import prefs.DataHolder;
import common.CommonUtils;
import common.MapUtils;
import handlers.MessageHandler;
import messages.CommandMessage;
import logs.McsLog;
import timeouts.TimeoutCounter;
import report.PatternMatchResult;
import callbacks.CompletionListener;
import callbacks.ResultCallback;
import futures.FailureHolder;
import executor.RequestTask;
import helpers.FilePickUtils;
import helpers.PackageValidator;
import helpers.DebugLog;
import logging.Logger;
import stats.ReportItem;
import stats.EventItem;
import stats.PerfRecord;
import coroutines.ProcessorSink;
import coroutines.Message2;
import coroutines.Dispatcher;
import coroutines.ErrorReporter;
import statsupload.DelayedUpload;
import statsupload.StatManager;
import events.Event;
import session.SessionCallback;
import binding.PushBinding;
import queue.TaskQueue;
import contexts.Tags;
import providers.Defaults;
import providers.PendingList;
import providers.Subscriber;
import providers.ProviderHolder;

/** Runnable whose work is selected by {@link #kind}. */
public final class DispatchTask implements Runnable {
    /**
     * kind picks the branch in run() and toString(). What first and second hold depends on kind.
     */
    public final int kind;
    public Object first;
    /**
     * Kind 26 replaces first with each task it takes from the queue.
     */
    public Object second;

    public DispatchTask(int kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 0:
                // Only kind 0 adds its callback to the text; the other kinds use Object's default.
                StringBuilderHelper sb = new StringBuilderHelper(DispatchTask.class.getSimpleName(), 11);
                CallbackWrapper wrapper = new CallbackWrapper();
                ((CallbackWrapper) sb.holderTail).next = wrapper;
                sb.holderTail = wrapper;
                wrapper.value = (GamutUtil) second;
                return sb.toString();
            default:
                return super.toString();
        }
    }

    @Override
    public void run() {
        int index = 0;
        switch (kind) {
            case 0:
                Future future = (PendingFuture) first;
                boolean isFailure = future instanceof FailureHolder;
                GamutUtil callback = (GamutUtil) second;
                // A future that can report its failure directly skips getDone. A null failure
                // falls through to the normal path.
                if (isFailure) {
                    Throwable failure = ((FailureHolder) future).getFailure();
                    if (failure != null) {
                        callback.onFailure(failure);
                        return;
                    }
                }
                Object value;
                try {
                    // The future must already be done; this task only delivers its outcome and
                    // never waits for it.
                    DebugLog.checkState("Future was expected to be done: %s", future, future.isDone());
                    value = CommonUtils.getDone(future);
                } catch (ExecutionException ex) {
                    // The ExecutionException wrapper is removed, so the callback sees the task's
                    // own exception.
                    callback.onFailure(ex.getCause());
                    return;
                } catch (Throwable ex) {
                    callback.onFailure(ex);
                    return;
                }
                callback.onSuccess(value);
                return;

            case 1:
                FilePickRequest request = (FilePickRequest) second;
                Intent intent = (Intent) first;
                if (intent != null) {
                    ArrayList pickedFiles = new ArrayList<>();
                    ClipData clipData = intent.getClipData();
                    Context context = request.context;

                    if (clipData != null) {
                        int itemCount = intent.getClipData().getItemCount();
                        for (; index < itemCount; index++) {
                            Uri uri = intent.getClipData().getItemAt(index).getUri();
                            if (Objects.equals(request.type, "image/*") && request.compress) {
                                int maxSize = request.compressionQuality;
                                if (maxSize > 0) {
                                    uri = FilePickUtils.compressImage(uri, maxSize, context.getApplicationContext());
                                }
                            }
                            PickedFile picked = FilePickUtils.openFile(context, uri, request.loadData);
                            if (picked != null) {
                                pickedFiles.add(picked);
                                Log.d("FilePickerDelegate", "[MultiFilePick] File #" + index + " - URI: " + uri.getPath());
                            }
                        }
                        // Multi-select always delivers, even when no file could be opened and the
                        // list is empty.
                        request.deliverFiles(pickedFiles);
                    } else if (intent.getData() != null) {
                        Uri data = intent.getData();
                        if (Objects.equals(request.type, "image/*") && request.compress) {
                            int maxSize = request.compressionQuality;
                            if (maxSize > 0) {
                                data = FilePickUtils.compressImage(data, maxSize, context.getApplicationContext());
                            }
                        }
                        // Directory picks deliver a filesystem path; all other single picks
                        // deliver PickedFile entries.
                        if (request.type.equals("dir")) {
                            int sdkInt = Build.VERSION.SDK_INT;
                            Uri uri = DocumentsContract.buildDocumentUriUsingTree(data, DocumentsContract.getTreeDocumentId(data));
                            Log.d("FilePickerDelegate", "[SingleFilePick] File URI:" + uri.toString());
                            String path;
                            // Below API 30, trees from the downloads provider are resolved from
                            // the document id, not from storage volumes. "downloads" keeps the
                            // public Downloads directory, "msd:" or "msf:" appends the file name,
                            // and "raw:" uses the text after the colon. Any other id gives null
                            // and the unknown_path error.
                            if (sdkInt < 30 && "com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                                String documentId = DocumentsContract.getDocumentId(uri);
                                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                                if (!documentId.equals("downloads")) {
                                    if (documentId.matches("^ms[df]\\:.*")) {
                                        path = StringUtils.concat3(path, "/", FilePickUtils.getFileName(context, uri));
                                    } else if (documentId.startsWith("raw:")) {
                                        path = documentId.split(":")[1];
                                    } else {
                                        path = null;
                                    }
                                }
                            } else {
                                String[] segments = DocumentsContract.getTreeDocumentId(uri).split(":");
                                String volumeId;
                                if (segments.length > 0) {
                                    volumeId = segments[0];
                                } else {
                                    volumeId = null;
                                }
                                // Looks up the storage volume for the tree's volume id via reflection.
                                volumeLookup: {
                                    volumeSearch: {
                                        volumeFail: {
                                            Class volumeClass;
                                            Method uuidMethod;
                                            Method primaryMethod;
                                            Object volumes;
                                            Exception failure;
                                            int length;
                                            int volumeIndex;
                                            try {
                                                StorageManager storageManager = (StorageManager) context.getSystemService("storage");
                                                volumeClass = Class.forName("android.os.storage.StorageVolume");
                                                Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                                                uuidMethod = volumeClass.getMethod("getUuid");
                                                primaryMethod = volumeClass.getMethod("isPrimary");
                                                volumes = getVolumeList.invoke(storageManager);
                                                if (volumes == null) {
                                                    break volumeSearch;
                                                }
                                                length = Array.getLength(volumes);
                                                volumeIndex = 0;
                                            } catch (Exception ex) {
                                                failure = ex;
                                                break volumeFail;
                                            }
                                            while (true) {
                                                Object volume;
                                                String volumeUuid;
                                                try {
                                                    if (volumeIndex >= length) {
                                                        break;
                                                    }
                                                    volume = Array.get(volumes, volumeIndex);
                                                    volumeUuid = (String) uuidMethod.invoke(volume);
                                                } catch (Exception ex) {
                                                    failure = ex;
                                                    break;
                                                }
                                                try {
                                                    // A "primary" volume id or a volume whose UUID
                                                    // equals the id selects that volume. The first match
                                                    // ends the whole lookup and keeps the path it
                                                    // produced.
                                                    if ((Boolean) primaryMethod.invoke(volume) != null && "primary".equals(volumeId)) {
                                                        path = FilePickUtils.getVolumePath(volumeClass, volume);
                                                        break volumeLookup;
                                                    }
                                                    if (volumeUuid != null && volumeUuid.equals(volumeId)) {
                                                        path = FilePickUtils.getVolumePath(volumeClass, volume);
                                                        break volumeLookup;
                                                    }
                                                    volumeIndex++;
                                                } catch (Exception ex) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // This is reached when the volume list is null, when
                                    // reflection throws, or when no volume matches. Only a match
                                    // jumps past it.
                                    path = null;
                                }
                                // In this branch a missing volume path becomes the bare separator,
                                // so the non-downloads route always delivers a path and never the
                                // unknown_path error.
                                if (path == null) {
                                    path = File.separator;
                                } else {
                                    String separator = File.separator;
                                    if (path.endsWith(separator)) {
                                        path = h_2.e(1, 0, path);
                                    }
                                    // The tree id "primary:DCIM/Camera" gives volume id "primary"
                                    // and sub-path "DCIM/Camera". With a volume path of
                                    // "/storage/emulated/0" the result is
                                    // "/storage/emulated/0/DCIM/Camera".
                                    String[] segments2 = DocumentsContract.getTreeDocumentId(uri).split(":");
                                    String subPath;
                                    // With no ':' part, the sub-path is the separator.
                                    if (segments2.length >= 2 && (subPath = segments2[1]) != null) {
                                    } else {
                                        subPath = separator;
                                    }
                                    if (subPath.endsWith(separator)) {
                                        subPath = h_2.e(1, 0, subPath);
                                    }
                                    // An empty sub-path leaves the volume path as it is.
                                    if (subPath.length() > 0) {
                                        if (subPath.startsWith(separator)) {
                                            path = StringUtils.append(path, subPath);
                                        } else {
                                            path = StringUtils.concat3(path, separator, subPath);
                                        }
                                    }
                                }
                            }

                            if (path != null) {
                                request.deliverPath(path);
                            } else {
                                request.deliverError("unknown_path", "Failed to retrieve directory path.");
                            }
                        } else {
                            PickedFile picked = FilePickUtils.openFile(context, data, request.loadData);
                            if (picked != null) {
                                pickedFiles.add(picked);
                            }
                            // A single pick that yields no file is reported as an error, unlike
                            // multi-select.
                            if (!pickedFiles.isEmpty()) {
                                Log.d("FilePickerDelegate", "File path:" + pickedFiles.toString());
                                request.deliverFiles(pickedFiles);
                            } else {
                                request.deliverError("unknown_path", "Failed to retrieve path.");
                            }
                        }
                    } else if (intent.getExtras() != null) {
                        Bundle extras = intent.getExtras();
                        if (extras.keySet().contains("selectedItems")) {
                            ArrayList selected;
                            // From API 33 the typed lookup is used. Older releases use the untyped
                            // getParcelableArrayList.
                            if (Build.VERSION.SDK_INT >= 33) {
                                selected = ParcelUtils.getSelectedItems(extras);
                            } else {
                                selected = extras.getParcelableArrayList("selectedItems");
                            }
                            if (selected != null) {
                                for (Parcelable parcelable : (ArrayList<Parcelable>) selected) {
                                    if (parcelable instanceof Uri) {
                                        Uri uri = (Uri) parcelable;
                                        PickedFile picked = FilePickUtils.openFile(context, uri, request.loadData);
                                        if (picked != null) {
                                            pickedFiles.add(picked);
                                            Log.d("FilePickerDelegate", "[MultiFilePick] File #" + index + " - URI: " + uri.getPath());
                                        }
                                    }
                                    // The index counts every entry, including non-Uri ones, so the
                                    // logged number is the position in the list.
                                    index++;
                                }
                            }
                            request.deliverFiles(pickedFiles);
                        } else {
                            request.deliverError("unknown_path", "Failed to retrieve path from bundle.");
                        }
                    } else {
                        request.deliverError("unknown_activity", "Unknown activity error, please fill an issue.");
                    }
                } else {
                    // A null result intent and an intent with no clip data, data or extras report
                    // the same error.
                    request.deliverError("unknown_activity", "Unknown activity error, please fill an issue.");
                }
                return;

            case 2:
                RequestTask task = (RequestTask) second;
                if (task.strictNetwork) {
                    // With penaltyDeath, any network access on this worker thread kills the
                    // process.
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeath().build());
                }
                try {
                    ((Runnable) first).run();
                } catch (Throwable e) {
                    task.errorStrategy.getClass();
                    if (Log.isLoggable("GlideExecutor", 6)) {
                        Log.e("GlideExecutor", "Request threw uncaught throwable", e);
                    }
                }
                return;

            case 3:
                int jobId = JobInfoSchedulerService.a;
                ((JobInfoSchedulerService) first).jobFinished((JobParameters) second, false);
                return;

            case 4:
                PushManager pushManager = PushCallbackHolder.instance;
                ((MessageHandler) second).getClass();
                CommandMessage message = (CommandMessage) first;
                if (pushManager == null) {
                    McsLog.error("pushService is null , please check param of parseCommandMessage(2)");
                } else {
                    // Routing by command: 12287 to onError, 12298 to onSetPushTime, 12306 to
                    // onGetPushStatus, 12309 to onGetNotificationStatus, 12289 to onRegister and
                    // 12290 to onUnRegister. 12316 and 12317 go to the set-switch callback, 12318
                    // to the get-switch callback and 12333 to the content-status callback.
                    int code = message.command;
                    if (code != 12287) {
                        if (code != 12298) {
                            if (code != 12306) {
                                if (code != 12309) {
                                    if (code == 12333) {
                                        IContentServiceStatus statusService = pushManager.contentServiceStatus;
                                        if (statusService != null) {
                                            int resultCode = message.responseCode;
                                            int statusCode = 3004;
                                            String statusMessage;
                                            // A non-zero response code always reports 3004 with
                                            // the failing code. With code 0, "true" or "1" gives
                                            // 3002, "false" or "0" gives 3003, and anything else,
                                            // null included, stays 3004. Case and surrounding
                                            // spaces are ignored.
                                            if (resultCode == 0) {
                                                String raw = message.content;
                                                if (raw != null) {
                                                    String normalized = raw.trim().toLowerCase();
                                                    if ("true".equals(normalized) || "1".equals(normalized)) {
                                                        statusMessage = "Content service permission is enabled";
                                                        statusCode = 3002;
                                                    } else if ("false".equals(normalized) || "0".equals(normalized)) {
                                                        statusMessage = "Content service permission is disabled";
                                                        statusCode = 3003;
                                                    } else {
                                                        statusMessage = StringUtils.concat("Permission status not found: ", normalized);
                                                    }
                                                } else {
                                                    statusMessage = "Permission status is null";
                                                }
                                            } else {
                                                statusMessage = "Query failed with code: " + message.responseCode;
                                            }
                                            statusService.onQueryContentServiceStatus(statusCode, statusMessage);
                                        }
                                        return;
                                    } else if (code != 12289) {
                                        if (code != 12290) {
                                            switch (code) {
                                                case 12316:
                                                case 12317:
                                                    ISetAppNotificationCallBackService setCallback = pushManager.setNotificationCallback;
                                                    if (setCallback != null) {
                                                        setCallback.onSetAppNotificationSwitch(message.responseCode);
                                                    }
                                                    return;
                                                case 12318:
                                                    try {
                                                        // If the content is not an integer, the switch value
                                                        // passed on stays 0.
                                                        index = Integer.parseInt(message.content);
                                                    } catch (Exception ex) {
                                                    }
                                                    IGetAppNotificationCallBackService getCallback = pushManager.getNotificationCallback;
                                                    if (getCallback != null) {
                                                        getCallback.onGetAppNotificationSwitch(message.responseCode, index);
                                                    }
                                                    return;
                                                default:
                                                    // Command codes not handled here are dropped without
                                                    // logging.
                                                    return;
                                            }
                                        }
                                        ICallBackResultService resultCallback = pushManager.pushCallback;
                                        if (resultCallback != null) {
                                            resultCallback.onUnRegister(message.responseCode, message.detail, message.extra);
                                            return;
                                        }
                                    } else if (pushManager.pushCallback != null) {
                                        // The timeout counter is reset under the manager's lock,
                                        // since it is guarded by that monitor.
                                        synchronized (pushManager) {
                                            TimeoutCounter counter = pushManager.timeoutCounter;
                                            if (counter != null) {
                                                counter.reset();
                                            }
                                        }
                                        if (McsLog.enabled) {
                                            McsLog.info("CallBackResultProcessor", "register result received, cleared timeout count");
                                        }
                                        int resultCode = message.responseCode;
                                        // The register id is kept only on success; the callback is
                                        // told in every case.
                                        if (resultCode == 0) {
                                            pushManager.registerId = message.content;
                                        }
                                        pushManager.pushCallback.onRegister(resultCode, message.content, message.detail, message.extra);
                                        return;
                                    }
                                } else {
                                    ICallBackResultService resultCallback = pushManager.pushCallback;
                                    if (resultCallback != null) {
                                        resultCallback.onGetNotificationStatus(message.responseCode, MapUtils.toInt(message.content));
                                        return;
                                    }
                                }
                            } else {
                                ICallBackResultService resultCallback = pushManager.pushCallback;
                                if (resultCallback != null) {
                                    resultCallback.onGetPushStatus(message.responseCode, MapUtils.toInt(message.content));
                                    return;
                                }
                            }
                        } else {
                            ICallBackResultService resultCallback = pushManager.pushCallback;
                            if (resultCallback != null) {
                                resultCallback.onSetPushTime(message.responseCode, message.content);
                                return;
                            }
                        }
                    } else {
                        ICallBackResultService resultCallback = pushManager.pushCallback;
                        if (resultCallback != null) {
                            resultCallback.onError(message.responseCode, message.content, message.detail, message.extra);
                            return;
                        }
                    }
                    // Reached when one of the routed commands arrives but pushCallback is null.
                    McsLog.error("pushService.getPushCallback() is null , please check param of parseCommandMessage(2)");
                }
                return;

            case 5:
                try {
                    PatternMatchResult.lastResult = ((DataReportService) ((PatternMatchResult) second).service).reportData((DataReportRequest) first);
                } catch (Throwable e) {
                    // A failed call still leaves a result behind, marked unsuccessful, with the
                    // stack trace in resultCode.
                    DataReportResult result = new DataReportResult();
                    PatternMatchResult.lastResult = result;
                    result.success = false;
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    result.resultCode = "static data rpc upload error, " + writer.toString();
                    StringWriter writer1 = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer1));
                    writer1.toString();
                }
                return;

            case 6:
                // The listener is called while holding the holder's lock, so it must not wait on
                // anything that needs that lock.
                synchronized (((SyncHolder) second).lock) {
                    ((CompletionListener) ((SyncHolder) second).listener).onComplete((SyncTask) first);
                }
                return;

            case 7:
                synchronized (((SyncHolder) second).lock) {
                    LatchHolder latch = (LatchHolder) ((SyncHolder) second).listener;
                    ((SyncTask) first).getResult();
                    ((CountDownLatch) latch.doneSignal).countDown();
                }
                return;

            case 8:
                synchronized (((SyncHolder) second).lock) {
                    LatchHolder latch = (LatchHolder) ((SyncHolder) second).listener;
                    ((SyncTask) first).getException();
                    ((CountDownLatch) latch.doneSignal).countDown();
                }
                return;

            case 9:
                ResultCallback completion = (ResultCallback) first;
                try {
                    // Only Exception is passed to setException; an Error thrown by the callable
                    // propagates out of run().
                    completion.setResult(((Callable) second).call());
                } catch (Exception e) {
                    completion.setException(e);
                }
                return;

            case 10:
                ((F_2) second).d((XMPushService) first);
                return;

            case 11:
                uploadTinyDataLocked();
                return;

            case 12:
                checkStoredPackage();
                return;

            case 13:
                ((ProcessorSink) second).handleMessage((Message2) first);
                return;

            case 14:
                StatManager manager = (StatManager) second;
                EventConfig config = manager.eventConfig;
                if (config != null) {
                    ReportItem record = (EventItem) first;
                    if (config.eventsByType != null) {
                        String key = String.valueOf(record.type);
                        ArrayList list = (ArrayList) config.eventsByType.get(key);
                        // A type with no list yet gets a new list, which is stored back under its
                        // key.
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(record);
                        config.eventsByType.put(key, list);
                    }
                    // At 10 or more queued events they are flushed and job "100888" is cancelled.
                    // Below that, another delayed upload is posted.
                    if (manager.eventCount() >= 10) {
                        manager.flushEvents();
                        ConfigManager.getInstance(manager.context).removeJob("100888");
                    } else {
                        DelayedUpload upload = new DelayedUpload(manager, 0);
                        int interval = StatManager.uploadDelay;
                        ConfigManager.getInstance(manager.context).postDelayed(upload, interval);
                    }
                }
                return;

            case 15:
                StatManager manager2 = (StatManager) second;
                PerfConfig config2 = manager2.perfConfig;
                if (config2 != null) {
                    PerfRecord record = (PerfRecord) first;
                    if (config2.perfByKey != null) {
                        String key = String.valueOf(record.kind) + "#" + record.code;
                        String subKey = CommonUtils.keyOf(record);
                        HashMap map = (HashMap) config2.perfByKey.get(key);
                        if (map == null) {
                            map = new HashMap<>();
                        }
                        PerfRecord existing = (PerfRecord) map.get(subKey);
                        if (existing != null) {
                            // A record with the same key and sub-key is merged into the new one.
                            // For example, a stored count of 3 and cost of 120 plus a new count of
                            // 1 and cost of 40 gives 4 and 160.
                            record.count += existing.count;
                            record.totalCost += existing.totalCost;
                        }
                        map.put(subKey, record);
                        config2.perfByKey.put(key, map);
                    }
                    // Same threshold as events: 10 or more records flush and cancel job "100889".
                    if (manager2.perfCount() >= 10) {
                        manager2.flushPerf();
                        ConfigManager.getInstance(manager2.context).removeJob("100889");
                    } else {
                        DelayedUpload upload = new DelayedUpload(manager2, 1);
                        int interval = StatManager.uploadDelay;
                        ConfigManager.getInstance(manager2.context).postDelayed(upload, interval);
                    }
                }
                return;

            case 16:
                ((ProcessorSink) first).handleEvent((Event) second);
                return;

            case 17:
                // RemoteException is a checked exception; this never-taken throw keeps the catch
                // clause legal.
                try {
                    if (false) {
                        throw (RemoteException) null;
                    }
                    new ScenePushReceiver(this);
                    ((BaseScenePushService) ((CallbackStub) second).target).b();
                } catch (RemoteException e) {
                    Logger.warn("BaseScenePushService queryPushMessageInfo exception: " + e.getMessage());
                }
                return;

            case 18:
                c0_2 sampler = (c0_2) second;
                ((ArrayList) sampler.b).add((TinyDataItem) first);
                // The periodic task is started only while no future is stored, so later items join
                // the running schedule. It first runs after 1000 ms and then every 1000 ms.
                if ((ScheduledFuture) sampler.c == null) {
                    ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) sampler.a;
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    sampler.c = executor.scheduleAtFixedRate((PeriodicTask) sampler.d, 1000L, 1000L, unit);
                }
                return;

            case 19:
                ((Intent) first).getStringExtra("token");
                ((PushSdkService) second).c();
                return;

            case 20:
                ((RequestQueue) second).enqueue((RequestItem) first);
                return;

            case 21:
                handleServiceBound();
                return;

            case 22:
                handleRegisterResult();
                return;

            case 23:
                try {
                    Object listener = first;
                    if (listener != null) {
                        ((SessionCallback) listener).prepare();
                    }
                    Logger.debug("begin read and send perf / event");
                    Object config3 = first;
                    // The timestamp key depends on the config type. Any other type records no
                    // time.
                    if (config3 instanceof EventConfig) {
                        PreferenceStore.get((Context) second).putLong("event_last_upload_time", System.currentTimeMillis());
                    } else if (config3 instanceof PerfConfig) {
                        PreferenceStore.get((Context) second).putLong("perf_last_upload_time", System.currentTimeMillis());
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                return;

            case 24:
                extractTinyData();
                return;

            case 25:
                // Mode 4 is MODE_MULTI_PROCESS. commit() writes synchronously before the task
                // ends.
                SharedPreferences.Editor editor = ((Context) ((StringBuilderHelper) second).owner).getSharedPreferences("mipush", 4).edit();
                editor.putString("td_key", (String) first);
                editor.commit();
                return;

            case 26:
                // Runs queued tasks; after 16 in a row yields back to the dispatcher if it asks for it.
                TaskQueue queue;
                Dispatcher dispatcher;
                while (true) {
                    try {
                        ((Runnable) first).run();
                    } catch (Throwable e) {
                        ErrorReporter.handleException(Tags.empty, e);
                    }
                    queue = (TaskQueue) second;
                    Runnable runnable = queue.nextTask();
                    // Once the queue is empty the loop ends without calling the dispatcher.
                    if (runnable == null) {
                        return;
                    }
                    first = runnable;
                    // The first task runs before this count starts, so the check comes after 16
                    // runs, with the 17th task already stored in first. If the dispatcher wants a
                    // turn, this same object is re-dispatched and picks up with that task.
                    // Otherwise the loop goes on and asks again after each later task.
                    if (++index < 16) {
                        continue;
                    }
                    dispatcher = queue.dispatcher;
                    if (dispatcher.isDispatchNeeded(queue)) {
                        break;
                    }
                }
                dispatcher.dispatch(queue, this);
                return;

            case 27:
                provideOnce();
                return;

            case 28:
                queueResult();
                return;

            default:
                // Every kind not listed above, including negative ones, lands here.
                NetworkStatusReceiver.a((NetworkStatusReceiver) second, (Context) first);
                return;
        }
    }

    public DispatchTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Arguments come in second, first order; the boolean only tells this overload apart from the
     * others.
     */
    public DispatchTask(Object second, Object first, int kind, boolean marker) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    /**
     * Always builds a kind 17 task, with the stub as second and the binding as first.
     */
    public DispatchTask(CallbackStub stub, PushBinding binding, Bundle extras) {
        this.kind = 17;
        this.second = stub;
        this.first = binding;
    }

    private final void uploadTinyDataLocked() {
        // The monitor keeps threads in this process apart, and the file lock keeps other processes
        // out. A JVM file lock does not serialize two threads of one process, so both are needed.
        // extractTinyData uses the same lock file.
        synchronized (X_2.e) {
            FileLock lock = null;
            RandomAccessFile file = null;
            try {
                File file1 = new File(((Context) first).getFilesDir(), "tiny_data.lock");
                PushUtils2.ensureExists(file1);
                file = new RandomAccessFile(file1, "rw");
                lock = file.getChannel().lock();
                X_2.y((Context) first, (TinyDataItem) second);
            } catch (Exception ex) {
                Logger.error(ex);
            } finally {
                if (lock != null && lock.isValid()) {
                    try {
                        lock.release();
                    } catch (IOException e) {
                        Logger.error(e);
                    }
                }
                PushUtils2.closeQuietly(file);
            }
        }
    }

    private final void checkStoredPackage() {
        // Runs only when no package name is given or the given one passes verification. Then it
        // reads the first stored entry up to 4 times, and stops at the first empty or failing one.
        if (TextUtils.isEmpty((String) first) || PackageValidator.verify((Context) second, (String) first)) {
            for (int i = 0; i < 4; i++) {
                Context context = (Context) second;
                String s;
                // Stored entries are read under the FilePickUtils class lock.
                synchronized (FilePickUtils.class) {
                    s = null;
                    if (context != null) {
                        DataHolder holder = FilePickUtils.readStoredEntries(context);
                        if (!holder.entries.isEmpty()) {
                            try {
                                s = (String) ((Map.Entry) holder.entries.entrySet().iterator().next()).getValue();
                            } catch (Throwable ex) {
                                DebugLog.logError(ex);
                            }
                        }
                    }
                }
                if (TextUtils.isEmpty(s) || !PackageValidator.verify((Context) second, s)) {
                    return;
                }
            }
        }
    }

    private final void handleServiceBound() {
        try {
            ((ServiceConnectionState) ((ConnectionHolder) second).owner).idResult = PushUtils.readOpenDeviceId((IBinder) first);
            ServiceConnectionState state = (ServiceConnectionState) ((ConnectionHolder) second).owner;
            PushUtils.clearOpenDeviceId((IBinder) first);
            state.getClass();
        } catch (Exception ex) {
            ServiceConnectionState state = (ServiceConnectionState) ((ConnectionHolder) second).owner;
            ConnectionHolder conn = (ConnectionHolder) state.connection;
            try {
                state.context.unbindService(conn);
            } catch (Exception ignored) { }
            ((ServiceConnectionState) ((ConnectionHolder) second).owner).status = 2;
            synchronized (((ServiceConnectionState) ((ConnectionHolder) second).owner).lock) {
                try {
                    ((ServiceConnectionState) ((ConnectionHolder) second).owner).lock.notifyAll();
                } catch (Exception ignored) { }
                return;
            }
        } catch (Throwable throwable) {
            ServiceConnectionState state = (ServiceConnectionState) ((ConnectionHolder) second).owner;
            ConnectionHolder conn = (ConnectionHolder) state.connection;
            try {
                state.context.unbindService(conn);
            } catch (Exception ignored) { }
            ((ServiceConnectionState) ((ConnectionHolder) second).owner).status = 2;
            synchronized (((ServiceConnectionState) ((ConnectionHolder) second).owner).lock) {
                try {
                    ((ServiceConnectionState) ((ConnectionHolder) second).owner).lock.notifyAll();
                } catch (Exception ignored) { }
            }
            throw throwable;
        }
        ServiceConnectionState state2 = (ServiceConnectionState) ((ConnectionHolder) second).owner;
        ConnectionHolder conn2 = (ConnectionHolder) state2.connection;
        try {
            state2.context.unbindService(conn2);
        } catch (Exception ignored) { }
        ((ServiceConnectionState) ((ConnectionHolder) second).owner).status = 2;
        synchronized (((ServiceConnectionState) ((ConnectionHolder) second).owner).lock) {
            try {
                ((ServiceConnectionState) ((ConnectionHolder) second).owner).lock.notifyAll();
            } catch (Exception ignored) { }
        }
    }

    private final void handleRegisterResult() {
        try {
            String packageName = ((ServiceConnectionState) ((ConnectionHolder) second).owner).context.getPackageName();
            String s1 = ServiceConnectionState.getCallerKey((ServiceConnectionState) ((ConnectionHolder) second).owner);
            RegistrationResult registration = new RegistrationResult();
            registration.value = null;
            // Whatever the query outcome, the connection is unbound afterwards and waiters on lock
            // are notified with status 2. An Error is rethrown after cleanup.
            registration.value = PushUtils2.queryId((IBinder) first, packageName, s1);
            ((ServiceConnectionState) ((ConnectionHolder) second).owner).idResult = registration;
        } catch (Exception ex) {
            ServiceConnectionState state = (ServiceConnectionState) ((ConnectionHolder) second).owner;
            ConnectionHolder conn = (ConnectionHolder) state.connection;
            try {
                state.context.unbindService(conn);
            } catch (Exception ignored) { }
            ((ServiceConnectionState) ((ConnectionHolder) second).owner).status = 2;
            synchronized (((ServiceConnectionState) ((ConnectionHolder) second).owner).lock) {
                try {
                    ((ServiceConnectionState) ((ConnectionHolder) second).owner).lock.notifyAll();
                } catch (Exception ignored) { }
                return;
            }
        } catch (Throwable throwable) {
            ServiceConnectionState state = (ServiceConnectionState) ((ConnectionHolder) second).owner;
            ConnectionHolder conn = (ConnectionHolder) state.connection;
            try {
                state.context.unbindService(conn);
            } catch (Exception ignored) { }
            ((ServiceConnectionState) ((ConnectionHolder) second).owner).status = 2;
            synchronized (((ServiceConnectionState) ((ConnectionHolder) second).owner).lock) {
                try {
                    ((ServiceConnectionState) ((ConnectionHolder) second).owner).lock.notifyAll();
                } catch (Exception ignored) { }
            }
            throw throwable;
        }
        ServiceConnectionState state2 = (ServiceConnectionState) ((ConnectionHolder) second).owner;
        ConnectionHolder conn2 = (ConnectionHolder) state2.connection;
        try {
            state2.context.unbindService(conn2);
        } catch (Exception ignored) { }
        ((ServiceConnectionState) ((ConnectionHolder) second).owner).status = 2;
        synchronized (((ServiceConnectionState) ((ConnectionHolder) second).owner).lock) {
            try {
                ((ServiceConnectionState) ((ConnectionHolder) second).owner).lock.notifyAll();
            } catch (Exception ignored) { }
        }
    }

    private final void extractTinyData() {
        // NetworkUtils.screenOn works here as a running flag. A second call while it is set only
        // logs and returns.
        if (!NetworkUtils.screenOn) {
            NetworkUtils.screenOn = true;
            XMPushService service = (XMPushService) first;
            File dataFile = new File(service.getFilesDir(), "tiny_data.data");
            if (!dataFile.exists()) {
                Logger.info("TinyData no ready file to get data.");
                return;
            }
            File readTempDir = new File(service.getFilesDir() + "/tdReadTemp");
            if (!readTempDir.exists()) {
                readTempDir.mkdirs();
            }
            byte[] key = X_2.s(service);
            FileLock lock = null;
            RandomAccessFile lockRaf = null;
            // Moves the data file aside under the file lock so writers can start a new one.
            try {
                File lockFile = new File(service.getFilesDir(), "tiny_data.lock");
                PushUtils2.ensureExists(lockFile);
                lockRaf = new RandomAccessFile(lockFile, "rw");
                lock = lockRaf.getChannel().lock();
                File movedFile = new File(service.getFilesDir() + "/tdReadTemp/tiny_data.data");
                dataFile.renameTo(movedFile);
            } catch (Exception ex) {
                Logger.error(ex);
            } finally {
                if (lock != null && lock.isValid()) {
                    try {
                        lock.release();
                    } catch (IOException ex) {
                        Logger.error(ex);
                    }
                }
                PushUtils2.closeQuietly(lockRaf);
            }
            File tempFile = new File(service.getFilesDir() + "/tdReadTemp/tiny_data.data");
            if (!tempFile.exists()) {
                Logger.info("TinyData no ready file to get data.");
            } else {
                ArrayList items = new ArrayList<>();
                byte[] lengthBuffer = new byte[4];
                InputStream savedStream = null;
                // Each record is a 4-byte length followed by an encrypted payload; items are uploaded
                // in batches of 8 or once 30720 bytes are collected.
                try {
                    savedStream = new BufferedInputStream(new FileInputStream(tempFile));
                    int count = 0;
                    int size = 0;
                    while (true) {
                        int read = savedStream.read(lengthBuffer);
                        c1_2 uploader = (c1_2) second;
                        if (read != -1) {
                            // A short length prefix, an out-of-range length or a short payload
                            // read all fall through to the final upload below. Reading then stops,
                            // and the rest of the file is dropped when the temp file is deleted.
                            if (read != 4) {
                                Logger.warn("TinyData read from cache file failed cause lengthBuffer error. size:" + read);
                            } else {
                                int length = TinyDataParser.readLength(lengthBuffer);
                                // Lengths must be 1 to 30720 bytes. A zero, a negative or an
                                // oversized prefix is treated as corrupt.
                                if (length >= 1 && length <= 30720) {
                                    byte[] payload = new byte[length];
                                    int read1 = savedStream.read(payload);
                                    if (read1 == length) {
                                        byte[] decrypted = PushUtils.decryptAes(key, payload);
                                        if (decrypted != null && decrypted.length != 0) {
                                            TinyDataItem item = new TinyDataItem();
                                            Renderer.deserialize(item, decrypted);
                                            String sizeText = String.valueOf(decrypted.length);
                                            if (item.extra == null) {
                                                item.extra = new HashMap<>();
                                            }
                                            item.extra.put("item_size", sizeText);
                                            items.add(item);
                                            count++;
                                            size += decrypted.length;
                                            // The batch is sent at 8 items or 30720 decrypted
                                            // bytes, whichever comes first. For example, three
                                            // items of 12000 bytes reach 36000 on the third and go
                                            // out as a batch of 3.
                                            if (count >= 8 || size >= 30720) {
                                                PushUtils.uploadCachedTinyData(service, uploader, items);
                                                items.clear();
                                                count = 0;
                                                size = 0;
                                            }
                                            // A record that fails to decrypt is skipped, and
                                            // reading goes on with the next length prefix.
                                            continue;
                                        }
                                        Logger.warn("TinyData read from cache file failed cause decrypt fail");
                                        continue;
                                    }
                                    Logger.warn("TinyData read from cache file failed cause buffer size not equal length. size:" + read1 + "__length:" + length);
                                } else {
                                    Logger.warn("TinyData read from cache file failed cause lengthBuffer < 1 || too big. length:" + length);
                                }
                            }
                        }
                        // This sends whatever is left over, which can be an empty list, then
                        // removes the temp file so the same records are not sent twice.
                        PushUtils.uploadCachedTinyData(service, uploader, items);
                        if (tempFile.exists() && !tempFile.delete()) {
                            Logger.info("TinyData delete reading temp file failed");
                        }
                        break;
                    }
                } catch (Exception ex) {
                    Logger.error(ex);
                } finally {
                    PushUtils2.closeQuietly(savedStream);
                }
                TinyDataUploadState.pending = false;
                SharedPreferences.Editor editor = service.getSharedPreferences("mipush_extra", 4).edit();
                long now = System.currentTimeMillis();
                // Stored in seconds, not milliseconds. For example, 1700000000123 ms becomes
                // 1700000000.
                editor.putLong("last_tiny_data_upload_timestamp", now / 1000L);
                editor.commit();
                NetworkUtils.screenOn = false;
            }
            return;
        }
        Logger.info("TinyData extractTinyData is running");
    }

    private final void provideOnce() {
        ProviderHolder holder = (ProviderHolder) first;
        ValueSupplier supplier = (ValueSupplier) second;
        // A second call throws, because the delegate is no longer the empty default.
        if (holder.delegate != Defaults.emptyProvider) {
            throw new IllegalStateException("provide() can be called only once.");
        }
        Subscriber subscriber;
        // Taking the subscriber and setting the delegate happen in one locked step, so no caller
        // sees the new delegate with the old subscriber still attached.
        synchronized (holder) {
            subscriber = holder.subscriber;
            holder.subscriber = null;
            holder.delegate = supplier;
        }
        // If no subscriber was stored, this throws NullPointerException.
        subscriber.getClass();
    }

    private final void queueResult() {
        PendingList list = (PendingList) first;
        ValueSupplier supplier = (ValueSupplier) second;
        synchronized (list) {
            // Until values exists, suppliers are parked in pending. After that each one is
            // evaluated at once, inside the lock.
            if (list.values == null) {
                list.pending.add(supplier);
            } else {
                list.values.add(supplier.get());
            }
        }
    }
}
