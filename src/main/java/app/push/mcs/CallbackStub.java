/*
 * Serves six different Binder interfaces from one class, chosen by the constructor that builds it.
 * Each constructor stores a `kind` number and a `target` object, and all but the future
 * constructor attach the matching interface descriptor. `onTransact` then branches on `kind`, and
 * within that on the transaction code. Each branch unmarshals arguments in the same order the
 * remote caller wrote them, then either answers inline or hands the work to
 * `PushStream.executeTask`. Call sites need no special order beyond construction, because `kind`
 * is final and each branch reads only its own target.
 */
package app.push.mcs;

import app.push.work.PushTask;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import anet.channel.util.ALog;

import app.dispatch.DispatchTask;

import com.xiaomi.mipush.sdk.BaseExtensionService;
import com.xiaomi.mipush.sdk.BaseScenePushService;
import com.xiaomi.push.service.UploadLogSDKService;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.push.KillProcessTask;
import app.push.ExtensionNotifyTask;
import app.push.McsEventListener;
import app.push.ModemKeepAliveHolder;

import app.push.PushStream;
import app.push.UploadLogCallbackProxy;
import app.push.UploadLogCallback;
import app.push.KaStatsReporter;
import app.push.TcpKaListener;
import app.push.ConfigManager;
import app.push.KaStatsHolder;
import app.push.KaStateUpdateTask;
import app.push.KaStateHolder;
import app.push.KaState;

import aidl.ExtensionCallback;
import aidl.ScenePushCallbackProxy;
import aidl.ScenePushCallback;
import aidl.ExtensionMessage;

import counter.KaCounters;
import stats.CounterStats;
import logging.Logger;
import response.FutureResponseParcel;
import future.FutureResponse;

/**
 * One Binder stub per instance. The pairing of `kind` and `target` fixed at construction decides
 * which protocol `onTransact` speaks; a single instance never serves two interfaces.
 */
public final class CallbackStub extends Binder implements IInterface {
    // Selects which AIDL interface this binder serves.
    public final int kind;
    /**
     * Each `onTransact` branch casts this to the type its constructor stored. Because the field is
     * public and mutable, assigning an object of another type makes the next transaction throw
     * `ClassCastException`.
     */
    public Object target;

    /**
     * Kind 2 wraps a future and, unlike the other constructors, attaches no descriptor. Its
     * `INTERFACE_TRANSACTION` answer is written by hand in `onTransact` instead.
     */
    public CallbackStub(FutureResponse future) {
        this.kind = 2;
        this.target = future;
    }

    /**
     * Kind 1: log-upload requests, served by the `UploadLogSDKService` target.
     */
    public CallbackStub(UploadLogSDKService service) {
        this.kind = 1;
        this.target = service;
        attachInterface(this, "com.xiaomi.market.IUploadThirdLogService");
    }

