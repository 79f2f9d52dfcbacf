package app.push.mcs;

import app.push.work.UploadLogTask;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import anet.channel.util.ALog;

import app.dispatch.DispatchTask;

import com.xiaomi.mipush.sdk.BaseExtensionService;
import com.xiaomi.mipush.sdk.BaseScenePushService;
import com.xiaomi.push.service.UploadLogSDKService;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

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
import app.push.StateSource;

import aidl.ExtensionCallback;
import aidl.ScenePushCallbackProxy;
import aidl.ScenePushCallback;
import aidl.ExtensionMessage;

import counter.KaCounters;
import stats.CounterStats;
import logging.Logger;
import response.FutureResponseParcel;
import future.FutureResponse;

public final class CallbackStub extends Binder implements IInterface {
    // Selects which AIDL interface this binder serves.
    public final int kind;
    public Object target;

    public CallbackStub(FutureResponse future) {
        this.kind = 2;
        this.target = future;
    }

    public CallbackStub(UploadLogSDKService service) {
        this.kind = 1;
        this.target = service;
        attachInterface(this, "com.xiaomi.market.IUploadThirdLogService");
    }

    public CallbackStub(BaseScenePushService service) {
        this.kind = 4;
        this.target = service;
        attachInterface(this, "com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
    }

    public CallbackStub(BaseExtensionService service) {
        this.kind = 3;
        this.target = service;
        attachInterface(this, "com.xiaomi.mipush.sdk.aidl.IExtensionInterface");
    }

    public CallbackStub(McsEventListener listener) {
        this.kind = 0;
        this.target = listener;
        attachInterface(this, "com.mcs.aidl.IMcsSdkEventCallback");
    }

    public CallbackStub(ModemKeepAliveHolder holder) {
        this.kind = 5;
        this.target = holder;
        attachInterface(this, "android.telephony.tcpka.IModemTcpKeepAliveIndCallback");
    }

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

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        switch (this.kind) {
            case 0 :
                if (i != 1) {
                    if (i != 1598968902) {
                        return super.onTransact(i, parcel, parcel2, i2);
                    }
                    parcel2.writeString("com.mcs.aidl.IMcsSdkEventCallback");
                    return true;
                }
                parcel.enforceInterface("com.mcs.aidl.IMcsSdkEventCallback");
                int readInt = parcel.readInt();
                Bundle createFromParcel = parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
                String message = parcel.readString();
                ((McsEventListener) this.target).onEvent(readInt, message != null ? message : "", createFromParcel != null ? createFromParcel : new Bundle());
                parcel2.writeNoException();
                return true;
            case 1 :
                if (i != 1) {
                    if (i != 1598968902) {
                        return super.onTransact(i, parcel, parcel2, i2);
                    }
                    parcel2.writeString("com.xiaomi.market.IUploadThirdLogService");
                    return true;
                }
                parcel.enforceInterface("com.xiaomi.market.IUploadThirdLogService");
                Bundle createFromParcel2 = parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
                IBinder readStrongBinder = parcel.readStrongBinder();
                UploadLogCallback uploadLogCallback = null;
                if (readStrongBinder != null) {
                    IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.xiaomi.market.IUploadThirdLogServiceCallback");
                    if (queryLocalInterface == null || !(queryLocalInterface instanceof UploadLogCallback)) {
                        UploadLogCallbackProxy uploadLogCallbackProxy = new UploadLogCallbackProxy();
                        uploadLogCallbackProxy.remote = readStrongBinder;
                        uploadLogCallback = uploadLogCallbackProxy;
                    } else {
                        uploadLogCallback = (UploadLogCallback) queryLocalInterface;
                    }
                }
                UploadLogSDKService uploadLogSDKService = (UploadLogSDKService) this.target;
                if (!uploadLogSDKService.b.compareAndSet(false, true)) {
                    Logger.info("UploadLogSDKService", "New request come when another log retrieval is in progress.");
                } else {
                    PushStream.executeTask("uploadLog", new UploadLogTask(this, createFromParcel2, uploadLogCallback, Binder.getCallingUid()));
                }
                parcel2.writeNoException();
                return true;
            case 2 :
                boolean z = false;
                boolean z2 = i == 1;
                FutureResponse futureResponse = (FutureResponse) this.target;
                if (z2) {
                    parcel.enforceInterface("anetwork.channel.aidl.ParcelableFuture");
                    if (parcel.readInt() != 0) {
                        z = true;
                    }
                    FutureResponse futureResponse2 = (FutureResponse) this.target;
                    if (futureResponse2 != null) {
                        futureResponse2.cancel(z);
                    }
                    parcel2.writeNoException();
                    parcel2.writeInt(1);
                    return true;
                }
                if (i == 2) {
                    parcel.enforceInterface("anetwork.channel.aidl.ParcelableFuture");
                    if (futureResponse == null || futureResponse.cancelled) {
                        z = true;
                    }
                    parcel2.writeNoException();
                    parcel2.writeInt(z ? 1 : 0);
                    return true;
                } else if (i == 3) {
                    parcel.enforceInterface("anetwork.channel.aidl.ParcelableFuture");
                    parcel2.writeNoException();
                    parcel2.writeInt(futureResponse == null || futureResponse.isDone() ? 1 : 0);
                    return true;
                } else if (i == 4) {
                    parcel.enforceInterface("anetwork.channel.aidl.ParcelableFuture");
                    long readLong = parcel.readLong();
                    FutureResponseParcel futureResponseParcel = null;
                    if (futureResponse == null) {
                        futureResponseParcel = new FutureResponseParcel();
                    } else {
                        try {
                            futureResponseParcel = futureResponse.get(readLong, TimeUnit.MILLISECONDS);
                        } catch (Exception e) {
                            if ("NO SUPPORT".equalsIgnoreCase(e.getMessage())) {
                                ALog.e("anet.ParcelableFutureResponse", "[get]\u6709listener\u5c06\u4e0d\u652f\u6301future.get()\u65b9\u6cd5\uff0c\u5982\u6709\u9700\u8981\u8bf7listener\u4f20\u5165null", null, e, new Object[0]);
                            }
                            futureResponseParcel = new FutureResponseParcel();
                        }
                    }
                    parcel2.writeNoException();
                    parcel2.writeInt(1);
                    futureResponseParcel.writeToParcel(parcel2, 1);
                    return true;
                } else if (i != 1598968902) {
                    return super.onTransact(i, parcel, parcel2, i2);
                } else {
                    parcel2.writeString("anetwork.channel.aidl.ParcelableFuture");
                    return true;
                }
            case 3 :
                if (i == 1) {
                    parcel.enforceInterface("com.xiaomi.mipush.sdk.aidl.IExtensionInterface");
                    ExtensionMessage createFromParcel3 = parcel.readInt() != 0 ? ExtensionMessage.CREATOR.createFromParcel(parcel) : new ExtensionMessage("", null);
                    IBinder readStrongBinder2 = parcel.readStrongBinder();
                    ExtensionCallback r1 = null;
                    if (readStrongBinder2 != null) {
                        IInterface queryLocalInterface2 = readStrongBinder2.queryLocalInterface("com.xiaomi.mipush.sdk.aidl.IExtensionCallback");
                        if (queryLocalInterface2 == null || !(queryLocalInterface2 instanceof ExtensionCallback)) {
                            r1 = new ExtensionCallback();
                            r1.remote = readStrongBinder2;
                        } else {
                            r1 = (ExtensionCallback) queryLocalInterface2;
                        }
                    }
                    PushStream.executeTask("BaseExtensionService_remote_notify" + createFromParcel3.id, new ExtensionNotifyTask(this, createFromParcel3, r1, 0));
                    return true;
                } else if (i == 2) {
                    parcel.enforceInterface("com.xiaomi.mipush.sdk.aidl.IExtensionInterface");
                    ExtensionMessage createFromParcel4 = parcel.readInt() != 0 ? ExtensionMessage.CREATOR.createFromParcel(parcel) : new ExtensionMessage("", null);
                    IBinder readStrongBinder3 = parcel.readStrongBinder();
                    ExtensionCallback r2 = null;
                    if (readStrongBinder3 != null) {
                        IInterface queryLocalInterface3 = readStrongBinder3.queryLocalInterface("com.xiaomi.mipush.sdk.aidl.IExtensionCallback");
                        if (queryLocalInterface3 == null || !(queryLocalInterface3 instanceof ExtensionCallback)) {
                            r2 = new ExtensionCallback();
                            r2.remote = readStrongBinder3;
                        } else {
                            r2 = (ExtensionCallback) queryLocalInterface3;
                        }
                    }
                    PushStream.executeTask("BaseExtensionService_remote_notify_time_will" + createFromParcel4.id, new ExtensionNotifyTask(this, createFromParcel4, r2, 1));
                    return true;
                } else if (i != 1598968902) {
                    return super.onTransact(i, parcel, parcel2, i2);
                } else {
                    parcel2.writeString("com.xiaomi.mipush.sdk.aidl.IExtensionInterface");
                    return true;
                }
            case 4 :
                if (i == 1) {
                    parcel.enforceInterface("com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
                    Bundle createFromParcel5 = parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
                    IBinder readStrongBinder4 = parcel.readStrongBinder();
                    ScenePushCallback pushBinding = null;
                    if (readStrongBinder4 != null) {
                        IInterface queryLocalInterface4 = readStrongBinder4.queryLocalInterface("com.xiaomi.mipush.sdk.aidl.IScenePushCallback");
                        if (queryLocalInterface4 == null || !(queryLocalInterface4 instanceof ScenePushCallback)) {
                            ScenePushCallbackProxy scenePushCallbackProxy = new ScenePushCallbackProxy();
                            scenePushCallbackProxy.remote = readStrongBinder4;
                            pushBinding = scenePushCallbackProxy;
                        } else {
                            pushBinding = (ScenePushCallback) queryLocalInterface4;
                        }
                    }
                    PushStream.executeTask("BaseScenePushService_query_push_message", new DispatchTask(this, pushBinding, createFromParcel5));
                    parcel2.writeNoException();
                    return true;
                } else if (i == 2) {
                    parcel.enforceInterface("com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
                    int readInt2 = parcel.readInt();
                    if (readInt2 <= 0) {
                        readInt2 = Process.myPid();
                    }
                    PushStream.executeTask("killProcess", new KillProcessTask(readInt2));
                    parcel2.writeNoException();
                    return true;
                } else if (i == 3) {
                    parcel.enforceInterface("com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
                    Logger.info("BaseScenePushService", "heartbeat");
                    parcel2.writeNoException();
                    return true;
                } else if (i == 4) {
                    parcel.enforceInterface("com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
                    int myPid = Process.myPid();
                    parcel2.writeNoException();
                    parcel2.writeInt(myPid);
                    return true;
                } else if (i == 5) {
                    parcel.enforceInterface("com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
                    ((BaseScenePushService) this.target).a(parcel.readInt(), parcel.readString());
                    parcel2.writeNoException();
                    return true;
                } else if (i != 1598968902) {
                    return super.onTransact(i, parcel, parcel2, i2);
                } else {
                    parcel2.writeString("com.xiaomi.mipush.sdk.aidl.IScenePushInterface");
                    return true;
                }
            case 5 :
                if (i != 1) {
                    if (i != 1598968902) {
                        return super.onTransact(i, parcel, parcel2, i2);
                    }
                    parcel2.writeString("android.telephony.tcpka.IModemTcpKeepAliveIndCallback");
                    return true;
                }
                parcel.enforceInterface("android.telephony.tcpka.IModemTcpKeepAliveIndCallback");
                String readString = parcel.readString();
                {
                    Logger.info("HwKaMgr", "[Modem Callback] onTcpKaInd, result=" + readString);
                    if ("KEEP_ALIVE_RESULT_OK".equals(readString)) {
                        KaState kaState = KaStateHolder.instance;
                        Handler handler = kaState.handler;
                        if (handler != null) {
                            handler.post(new KaStateUpdateTask(kaState, readString, 4));
                        }
                        KaCounters kaCounters = (KaCounters) KaStatsHolder.instance.counters;
                        if (((AtomicLong) kaCounters.firstSuccessTime).get() <= 0L) {
                            ((AtomicLong) kaCounters.firstSuccessTime).set(SystemClock.elapsedRealtime());
                        }
                        ((AtomicInteger) kaCounters.successCount).incrementAndGet();
                    } else {
                        KaState kaState2 = KaStateHolder.instance;
                        String state = ((StateSource) kaState2.sourceRef.get()).getState();
                        Handler handler2 = kaState2.handler;
                        if (handler2 != null) {
                            handler2.post(new KaStateUpdateTask(kaState2, readString, 5));
                        }
                        ConfigManager configManager = KaStatsHolder.instance;
                        Logger.info("HwKaMgr", "[stat] onMdKaFail,result= " + readString + " state=" + state);
                        HashMap hashMap = new HashMap();
                        hashMap.put("type_str", "md_ka_fail");
                        hashMap.put("state_str", readString);
                        hashMap.put("current_state", state);
                        ConfigManager.putCommonFields(hashMap);
                        ConfigManager.reportStats(hashMap);
                        configManager.recordFailure(state, "modemKeepAliveCallbackError");
                        configManager.onKeepAliveFailed();
                    }
                    CounterStats counterStats = KaStatsReporter.stats;
                    if ("KEEP_ALIVE_RESULT_OK".equals(readString)) {
                        counterStats.increment("MODEM_CALLBACK_SUCCESS", 1L);
                    } else if ("KEEP_ALIVE_NETWORK_DOWN_ERROR".equals(readString)) {
                        counterStats.increment("MODEM_CALLBACK_NETWORK_DOWN_ERROR", 1L);
                    } else if ("KEEP_ALIVE_RESULT_FAIL".equals(readString)) {
                        counterStats.increment("MODEM_CALLBACK_RESULT_FAIL", 1L);
                    } else if ("KEEP_ALIVE_RESULT_ERROR".equals(readString)) {
                        counterStats.increment("MODEM_CALLBACK_RESULT_ERROR", 1L);
                    } else {
                        counterStats.increment("MODEM_CALLBACK_OTHER", 1L);
                    }
                }
                for (TcpKaListener tcpKaListener : (CopyOnWriteArraySet<TcpKaListener>) ((ModemKeepAliveHolder) this.target).listeners) {
                    tcpKaListener.onTcpKaInd(readString);
                }
                parcel2.writeNoException();
                return true;
            default :
                return super.onTransact(i, parcel, parcel2, i2);
        }
    }
}
