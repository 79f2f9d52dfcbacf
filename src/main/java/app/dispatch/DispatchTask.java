/*
 * Runs one of several jobs chosen by the integer kind, using the untyped slots first and second
 * (plus extras for kind 17) as that job's inputs. Kind 4 routes a push command result from the
 * shared PushManager to the matching registered callback. Kind 5 calls a data report service and
 * stores the result in a static field. Kinds 14 and 15 queue a stats event or performance record
 * on a StatManager, then flush at once or post a delayed upload. Kind 17 starts a scene push
 * query. Each case casts first and second to fixed types, so the constructor arguments must match
 * the kind.
 */
package app.dispatch;

import android.os.Bundle;
import android.os.RemoteException;

import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.heytap.msp.push.callback.IContentServiceStatus;
import com.heytap.msp.push.callback.IGetAppNotificationCallBackService;
import com.heytap.msp.push.callback.ISetAppNotificationCallBackService;
import com.xiaomi.mipush.sdk.BaseScenePushService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import stats.EventQueue;
import stats.PerfQueue;
import app.push.ConfigManager;
import app.push.mcs.PushManagerHolder;
import app.push.mcs.PushManager;
import app.push.mcs.CallbackStub;
import app.push.ScenePushReceiver;
import common.CommonUtils;
import util.PackageUtils;
import messages.CommandMessage;
import log.McsLog;
import timeout.TimeoutCounter;
import report.PatternMatchResult;
import logging.Logger;
import stats.EventItem;
import stats.PerfRecord;
import statsupload.DelayedUpload;
import stats.StatManager;
import aidl.ScenePushCallback;