    /**
     * Kind 4: scene-push queries, process control and heartbeat, served by the
     * `BaseScenePushService` target.
     */
    public CallbackStub(BaseScenePushService service) {
        this.kind = 4;
        this.target = service;
        attachInterface(this, "com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
    }

    /**
     * Kind 3: extension notifications, forwarded to tasks built around this stub.
     */
    public CallbackStub(BaseExtensionService service) {
        this.kind = 3;
        this.target = service;
        attachInterface(this, "com.xiaomi.mipush.sdk.aidl.IExtensionInterface");
    }

    /**
     * Kind 0: event callbacks delivered to an `McsEventListener`.
     */
    public CallbackStub(McsEventListener listener) {
        this.kind = 0;
        this.target = listener;
        attachInterface(this, "com.mcs.aidl.IMcsSdkEventCallback");
    }

    /**
     * Kind 5: modem TCP keep-alive indications, fanned out to the holder's listeners after state
     * and stats are updated.
     */
    public CallbackStub(ModemKeepAliveHolder holder) {
        this.kind = 5;
        this.target = holder;
        attachInterface(this, "android.telephony.tcpka.IModemTcpKeepAliveIndCallback");
    }

    /**
     * Every branch returns this same object, so the switch has no effect on the result; the object
     * is both the interface and its binder.
     */
    @Override
    public final IBinder asBinder() {
        switch (this.kind) {
            case 0 : return this;
            case 1 : return this;
            case 2 : return this;
            case 3 : return this;
            case 4 : return this;
            case 5 : return this;
            default : return this;
        }
    }

    /**
     * Dispatch is two-level: `kind` picks the protocol, then `code` picks the method. Any code a
     * protocol does not know goes to `Binder.onTransact`. `INTERFACE_TRANSACTION` writes the
     * descriptor string so callers can identify the interface.
     */
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (this.kind) {
            case 0 :
                if (code != 1) {
                    if (code != IBinder.INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString("com.mcs.aidl.IMcsSdkEventCallback");
                    return true;
                }
                // `enforceInterface` throws if the caller's interface token does not match this
                // descriptor, so a mismatched caller never reaches `onEvent`.
                data.enforceInterface("com.mcs.aidl.IMcsSdkEventCallback");
                int eventCode = data.readInt();
                // A nullable parcelable is preceded by an int marker: 0 means null and nothing
                // else follows, non-zero means a `Bundle` follows. The reads after it depend on
                // consuming exactly that layout.
                Bundle eventExtras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                String message = data.readString();
                ((McsEventListener) this.target).onEvent(eventCode, message != null ? message : "", eventExtras != null ? eventExtras : new Bundle());
                reply.writeNoException();
                return true;
            case 1 :
                if (code != 1) {
                    if (code != IBinder.INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString("com.xiaomi.market.IUploadThirdLogService");
                    return true;
                }
                data.enforceInterface("com.xiaomi.market.IUploadThirdLogService");
                Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                // The callback arrives as a raw binder. If it lives in this process,
                // `queryLocalInterface` returns the real object and it is used directly. Otherwise
                // it is wrapped in a proxy that forwards calls through `remote`. A null binder
                // leaves the callback null.
                IBinder callbackBinder = data.readStrongBinder();
                UploadLogCallback uploadLogCallback = null;
                if (callbackBinder != null) {
                    IInterface localCallback = callbackBinder.queryLocalInterface("com.xiaomi.market.IUploadThirdLogServiceCallback");
                    if (localCallback == null || !(localCallback instanceof UploadLogCallback)) {
                        UploadLogCallbackProxy uploadLogCallbackProxy = new UploadLogCallbackProxy();
                        uploadLogCallbackProxy.remote = callbackBinder;
                        uploadLogCallback = uploadLogCallbackProxy;
                    } else {
                        uploadLogCallback = (UploadLogCallback) localCallback;
                    }
                }
                UploadLogSDKService uploadLogSDKService = (UploadLogSDKService) this.target;
                // The atomic flag admits only one retrieval at a time. The first caller flips it
                // from false to true and schedules the upload. Any caller arriving while it is
                // true is only logged, gets a normal reply, and its callback is not used here.
                // This method sets the flag but never clears it.
                if (!uploadLogSDKService.b.compareAndSet(false, true)) {
                    Logger.info("UploadLogSDKService", "New request come when another log retrieval is in progress.");
                } else {
                    // `Binder.getCallingUid()` is captured now because it identifies the caller
                    // only while this transaction is being handled on the binder thread. The task
                    // runs later, when that value would no longer refer to this caller.
                    PushStream.executeTask("uploadLog", new PushTask(this, request, uploadLogCallback, Binder.getCallingUid()));
                }
                reply.writeNoException();
                return true;
            case 2 :
                // Kind 2 maps future operations onto codes 1 to 4: 1 cancel, 2 `isCancelled`, 3
                // `isDone`, 4 get with a timeout. `flag` is reused by codes 1 and 2 with different
                // meanings.
                boolean flag = false;
                FutureResponse futureResponse = (FutureResponse) this.target;
                if (code == 1) {
                    data.enforceInterface("anetwork.channel.aidl.ParcelableFuture");
                    // For cancel, a non-zero int becomes the boolean passed to `cancel`. The reply
                    // always reports 1, whether or not a future exists.
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    if (futureResponse != null) {
                        futureResponse.cancel(flag);
                    }
                    reply.writeNoException();
                    reply.writeInt(1);
                    return true;
                }
                if (code == 2) {
                    data.enforceInterface("anetwork.channel.aidl.ParcelableFuture");
                    // A missing future counts as cancelled. For example, a null target answers 1
                    // here, and also answers 1 to `isDone` below.
                    if (futureResponse == null || futureResponse.cancelled) {
                        flag = true;
                    }
                    reply.writeNoException();
                    reply.writeInt(flag ? 1 : 0);
                    return true;
                } else if (code == 3) {
                    data.enforceInterface("anetwork.channel.aidl.ParcelableFuture");
                    reply.writeNoException();
                    reply.writeInt(futureResponse == null || futureResponse.isDone() ? 1 : 0);
                    return true;
                } else if (code == 4) {
                    data.enforceInterface("anetwork.channel.aidl.ParcelableFuture");
                    // The timeout is read as a long in milliseconds and passed unchanged to `get`.
                    long timeoutMs = data.readLong();
                    FutureResponseParcel futureResponseParcel = null;
                    if (futureResponse == null) {
                        futureResponseParcel = new FutureResponseParcel();
                    } else {
                        try {
                            futureResponseParcel = futureResponse.get(timeoutMs, TimeUnit.MILLISECONDS);
                        } catch (Exception e) {
                            // Any failure of `get`, including a timeout, yields an empty
                            // `FutureResponseParcel` rather than an error reply. The "NO SUPPORT"
                            // message additionally produces an error log.
                            if ("NO SUPPORT".equalsIgnoreCase(e.getMessage())) {
                                ALog.e("anet.ParcelableFutureResponse", "[get]\u6709listener\u5c06\u4e0d\u652f\u6301future.get()\u65b9\u6cd5\uff0c\u5982\u6709\u9700\u8981\u8bf7listener\u4f20\u5165null", null, e, new Object[0]);
                            }
                            futureResponseParcel = new FutureResponseParcel();
                        }
                    }
                    reply.writeNoException();
                    // The 1 is the non-null marker the caller reads before unmarshalling the
                    // response parcel, so it must precede `writeToParcel`.
                    reply.writeInt(1);
                    futureResponseParcel.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                } else if (code != IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString("anetwork.channel.aidl.ParcelableFuture");
                    return true;
                }
            // Extension codes 1 and 2 unmarshal identically. They differ only in the task-name
            // prefix and the final argument handed to `ExtensionNotifyTask`: 0 for code 1, 1 for
            // code 2.
            case 3 :
                if (code == 1) {
                    data.enforceInterface("com.xiaomi.mipush.sdk.aidl.IExtensionInterface");
                    // An absent message is replaced by an empty one, so `extensionMessage.id` can
                    // be read for the task name without a null message reference.
                    ExtensionMessage extensionMessage = data.readInt() != 0 ? ExtensionMessage.CREATOR.createFromParcel(data) : new ExtensionMessage("", null);
                    IBinder binder = data.readStrongBinder();
                    ExtensionCallback callback = null;
                    if (binder != null) {
                        IInterface local = binder.queryLocalInterface("com.xiaomi.mipush.sdk.aidl.IExtensionCallback");
                        if (local == null || !(local instanceof ExtensionCallback)) {
                            callback = new ExtensionCallback();
                            callback.remote = binder;
                        } else {
                            callback = (ExtensionCallback) local;
                        }
                    }
                    // The message id is appended to the task name, so each message's task is named
                    // after its id.
                    PushStream.executeTask("BaseExtensionService_remote_notify" + extensionMessage.id, new ExtensionNotifyTask(this, extensionMessage, callback, 0));
                    return true;
                } else if (code == 2) {
                    data.enforceInterface("com.xiaomi.mipush.sdk.aidl.IExtensionInterface");
                    ExtensionMessage extensionMessage = data.readInt() != 0 ? ExtensionMessage.CREATOR.createFromParcel(data) : new ExtensionMessage("", null);
                    IBinder binder = data.readStrongBinder();
                    ExtensionCallback callback = null;
                    if (binder != null) {
                        IInterface local = binder.queryLocalInterface("com.xiaomi.mipush.sdk.aidl.IExtensionCallback");
                        if (local == null || !(local instanceof ExtensionCallback)) {
                            callback = new ExtensionCallback();
                            callback.remote = binder;
                        } else {
                            callback = (ExtensionCallback) local;
                        }
                    }
                    PushStream.executeTask("BaseExtensionService_remote_notify_time_will" + extensionMessage.id, new ExtensionNotifyTask(this, extensionMessage, callback, 1));
                    return true;
                } else if (code != IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString("com.xiaomi.mipush.sdk.aidl.IExtensionInterface");
                    return true;
                }
            case 4 :
                if (code == 1) {
                    data.enforceInterface("com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
                    // The query `Bundle` may be null, and is passed to `DispatchTask` as-is
                    // together with the resolved callback.
                    Bundle query = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    IBinder binder = data.readStrongBinder();
                    ScenePushCallback callback = null;
                    if (binder != null) {
                        IInterface local = binder.queryLocalInterface("com.xiaomi.mipush.sdk.aidl.IScenePushCallback");
                        if (local == null || !(local instanceof ScenePushCallback)) {
                            ScenePushCallbackProxy scenePushCallbackProxy = new ScenePushCallbackProxy();
                            scenePushCallbackProxy.remote = binder;
                            callback = scenePushCallbackProxy;
                        } else {
                            callback = (ScenePushCallback) local;
                        }
                    }
                    PushStream.executeTask("BaseScenePushService_query_push_message", new DispatchTask(this, callback, query));
                    reply.writeNoException();
                    return true;
                } else if (code == 2) {
                    data.enforceInterface("com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
                    int pid = data.readInt();
                    // A non-positive pid means the caller's own target. For example, receiving 0
                    // or -1 schedules the kill of `Process.myPid()`, this hosting process.
                    if (pid <= 0) {
                        pid = Process.myPid();
                    }
                    PushStream.executeTask("killProcess", new KillProcessTask(pid));
                    reply.writeNoException();
                    return true;
                } else if (code == 3) {
                    data.enforceInterface("com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
                    Logger.info("BaseScenePushService", "heartbeat");
                    reply.writeNoException();
                    return true;
                } else if (code == 4) {
                    data.enforceInterface("com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
                    // Lets a client learn which process hosts this service, for example to pass
                    // that pid back into code 2.
                    int myPid = Process.myPid();
                    reply.writeNoException();
                    reply.writeInt(myPid);
                    return true;
                } else if (code == 5) {
                    data.enforceInterface("com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
                    ((BaseScenePushService) this.target).a(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                } else if (code != IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString("com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
                    return true;
                }
            case 5 :
                if (code != 1) {
                    if (code != IBinder.INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString("android.telephony.tcpka.IModemTcpKeepAliveIndCallback");
                    return true;
                }
                data.enforceInterface("android.telephony.tcpka.IModemTcpKeepAliveIndCallback");
                // The result string decides every step below. Only the exact value
                // "KEEP_ALIVE_RESULT_OK" counts as success; null or any other text takes the
                // failure path.
                String result = data.readString();
                {
                    Logger.info("HwKaMgr", "[Modem Callback] onTcpKaInd, result=" + result);
                    if ("KEEP_ALIVE_RESULT_OK".equals(result)) {
                        // On success, a state update tagged 4 is posted to the keep-alive state's
                        // handler. If no handler exists yet, the update is dropped and the
                        // counters are still updated.
                        KaState kaState = KaStateHolder.instance;
                        Handler handler = kaState.handler;
                        if (handler != null) {
                            handler.post(new KaStateUpdateTask(kaState, result, 4));
                        }
                        KaCounters kaCounters = KaStatsHolder.instance.counters;
                        // `firstSuccessTime` is written only while it is still unset (0 or less).
                        // Later successes keep the first timestamp but still raise `successCount`.
                        if (kaCounters.firstSuccessTime.get() <= 0L) {
                            kaCounters.firstSuccessTime.set(SystemClock.elapsedRealtime());
                        }
                        kaCounters.successCount.incrementAndGet();
                    } else {
                        KaState kaState2 = KaStateHolder.instance;
                        // The current state is read before the failure update is posted. The stats
                        // record and failure record therefore carry the state as it was when the
                        // failure arrived.
                        String state = kaState2.sourceRef.get().getState();
                        Handler handler2 = kaState2.handler;
                        if (handler2 != null) {
                            handler2.post(new KaStateUpdateTask(kaState2, result, 5));
                        }
                        ConfigManager configManager = KaStatsHolder.instance;
                        Logger.info("HwKaMgr", "[stat] onMdKaFail,result= " + result + " state=" + state);
                        // A stats record of type `md_ka_fail` is built with the raw result and
                        // current state, then common fields are added before it is reported.
                        HashMap hashMap = new HashMap();
                        hashMap.put("type_str", "md_ka_fail");
                        hashMap.put("state_str", result);
                        hashMap.put("current_state", state);
                        ConfigManager.putCommonFields(hashMap);
                        ConfigManager.reportStats(hashMap);
                        // The failure is recorded against the captured state, and
                        // `onKeepAliveFailed` is invoked afterward, so each failure indication
                        // triggers both.
                        configManager.recordFailure(state, "modemKeepAliveCallbackError");
                        configManager.onKeepAliveFailed();
                    }
                    // Every indication increments exactly one counter. The four known result
                    // strings map to their own counters, and anything else, including null, lands
                    // in `MODEM_CALLBACK_OTHER`.
                    CounterStats counterStats = KaStatsReporter.stats;
                    if ("KEEP_ALIVE_RESULT_OK".equals(result)) {
                        counterStats.increment("MODEM_CALLBACK_SUCCESS", 1L);
                    } else if ("KEEP_ALIVE_NETWORK_DOWN_ERROR".equals(result)) {
                        counterStats.increment("MODEM_CALLBACK_NETWORK_DOWN_ERROR", 1L);
                    } else if ("KEEP_ALIVE_RESULT_FAIL".equals(result)) {
                        counterStats.increment("MODEM_CALLBACK_RESULT_FAIL", 1L);
                    } else if ("KEEP_ALIVE_RESULT_ERROR".equals(result)) {
                        counterStats.increment("MODEM_CALLBACK_RESULT_ERROR", 1L);
                    } else {
                        counterStats.increment("MODEM_CALLBACK_OTHER", 1L);
                    }
                }
                // Listeners receive every result, success or not, after the state, counters and
                // failure reporting above have run, all on this binder thread.
                for (TcpKaListener tcpKaListener : ((ModemKeepAliveHolder) this.target).listeners) {
                    tcpKaListener.onTcpKaInd(result);
                }
                reply.writeNoException();
                return true;
            // An unrecognised `kind` falls back to default Binder handling for every code.
            default :
                return super.onTransact(code, data, reply, flags);
        }
    }
}