/** Runnable whose work is selected by {@link #kind}. */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run. Only 4, 5, 14, 15 and 17 do anything; any other value makes run
     * return without effect.
     */
    public final int kind;
    /**
     * Payload cast by run according to kind: CommandMessage for 4, DataReportRequest for 5,
     * EventItem for 14, PerfRecord for 15, and a ScenePushCallback for 17 when built by the Bundle
     * constructor.
     */
    public Object first;
    /**
     * Context object cast by run: PatternMatchResult holding the service for 5, StatManager for 14
     * and 15, CallbackStub for 17. Kind 4 does not read it.
     */
    public Object second;
    /** Kind 17: the scene push query. */
    public Bundle extras;

    /**
     * Leaves first, second and extras null, so they must be assigned before run for any kind that
     * reads them.
     */
    public DispatchTask(int kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        // The switch has only a default branch, so every kind gets Object's toString.
        switch (kind) {
            default:
                return super.toString();
        }
    }

    @Override
    public void run() {
        // Stays 0 when the content of a 12318 message cannot be parsed, and that 0 is what the
        // get-switch callback receives.
        int appSwitch = 0;
        switch (kind) {
            case 4:
                // The static shared instance; when it is null the command is only logged as an
                // error and no callback runs.
                PushManager pushManager = PushManagerHolder.instance;
                CommandMessage message = (CommandMessage) first;
                if (pushManager == null) {
                    McsLog.error("pushService is null , please check param of parseCommandMessage(2)");
                } else {
                    int code = message.command;
                    // The nested checks route command codes: 12287 to onError, 12298 to
                    // onSetPushTime, 12306 to onGetPushStatus, 12309 to onGetNotificationStatus,
                    // 12333 to the content status callback, 12289 to onRegister, 12290 to
                    // onUnRegister, 12316 and 12317 to the set-switch callback, and 12318 to the
                    // get-switch callback. Any other code returns silently.
                    if (code != 12287) {
                        if (code != 12298) {
                            if (code != 12306) {
                                if (code != 12309) {
                                    if (code == 12333) {
                                        IContentServiceStatus statusService = pushManager.contentServiceStatus;
                                        if (statusService != null) {
                                            int resultCode = message.responseCode;
                                            // Stays 3004 when the query failed, the content is
                                            // null, or the content is unrecognised.
                                            int statusCode = 3004;
                                            String statusMessage;
                                            if (resultCode == 0) {
                                                String raw = message.content;
                                                if (raw != null) {
                                                    // Trimming and lowercasing make " TRUE " or "1"
                                                    // count as enabled (3002) and "False" or "0" count
                                                    // as disabled (3003).
                                                    String normalized = raw.trim().toLowerCase();
                                                    if ("true".equals(normalized) || "1".equals(normalized)) {
                                                        statusMessage = "Content service permission is enabled";
                                                        statusCode = 3002;
                                                    } else if ("false".equals(normalized) || "0".equals(normalized)) {
                                                        statusMessage = "Content service permission is disabled";
                                                        statusCode = 3003;
                                                    } else {
                                                        statusMessage = "Permission status not found: " + normalized;
                                                    }
                                                } else {
                                                    statusMessage = "Permission status is null";
                                                }
                                            } else {
                                                statusMessage = "Query failed with code: " + message.responseCode;
                                            }
                                            // Reached for all four outcomes. The return that
                                            // follows also skips the shared null-callback log when
                                            // statusService is null.
                                            statusService.onQueryContentServiceStatus(statusCode, statusMessage);
                                        }
                                        return;
                                    } else if (code != 12289) {
                                        if (code != 12290) {
                                            switch (code) {
                                                case 12316:
                                                case 12317:
                                                    // Codes 12316 and 12317 share this callback, which
                                                    // receives only the response code.
                                                    ISetAppNotificationCallBackService setCallback = pushManager.setSwitchCallback;
                                                    if (setCallback != null) {
                                                        setCallback.onSetAppNotificationSwitch(message.responseCode);
                                                    }
                                                    return;
                                                case 12318:
                                                    // Non-numeric or null content throws here and is
                                                    // swallowed, so "abc" yields 0, while "1" yields 1.
                                                    try {
                                                        appSwitch = Integer.parseInt(message.content);
                                                    } catch (Exception ex) {
                                                    }
                                                    IGetAppNotificationCallBackService getCallback = pushManager.getSwitchCallback;
                                                    if (getCallback != null) {
                                                        getCallback.onGetAppNotificationSwitch(message.responseCode, appSwitch);
                                                    }
                                                    return;
                                                default:
                                                    // Codes without a handler return without logging.
                                                    return;
                                            }
                                        }
                                        // Reached only for code 12290.
                                        ICallBackResultService resultCallback = pushManager.pushCallback;
                                        if (resultCallback != null) {
                                            resultCallback.onUnRegister(message.responseCode, message.packageName, message.miniPackageName);
                                            return;
                                        }
                                    } else if (pushManager.pushCallback != null) {
                                        // The lock on the PushManager covers only the counter
                                        // reset. The callback below runs outside it.
                                        synchronized (pushManager) {
                                            TimeoutCounter counter = pushManager.timeoutCounter;
                                            if (counter != null) {
                                                counter.reset();
                                            }
                                        }
                                        if (McsLog.infoEnabled) {
                                            McsLog.info("CallBackResultProcessor", "register result received, cleared timeout count");
                                        }
                                        int resultCode = message.responseCode;
                                        // The stored register id changes only on success code 0,
                                        // so a failed registration keeps the previous id.
                                        if (resultCode == 0) {
                                            pushManager.registerId = message.content;
                                        }
                                        pushManager.pushCallback.onRegister(resultCode, message.content, message.packageName, message.miniPackageName);
                                        return;
                                    }
                                } else {
                                    ICallBackResultService resultCallback = pushManager.pushCallback;
                                    if (resultCallback != null) {
                                        // The content is converted with PackageUtils.toInt before
                                        // being handed to the callback.
                                        resultCallback.onGetNotificationStatus(message.responseCode, PackageUtils.toInt(message.content));
                                        return;
                                    }
                                }
                            } else {
                                ICallBackResultService resultCallback = pushManager.pushCallback;
                                if (resultCallback != null) {
                                    resultCallback.onGetPushStatus(message.responseCode, PackageUtils.toInt(message.content));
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
                            resultCallback.onError(message.responseCode, message.content, message.packageName, message.miniPackageName);
                            return;
                        }
                    }
                    // Reached when the callback for 12287, 12298, 12306, 12309, 12289 or 12290 is
                    // null.
                    McsLog.error("pushService.getPushCallback() is null , please check param of parseCommandMessage(2)");
                }
                return;

            case 5:
                try {
                    // The result is published through the static field
                    // PatternMatchResult.lastResult rather than returned.
                    PatternMatchResult.lastResult = ((DataReportService) ((PatternMatchResult) second).service).reportData((DataReportRequest) first);
                } catch (Throwable e) {
                    DataReportResult result = new DataReportResult();
                    PatternMatchResult.lastResult = result;
                    result.success = false;
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    // The result code carries a fixed prefix followed by the full stack trace
                    // text.
                    result.resultCode = "static data rpc upload error, " + writer.toString();
                }
                return;

            case 14:
                StatManager manager = (StatManager) second;
                // When pendingEvents is null, the record is dropped and nothing is flushed or
                // scheduled.
                EventQueue config = manager.pendingEvents;
                if (config != null) {
                    EventItem record = (EventItem) first;
                    if (config.eventsByType != null) {
                        // Events are grouped by their type as a string, so type 3 goes into the
                        // list under key "3".
                        String key = String.valueOf(record.eventType);
                        ArrayList list = (ArrayList) config.eventsByType.get(key);
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(record);
                        // The put stores a newly created list. For an existing list it writes the
                        // same list back under the same key.
                        config.eventsByType.put(key, list);
                    }
                    // At 10 or more events the manager flushes immediately and job "100888" is
                    // passed to removeJob. Otherwise each add posts another mode-0 DelayedUpload
                    // after StatManager.uploadDelay.
                    if (manager.eventCount() >= 10) {
                        manager.flushEvents();
                        ConfigManager.getInstance(manager.context).removeJob("100888");
                    } else {
                        DelayedUpload upload = new DelayedUpload(manager, 0);
                        ConfigManager.getInstance(manager.context).postDelayed(upload, StatManager.uploadDelay);
                    }
                }
                return;

            case 15:
                StatManager manager2 = (StatManager) second;
                PerfQueue config2 = manager2.pendingPerf;
                if (config2 != null) {
                    PerfRecord record = (PerfRecord) first;
                    if (config2.perfByKey != null) {
                        // Records are bucketed by event code and type joined with "#", for example
                        // code "a" and type 2 give "a#2", and within a bucket by
                        // CommonUtils.keyOf.
                        String key = record.eventCode + "#" + record.type;
                        String subKey = CommonUtils.keyOf(record);
                        HashMap map = (HashMap) config2.perfByKey.get(key);
                        if (map == null) {
                            map = new HashMap<>();
                        }
                        PerfRecord existing = (PerfRecord) map.get(subKey);
                        // The new record absorbs the old totals and replaces it. For example, an
                        // existing count 2 and value 5 plus a new count 1 and value 3 store count
                        // 3 and value 8.
                        if (existing != null) {
                            record.count += existing.count;
                            record.value += existing.value;
                        }
                        map.put(subKey, record);
                        config2.perfByKey.put(key, map);
                    }
                    // Uses the same threshold of 10, but job "100889" and a mode-1 DelayedUpload.
                    if (manager2.perfCount() >= 10) {
                        manager2.flushPerf();
                        ConfigManager.getInstance(manager2.context).removeJob("100889");
                    } else {
                        DelayedUpload upload = new DelayedUpload(manager2, 1);
                        ConfigManager.getInstance(manager2.context).postDelayed(upload, StatManager.uploadDelay);
                    }
                }
                return;

            // Only RemoteException is caught here, so any other exception from the call propagates
            // out of run.
            case 17:
                // The service answers the query through the receiver, to the callback in first.
                try {
                    ((BaseScenePushService) ((CallbackStub) second).target).b(extras, new ScenePushReceiver(this));
                } catch (RemoteException e) {
                    // Only the exception message is logged, and no failure reaches the callback in
                    // first.
                    Logger.warn("BaseScenePushService queryPushMessageInfo exception: " + e.getMessage());
                }
                return;

        }
    }

    /**
     * Stores first and second as given for whichever kind is passed, and leaves extras null.
     */
    public DispatchTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Sets the same fields as the constructor above but takes them in a different order. The
     * marker flag is not stored, and extras stays null.
     */
    public DispatchTask(Object second, Object first, int kind, boolean marker) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    /**
     * Fixes kind 17 and keeps the query Bundle in extras, which the run branch passes to the
     * service along with a receiver built on this task.
     */
    public DispatchTask(CallbackStub stub, ScenePushCallback binding, Bundle extras) {
        this.kind = 17;
        this.second = stub;
        this.first = binding;
        this.extras = extras;
    }

}
