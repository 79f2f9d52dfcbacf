/*
 * Exposes a static facade for a push client. Each method reads the shared
 * PushManagerHolder.instance, and the liquid and content-service methods also read the shared
 * LiquidServiceHolder.connection, so state set by one call is seen by all the others: context,
 * appKey, appSecret, pushCallback, registerId and parked queries. Most push operations first check
 * isInitialized or isRegistered, then pass a numeric request code and an optional JSON extra to
 * PushManager.sendRequest. Their results arrive later through the stored callbacks rather than as
 * return values. When a check fails, a method either only logs or reports a failure code straight
 * to the caller's callback. Liquid queries bind the remote service lazily and park a PendingQuery
 * while it is unbound, and activity-based permission requests carry a binder stub in the Intent.
 */
package com.heytap.msp.push;

import api.LiquidApi;
import api.McsApi;
import app.push.McsEventListener;
import app.push.mcs.McsRequestSender;
import app.mcs.download.LiquidServiceConnection;
import app.mcs.download.LiquidServiceHolder;
import liquid.LiquidSettingChangeListener;
import app.mcs.download.PackageAuthCallbackStub;
import app.mcs.download.PendingQuery;
import liquid.SeedingRequest;
import liquid.SwitchChangeReceiver;
import log.McsLog;
import app.push.mcs.McsBindConnection;
import app.push.mcs.NotifiPermissionCallbackStub;
import app.push.mcs.PushManager;
import app.push.mcs.PushManagerHolder;
import timeout.TimeoutCounter;
import timeout.TimeoutStore;
import util.PackageUtils;
import util.MessageStatReporter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.heytap.msp.push.callback.ICallBackResultService;
import com.heytap.msp.push.callback.IContentServiceCallback;
import com.heytap.msp.push.callback.IContentServiceStatus;
import com.heytap.msp.push.callback.IGetAppNotificationCallBackService;
import com.heytap.msp.push.callback.ILiquidTaskQueryCallback;
import com.heytap.msp.push.callback.INotificationPermissionCallback;
import com.heytap.msp.push.callback.IPackageAuthCallbackListener;
import com.heytap.msp.push.callback.IServiceChannelCallback;
import com.heytap.msp.push.callback.ISetAppNotificationCallBackService;
import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.mode.MessageStat;
import com.heytap.msp.push.notification.PushNotificationManager;
import com.heytap.msp.push.statis.StatisticUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static; all state lives in the PushManager and LiquidServiceConnection
 * singletons. Only the blocks marked synchronized here lock anything, on the connection or the
 * PushManager instance.
 */
public class HeytapPushManager {
    /**
     * Starts the acceleratePing command on the MCS package's service. context is checked for null
     * before any use of it. A call rejected by isRateLimited(12321) only logs, so the caller gets
     * no signal either way.
     */
    public static void active(Context context) {
        PushManager instance = PushManagerHolder.instance;
        if (context == null) {
            McsLog.warn("mcssdk---", "active context null");
            return;
        }
        if (instance.isRateLimited(12321)) {
            McsLog.warn("mcssdk---", "active internal limit!");
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction("com.heytap.mcs.action.active");
            // setPackage restricts both resolveService and startService to the MCS package, so
            // another app's service with the same action is never matched.
            intent.setPackage(PushManager.getMcsPackageName(context));
            intent.putExtra("commandType", "acceleratePing");
            // The ping is started only when the MCS package
            // resolves the action; otherwise the call only logs. Any Throwable from the start is
            // swallowed and logged only when error logging is on.
            if (context.getPackageManager().resolveService(intent, PackageManager.GET_META_DATA) == null) {
                McsLog.info("mcssdk---", "active unsupported");
            } else {
                context.startService(intent);
            }
        } catch (Throwable t) {
            if (McsLog.errorEnabled) {
                Log.e("mcssdk---", t.toString());
            }
        }
    }

    /**
     * Request 12319 goes out with the caller's extra only after registration. Otherwise the call
     * only logs, and nothing reaches pushCallback.
     */
    public static void cancelNotification(JSONObject extra) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isRegistered()) {
            pushManager.sendRequest(12319, extra);
        } else {
            McsLog.warn("mcssdk---", "please call the register first!");
        }
    }

    /**
     * Resetting lastRequestTime to 0 lifts the 2000 ms guard in requestNotificationAdvance,
     * because elapsedRealtime minus 0 exceeds 2000 once the device has been up more than two
     * seconds. Clearing callback drops the stub's reference to the previous listener.
     */
    public static void clearNotificationAdvanceCallback() {
        NotifiPermissionCallbackStub notifiPermissionCallbackStub = PushManagerHolder.instance.notificationAdvanceStub;
        notifiPermissionCallbackStub.lastRequestTime = 0L;
        notifiPermissionCallbackStub.callback = null;
    }

    public static void clearNotificationType() {
        clearNotificationType(null);
    }

    public static void clearNotifications() {
        clearNotifications(null);
    }

    /**
     * There is one setSwitchCallback slot, so an enable or disable call replaces the listener
     * stored by any earlier one. Without initialization the listener gets -2 at once and no
     * request is sent.
     */
    public static void disableAppNotificationSwitch(ISetAppNotificationCallBackService iSetAppNotificationCallBackService) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isInitialized()) {
            pushManager.setSwitchCallback = iSetAppNotificationCallBackService;
            pushManager.sendRequest(12317, null);
        } else if (iSetAppNotificationCallBackService != null) {
            iSetAppNotificationCallBackService.onSetAppNotificationSwitch(-2);
        }
    }

    /**
     * Works like disableAppNotificationSwitch but sends request 12316, with the same -2 early
     * result and the same shared setSwitchCallback slot.
     */
    public static void enableAppNotificationSwitch(ISetAppNotificationCallBackService iSetAppNotificationCallBackService) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isInitialized()) {
            pushManager.setSwitchCallback = iSetAppNotificationCallBackService;
            pushManager.sendRequest(12316, null);
        } else {
            if (iSetAppNotificationCallBackService != null) {
                iSetAppNotificationCallBackService.onSetAppNotificationSwitch(-2);
            }
        }
    }

    public static long getAppLimitCLickTime() {
        return 1000L;
    }

    /**
     * The reply to 12318 comes through getSwitchCallback. When not initialized, the listener gets
     * (-2, 0) directly and nothing is sent.
     */
    public static void getAppNotificationSwitch(IGetAppNotificationCallBackService iGetAppNotificationCallBackService) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isInitialized()) {
            pushManager.getSwitchCallback = iGetAppNotificationCallBackService;
            pushManager.sendRequest(12318, null);
            return;
        }
        if (iGetAppNotificationCallBackService != null) {
            iGetAppNotificationCallBackService.onGetAppNotificationSwitch(-2, 0);
        }
    }

    public static String getMcsPackageName(Context context) {
        return PushManager.getMcsPackageName(context);
    }

    public static void getNotificationStatus() {
        getNotificationStatus(null);
    }

    public static ICallBackResultService getPushCallback() {
        return PushManagerHolder.instance.pushCallback;
    }

    /**
     * The gate is isRegistered, not isInitialized. The (-2, 0) fallback goes to the shared
     * pushCallback stored by register or setPushCallback, not to a per-call listener.
     */
    public static void getPushStatus() {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isRegistered()) {
            pushManager.sendRequest(12306, null);
            return;
        }
        ICallBackResultService iCallBackResultService = pushManager.pushCallback;
        if (iCallBackResultService != null) {
            iCallBackResultService.onGetPushStatus(-2, 0);
        }
    }

    /**
     * Reads the installed MCS package's version code through the stored context. Before
     * initialization it returns 0 without querying the package manager.
     */
    public static int getPushVersionCode() {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isInitialized()) {
            Context applicationContext = pushManager.context;
            return PackageUtils.getVersionCode(applicationContext, PushManager.getMcsPackageName(applicationContext));
        }
        return 0;
    }

    /**
     * Before initialization this returns the empty string, not null, without any lookup.
     */
    public static String getPushVersionName() {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isInitialized()) {
            Context applicationContext = pushManager.context;
            return PackageUtils.getVersionName(applicationContext, PushManager.getMcsPackageName(applicationContext));
        }
        return "";
    }

    public static String getReceiveSdkAction(Context context) {
        return PushManager.getReceiveAction(context);
    }

    public static void getRegister() {
        getRegister(null);
    }

    public static String getRegisterID() {
        return PushManagerHolder.instance.registerId;
    }

    /**
     * A null context throws here instead of logging, unlike the other entry points. The single
     * debug flag sets all four McsLog switches together. So init(ctx, false) also turns off
     * errorEnabled, which gates the Log.e in active.
     */
    public static void init(Context context, boolean debug) {
        PushManager instance = PushManagerHolder.instance;
        if (context == null) {
            throw new IllegalArgumentException("context can't be null");
        }
        instance.initContext(context);
        McsLog.debug = debug;
        McsLog.infoEnabled = debug;
        McsLog.warnEnabled = debug;
        McsLog.errorEnabled = debug;
    }

    /**
     * Besides returning an answer, this can send request 12333, the same one
     * queryContentServiceStatus sends. It does so only when support is true and a
     * contentServiceStatus listener is already stored, so that listener gets a status reply. The
     * stored context is filled from the argument only when it is still null.
     */
    public static boolean isContentServiceSupported(Context context) {
        PushManager instance = PushManagerHolder.instance;
        if (instance.context == null) {
            instance.context = context.getApplicationContext();
        }
        boolean supported = false;
        // A rate-limited call returns false, which the caller cannot tell apart from an
        // unsupported device.
        if (instance.isRateLimited(12333)) {
            McsLog.warn("mcssdk---", "Avoid frequently calling isContentServiceSupported.");
            return false;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // VANILLA_ICE_CREAM is API level 35, the same floor every liquid and content path here
        // uses.
        if (sdkInt < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            McsLog.info("d", "Device not supported: SDK version " + sdkInt + " < 35");
            return false;
        }
        // Three things must hold: isContentSupported on the PushManager, an enabled liquid
        // connection, and a device that is not a tablet.
        if (instance.isContentSupported() && LiquidServiceHolder.connection.isEnabled() && !PushManager.isTablet()) {
            supported = true;
        }
        McsLog.info("d", "isSupportPushInner -- " + supported);
        if (supported && instance.contentServiceStatus != null) {
            if (instance.context == null) {
                instance.context = context.getApplicationContext();
            }
            // When not initialized, the stored listener hears 3006 at once instead of a remote
            // reply, and the method still returns true.
            if (instance.isInitialized()) {
                JSONObject extra = new JSONObject();
                try {
                    // putOpt skips null values, so a null version name just leaves that key out. A
                    // JSONException only logs, and the request still goes out with whatever keys
                    // were added.
                    extra.putOpt("appPackage", instance.context.getPackageName());
                    extra.putOpt("appVersionCode", PackageUtils.getAppVersionCode(instance.context));
                    extra.putOpt("appVersionName", PackageUtils.getAppVersionName(instance.context));
                } catch (JSONException e) {
                    McsLog.error("queryContentServicePermission-Exception:" + e.getMessage());
                }
                instance.sendRequest(12333, extra);
            } else {
                IContentServiceStatus iContentServiceStatus = instance.contentServiceStatus;
                if (iContentServiceStatus != null) {
                    iContentServiceStatus.onQueryContentServiceStatus(3006, "context error");
                }
            }
        }
        return supported;
    }

    /**
     * Support needs three things. The MCS package must be available, its supportCallkitDataBind
     * flag must be enabled, and the provider named by the decoded callkitProviderUri must resolve
     * to a package flagged as system or updated system. Any exception while resolving the provider
     * or looking up the package leaves the result false.
     */
    public static boolean isSupportCallkit(Context context) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.context == null) {
            pushManager.context = context.getApplicationContext();
        }
        String mcsPackageName = PushManager.getMcsPackageName(pushManager.context);
        boolean isFlagEnabled = PackageUtils.isFlagEnabled(pushManager.context, mcsPackageName, "supportCallkitDataBind");
        McsLog.info("d", "isSupportCallkit -- " + isFlagEnabled);
        boolean isPackageAvailable = PackageUtils.isPackageAvailable(pushManager.context, mcsPackageName);
        boolean supported = false;
        if (isPackageAvailable && isFlagEnabled) {
            Uri uri = Uri.parse(PackageUtils.decodeString(PushManager.callkitProviderUri));
            Context applicationContext = pushManager.context;
            String authority = uri.getAuthority();
            try {
                // resolveContentProvider returns null when no provider has that authority, and
                // then supported stays false.
                ProviderInfo info = applicationContext.getPackageManager().resolveContentProvider(authority, 0);
                if (info != null) {
                    String packageName = info.packageName;
                    // The provider must come from a system app or an updated system app
                    if (!TextUtils.isEmpty(packageName)
                            && (applicationContext.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                        supported = true;
                    }
                }
            } catch (Exception e) {
                McsLog.error("isSystemProviderRegistered ex: " + e);
            }
        }
        McsLog.info("d", "isSupportCallkit -- " + supported);
        return supported;
    }

    public static boolean isSupportLiquid(Context context) {
        return PushManagerHolder.instance.isLiquidSupported(context);
    }

    /**
     * Unlike isContentServiceSupported, this checks the stored context again after filling it and
     * returns false when it is still null. It sends no request of its own.
     */
    public static boolean isSupportLiquidBatch(Context context) {
        PushManager instance = PushManagerHolder.instance;
        if (instance.context == null) {
            instance.context = context.getApplicationContext();
        }
        if (instance.context == null) {
            McsLog.warn("d", "isSupportLiquidBatch --  mContext is null after assign :" + (instance.context == null));
            return false;
        }
        if (instance.isRateLimited(12326)) {
            McsLog.warn("mcssdk---", "Avoid frequently calling isSupportLiquidBatch.");
            return false;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            McsLog.info("d", "Device not supported: SDK version " + sdkInt + " < 35");
            return false;
        }
        boolean supported = false;
        // Same three-part test as isContentServiceSupported, but it asks isBatchSupported instead
        // of isContentSupported.
        if (instance.isBatchSupported() && LiquidServiceHolder.connection.isEnabled() && !PushManager.isTablet()) {
            supported = true;
        }
        McsLog.info("d", "isSupportLiquidBatch -- " + supported);
        return supported;
    }

    public static boolean isSupportPush(Context context) {
        return PushManagerHolder.instance.isPushSupported(context);
    }

    public static void openNotificationSettings() {
        openNotificationSettings(null);
    }

    public static void pausePush() {
        pausePush(null);
    }

    /**
     * The failure checks run in a fixed order, each reporting 3000 with its own message: SDK below
     * 35, liquid connection disabled, tablet, MCS lacking content support. Only after all of them
     * pass is the listener stored in contentServiceStatus, where isContentServiceSupported later
     * finds it. A null listener leaves any listener stored earlier in place.
     */
    public static void queryContentServiceStatus(Context context, IContentServiceStatus iContentServiceStatus) {
        PushManager instance = PushManagerHolder.instance;
        if (context == null) {
            if (iContentServiceStatus != null) {
                iContentServiceStatus.onQueryContentServiceStatus(3000, "Context is null");
                return;
            }
            return;
        }
        if (instance.context == null) {
            instance.context = context.getApplicationContext();
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (iContentServiceStatus != null) {
                iContentServiceStatus.onQueryContentServiceStatus(3000, "Device SDK version " + sdkInt + " < 35");
                return;
            }
            return;
        }
        if (!LiquidServiceHolder.connection.isEnabled()) {
            if (iContentServiceStatus != null) {
                iContentServiceStatus.onQueryContentServiceStatus(3000, "Device does not support fluid cloud");
                return;
            }
            return;
        }
        if (PushManager.isTablet()) {
            if (iContentServiceStatus != null) {
                iContentServiceStatus.onQueryContentServiceStatus(3000, "Tablet device is not supported");
                return;
            }
            return;
        }
        if (!instance.isContentSupported()) {
            if (iContentServiceStatus != null) {
                iContentServiceStatus.onQueryContentServiceStatus(3000, "MCS does not support liquid");
                return;
            }
            return;
        }
        if (iContentServiceStatus != null) {
            instance.contentServiceStatus = iContentServiceStatus;
        }
        // When not initialized, the listener gets 3004. isContentServiceSupported reports 3006 for
        // the same case.
        if (instance.isInitialized()) {
            JSONObject extra = new JSONObject();
            try {
                extra.putOpt("appPackage", instance.context.getPackageName());
                extra.putOpt("appVersionCode", PackageUtils.getAppVersionCode(instance.context));
                extra.putOpt("appVersionName", PackageUtils.getAppVersionName(instance.context));
            } catch (JSONException e) {
                McsLog.error("queryContentServiceStatus-Exception:" + e.getMessage());
            }
            instance.sendRequest(12333, extra);
            return;
        }
        if (iContentServiceStatus != null) {
            iContentServiceStatus.onQueryContentServiceStatus(3004, "Context check failed");
        }
    }

    /**
     * Failure codes are 10001 for a null context, 10003 for a rate limit and 10002 for a failed
     * bind. With a bound service, onSuccess runs on the caller's thread while the connection lock
     * is held. Otherwise the query is parked in the static pendingTaskQuery slot, which holds one
     * query, so a second unbound call replaces the first one's callback.
     */
    public static void queryLiquidTask(Context context, ILiquidTaskQueryCallback iLiquidTaskQueryCallback) {
        PushManager pushManager = PushManagerHolder.instance;
        if (context == null) {
            if (iLiquidTaskQueryCallback != null) {
                iLiquidTaskQueryCallback.onFailure(10001);
                return;
            }
            return;
        }
        if (pushManager.isRateLimited(12323)) {
            if (iLiquidTaskQueryCallback != null) {
                iLiquidTaskQueryCallback.onFailure(10003);
                return;
            }
            return;
        }
        if (pushManager.context == null) {
            pushManager.context = context.getApplicationContext();
        }
        LiquidServiceConnection connection = LiquidServiceHolder.connection;
        synchronized (connection) {
            McsApi mcsApi = connection.serviceRef.get();
            if (mcsApi == null) {
                // not bound yet: park the query until the service connects
                AtomicReference pendingTaskQuery = LiquidServiceConnection.pendingTaskQuery;
                PendingQuery pendingQuery = new PendingQuery();
                pendingQuery.queryType = 2;
                pendingQuery.queryCallback = iLiquidTaskQueryCallback;
                // The slot is set before bind and cleared again when bind returns false. After a
                // failed bind, no query stays parked in the slot.
                pendingTaskQuery.set(pendingQuery);
                if (!connection.bind(context)) {
                    if (iLiquidTaskQueryCallback != null) {
                        iLiquidTaskQueryCallback.onFailure(10002);
                    }
                    pendingTaskQuery.set(null);
                }
            } else {
                try {
                    String packageName = context.getPackageName();
                    // serviceRef holds an McsApi, and it is cast to LiquidApi. A
                    // ClassCastException from that cast lands in the catch below, which only logs
                    // when debug is on, and then the callback hears neither success nor failure.
                    ArrayList tasks = ((LiquidApi) mcsApi).queryLiquidTasks(packageName);
                    if (iLiquidTaskQueryCallback != null) {
                        iLiquidTaskQueryCallback.onSuccess(tasks);
                    }
                } catch (Exception e) {
                    if (McsLog.debug) {
                        McsLog.info("mcssdk---",
                                "requestDownloadSeeding() has happened error in start process download ." + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The listener gets -2 when isLiquidSupported fails. It gets 4 when the SDK is below 35, when
     * the MCS package is missing or older than LIQUID_MIN_VERSION, or when isAuthQueryUnsupported
     * returns true. A null or empty packageName, or a failed bind, returns with no callback at
     * all. Otherwise the listener goes out wrapped in a PackageAuthCallbackStub, either at once or
     * parked in the single pendingAuthQuery slot while the service binds.
     */
    public static void queryPackageAuthDetail(Context context, String packageName, IPackageAuthCallbackListener iPackageAuthCallbackListener) {
        PushManager pushManager = PushManagerHolder.instance;
        if (context == null) {
            return;
        }
        if (pushManager.context == null) {
            pushManager.context = context.getApplicationContext();
        }
        if (!pushManager.isLiquidSupported(context)) {
            if (iPackageAuthCallbackListener != null) {
                iPackageAuthCallbackListener.onAuthResult(-2);
                return;
            }
            return;
        }
        // The below-35 branch only logs here, then leaves the if and reaches the onAuthResult(4)
        // at the end.
        if (!PushManager.isSdkAtLeast35()) {
            McsLog.info("d", "Device not supported LiquidBatch: SDK version " + Build.VERSION.SDK_INT + " < 35");
        } else {
            String mcsPackageName = PushManager.getMcsPackageName(pushManager.context);
            // When the package check fails, control also reaches the trailing onAuthResult(4).
            // Every path inside this block returns before that line.
            if (PackageUtils.isPackageAvailable(pushManager.context, mcsPackageName)
                    && PackageUtils.getVersionCode(pushManager.context, mcsPackageName) >= PushManager.LIQUID_MIN_VERSION) {
                LiquidServiceConnection connection = LiquidServiceHolder.connection;
                synchronized (connection) {
                    if (packageName == null || packageName.isEmpty()) {
                        if (McsLog.debug) {
                            McsLog.info("mcssdk---", "queryPackageAuthDetail() packageName is null or empty");
                        }
                        return;
                    }
                    if (connection.isAuthQueryUnsupported(context)) {
                        if (McsLog.debug) {
                            McsLog.info("mcssdk---", "queryPackageAuthDetail() MCS version <= 52807, return status 4");
                        }
                        if (iPackageAuthCallbackListener != null) {
                            iPackageAuthCallbackListener.onAuthResult(4);
                        }
                        return;
                    }
                    McsApi mcsApi = connection.serviceRef.get();
                    if (mcsApi == null) {
                        // not bound yet: park the query until the service connects
                        AtomicReference pendingAuthQuery = LiquidServiceConnection.pendingAuthQuery;
                        PendingQuery pendingQuery = new PendingQuery();
                        pendingQuery.queryType = 4;
                        pendingQuery.packageName = packageName;
                        pendingQuery.authListener = iPackageAuthCallbackListener;
                        pendingAuthQuery.set(pendingQuery);
                        if (!connection.bind(context)) {
                            if (McsLog.debug) {
                                McsLog.info("mcssdk---", "queryPackageAuthDetail() bind service failed");
                            }
                            pendingAuthQuery.set(null);
                        }
                    } else {
                        try {
                            PackageAuthCallbackStub callbackStub = new PackageAuthCallbackStub(iPackageAuthCallbackListener, 0);
                            ((LiquidApi) mcsApi).queryPackageAuth(packageName, callbackStub);
                        } catch (Exception e) {
                            if (McsLog.debug) {
                                McsLog.info("mcssdk---", "queryPackageAuthDetail() has happened error: " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                    // This return stops the dispatched and parked paths from also reaching the
                    // trailing onAuthResult(4).
                    return;
                }
            }
        }
        if (iPackageAuthCallbackListener != null) {
            iPackageAuthCallbackListener.onAuthResult(4);
        }
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService iCallBackResultService) {
        register(context, appKey, appSecret, null, iCallBackResultService);
    }

    /**
     * Registers at most one SwitchChangeReceiver per connection. While switchReceiver is non-null,
     * later calls are ignored, even when they pass a different listener. The receiver is
     * registered on the context given here.
     */
    public static void registerLiquidSettingChangeListener(Context context, LiquidSettingChangeListener liquidSettingChangeListener) {
        LiquidServiceConnection connection = LiquidServiceHolder.connection;
        synchronized (connection) {
            if (connection.switchReceiver == null) {
                connection.switchReceiver = new SwitchChangeReceiver(context, liquidSettingChangeListener);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.heytap.mcs.liquid.third.switch_change_kk");
                // The broadcast comes from the MCS app, so the receiver is exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(connection.switchReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(connection.switchReceiver, filter);
                }
            }
        }
    }

    /**
     * Every failure reports onFail(-2, null): a null activity, a rate limit on 12332, an invalid
     * activity, a repeat within 2000 ms, or no activity resolving the intent. The caller's
     * activity receives requestCode in its onActivityResult, and the listener goes out inside the
     * stub placed under result_callback.
     */
    public static void requestContentServicePermission(Activity activity, IContentServiceCallback iContentServiceCallback, int requestCode) {
        PushManager instance = PushManagerHolder.instance;
        if (activity == null) {
            if (iContentServiceCallback != null) {
                iContentServiceCallback.onFail(-2, null);
                return;
            }
            return;
        }
        if (instance.isRateLimited(12332)) {
            if (iContentServiceCallback != null) {
                iContentServiceCallback.onFail(-2, null);
            }
            McsLog.warn("mcssdk---", "Avoid frequently calling requestContentServicePermission.");
            return;
        }
        if (!PushManager.isActivityValid(activity)) {
            if (iContentServiceCallback != null) {
                iContentServiceCallback.onFail(-2, null);
                return;
            }
            return;
        }
        if (instance.context == null) {
            instance.context = activity.getApplicationContext();
        }
        NotifiPermissionCallbackStub notifiPermissionCallbackStub = instance.contentServiceStub;
        // lastRequestTime holds the elapsedRealtime of the last accepted request, so this is a
        // 2000 ms guard. Example: accepted at 10,000 ms, a call at 11,500 (gap 1,500) falls
        // through to the -2 below, and a call at 12,001 (gap 2,001) is accepted. Each accepted
        // call overwrites the callback the stub holds before the stub goes out as a binder.
        if (SystemClock.elapsedRealtime() - notifiPermissionCallbackStub.lastRequestTime > 2000) {
            notifiPermissionCallbackStub.lastRequestTime = SystemClock.elapsedRealtime();
            notifiPermissionCallbackStub.callback = iContentServiceCallback;
            Intent intent = new Intent();
            intent.setAction("com.heytap.mcs.action.CONTENT_SERVICE_PERMISSION");
            intent.setPackage(PushManager.getMcsPackageName(activity));
            Bundle bundle = new Bundle();
            bundle.putBinder("result_callback", notifiPermissionCallbackStub);
            intent.putExtras(bundle);
            intent.putExtra("appPackage", activity.getPackageName());
            // userIdentifier is computed from the activity here, whereas
            // requestNotificationAdvance uses the stored context.
            intent.putExtra("userIdentifier", PushManager.getUserIdentifier(activity));
            try {
                activity.startActivityForResult(intent, requestCode);
                return;
            } catch (ActivityNotFoundException e) {
                if (iContentServiceCallback != null) {
                    iContentServiceCallback.onFail(-2, null);
                }
                McsLog.warn("d", "requestContentServicePermission ActivityNotFoundException:" + e.getMessage());
                return;
            }
        }
        if (iContentServiceCallback != null) {
            iContentServiceCallback.onFail(-2, null);
        }
    }

    /**
     * Copies the one request into an ArrayList and hands it to the list path. When not
     * initialized, the request goes to failBatch as a one-element list. A null request is not
     * rejected on that path, because the null check runs only after initialization.
     */
    public static void requestDownloadSeeding(SeedingRequest seedingRequest) {
        if (PushManagerHolder.instance.isInitialized()) {
            if (seedingRequest == null) {
                throw new NullPointerException("request is null");
            }
            requestDownloadSeedingList(new ArrayList<>(java.util.Collections.singletonList(seedingRequest)));
            return;
        }
        McsLog.warn("mcssdk---", "please initialize first!");
        LiquidServiceConnection.failBatch(java.util.Collections.singletonList(seedingRequest));
    }

    /**
     * Each request ends in one of three places: failBatch, the pendingBatches queue while the
     * service binds, or connection.dispatch. A list that is not initialized, rate limited on
     * 12325, on a tablet or below SDK 35 goes to the failBatch call at the end. A disabled
     * connection or missing batch support fails the list inside.
     */
    public static void requestDownloadSeedingList(List<SeedingRequest> list) {
        PushManager pushManager = PushManagerHolder.instance;
        if (!pushManager.isInitialized()) {
            McsLog.warn("mcssdk---", "please initialize first!");
        } else {
            if (list == null) {
                throw new NullPointerException("requestList is null");
            }
            if (McsLog.debug) {
                McsLog.info("d", "requestDownloadSeedingList --original:" + list);
            }
            if (!pushManager.isRateLimited(12325) && !PushManager.isTablet() && PushManager.isSdkAtLeast35()) {
                LiquidServiceConnection connection = LiquidServiceHolder.connection;
                if (!connection.isEnabled()) {
                    LiquidServiceConnection.failBatch(list);
                    return;
                }
                // The result is cached in the static batchSupported; here it is computed only
                // while that field is null.
                if (PushManager.batchSupported == null) {
                    PushManager.batchSupported = pushManager.isBatchSupported();
                }
                if (!PushManager.batchSupported) {
                    LiquidServiceConnection.failBatch(list);
                    return;
                }
                // Caps a batch at 200. With 250 requests, entries 200 to 249 (50 of them) go to
                // failBatch and the first 200 continue. A list of exactly 200 takes this branch
                // too, but subList(200, 200) is empty.
                if (list.size() >= 200) {
                    LiquidServiceConnection.failBatch(list.subList(200, list.size()));
                    // subList returns a view backed by the caller's list, not a copy, and that
                    // view is what gets parked or dispatched.
                    list = list.subList(0, 200);
                }
                if (McsLog.debug) {
                    McsLog.info("d", "requestDownloadSeedingList -- requestList:" + list);
                }
                // Reached with an empty list when the caller passed one; nothing is parked or
                // dispatched.
                if (list.isEmpty()) {
                    return;
                }
                Context context = pushManager.context;
                // The null check of serviceRef, the enqueue and the bind all run under one lock on
                // connection. queryLiquidTask and queryPackageAuthDetail take the same lock.
                synchronized (connection) {
                    McsApi mcsApi = connection.serviceRef.get();
                    // Unlike the single-slot task and auth queries, batches are added to
                    // pendingBatches, so several calls made while unbound are all kept.
                    if (mcsApi == null) {
                        PendingQuery pendingQuery = new PendingQuery();
                        pendingQuery.queryType = 3;
                        pendingQuery.requests = list;
                        connection.pendingBatches.add(pendingQuery);
                        boolean bind = connection.bind(context);
                        if (McsLog.debug) {
                            McsLog.info("mcssdk---", "requestDownloadSeedingList  bindResult:" + bind + "cacheClassifyModel:" + connection.pendingBatches);
                        }
                        // After a failed bind, the batch is failed and its PendingQuery is taken
                        // back out of the queue. A failed removal only logs.
                        if (!bind) {
                            LiquidServiceConnection.failBatch(list);
                            if (!connection.pendingBatches.remove(pendingQuery) && McsLog.debug) {
                                McsLog.info("mcssdk---", "requestDownloadSeedingList cacheClassifyModel remove failed ");
                            }
                        }
                    } else {
                        if (McsLog.debug) {
                            McsLog.info("mcssdk---", "requestDownloadSeedingList mLiquidApiService = " + mcsApi + " requestList = " + list);
                        }
                        connection.dispatch(context, mcsApi, list);
                    }
                }
                return;
            }
        }
        LiquidServiceConnection.failBatch(list);
    }

    /**
     * Failure codes, in check order: 2000 for a null activity, 2004 for a rate limit on 12320,
     * 2001 for an invalid activity, 2002 when POST_NOTIFICATIONS is already granted, 2003 for a
     * repeat within 2000 ms, 2005 when no activity resolves the intent. All of them arrive through
     * onFail.
     */
    public static void requestNotificationAdvance(Activity activity, INotificationPermissionCallback iNotificationPermissionCallback, int requestCode) {
        PushManager pushManager = PushManagerHolder.instance;
        if (activity == null) {
            if (iNotificationPermissionCallback != null) {
                iNotificationPermissionCallback.onFail(2000, null);
                return;
            }
            return;
        }
        if (pushManager.isRateLimited(12320)) {
            if (iNotificationPermissionCallback != null) {
                iNotificationPermissionCallback.onFail(2004, null);
                return;
            }
            return;
        }
        if (!PushManager.isActivityValid(activity)) {
            if (iNotificationPermissionCallback != null) {
                iNotificationPermissionCallback.onFail(2001, null);
                return;
            }
            return;
        }
        // Using this process's pid and uid makes checkPermission test the calling app's own
        // POST_NOTIFICATIONS grant.
        boolean granted = activity.checkPermission("android.permission.POST_NOTIFICATIONS", android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            if (iNotificationPermissionCallback != null) {
                iNotificationPermissionCallback.onFail(2002, null);
                return;
            }
            return;
        }
        NotifiPermissionCallbackStub notifiPermissionCallbackStub = pushManager.notificationAdvanceStub;
        // The cut-off is inclusive here. With the last request at 5,000 ms, a call at 7,000 is
        // rejected with 2003 and one at 7,001 goes ahead, which matches the > 2000 test in
        // requestContentServicePermission.
        if (SystemClock.elapsedRealtime() - notifiPermissionCallbackStub.lastRequestTime <= 2000) {
            if (iNotificationPermissionCallback != null) {
                iNotificationPermissionCallback.onFail(2003, null);
                return;
            }
            return;
        }
        // The stamp and callback are set before the launch, so a later ActivityNotFoundException
        // still leaves the guard armed for 2000 ms.
        notifiPermissionCallbackStub.lastRequestTime = SystemClock.elapsedRealtime();
        notifiPermissionCallbackStub.callback = iNotificationPermissionCallback;
        Intent intent = new Intent();
        intent.setAction("com.heytap.mcs.action.NOTIFICATION_ADVANCE");
        intent.setPackage(PushManager.getMcsPackageName(activity));
        Bundle bundle = new Bundle();
        bundle.putBinder("result_callback", notifiPermissionCallbackStub);
        intent.putExtras(bundle);
        intent.putExtra("userIdentifier", PushManager.getUserIdentifier(pushManager.context));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            if (iNotificationPermissionCallback != null) {
                iNotificationPermissionCallback.onFail(2005, null);
            }
        }
    }

    /**
     * Returns at once on API level 32 (S_V2) and above, so it only acts on older devices. There it
     * binds to the intent from buildIntent(12313) with a new McsBindConnection given that intent,
     * using bindService directly rather than sendRequest. A rate-limited call reports onError with
     * getErrorCode(12313) and the text api_call_too_frequently.
     */
    @Deprecated
    public static void requestNotificationPermission() {
        PushManager pushManager = PushManagerHolder.instance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            McsLog.info("d", "requestNotificationPermission() will return due to Android T device , current device Android SDK version code is :" + Build.VERSION.SDK_INT);
            return;
        }
        if (!pushManager.isInitialized()) {
            McsLog.warn("mcssdk---", "please call the register first!");
            return;
        }
        if (pushManager.isRateLimited(12313)) {
            ICallBackResultService iCallBackResultService = pushManager.pushCallback;
            if (iCallBackResultService != null) {
                iCallBackResultService.onError(PushManager.getErrorCode(12313), "api_call_too_frequently", pushManager.context.getPackageName(), "");
                return;
            }
            return;
        }
        Intent intent = pushManager.buildIntent(12313, "", null);
        pushManager.context.bindService(intent, new McsBindConnection(pushManager, intent), Context.BIND_AUTO_CREATE);
    }

    public static void resumePush() {
        resumePush(null);
    }

    /**
     * Overwrites the shared fields that register and the long unRegister overload also set. null
     * is stored as it is.
     */
    public static void setAppKeySecret(String appKey, String appSecret) {
        PushManager pushManager = PushManagerHolder.instance;
        pushManager.appKey = appKey;
        pushManager.appSecret = appSecret;
    }

    /**
     * Setting null clears the listener that isContentServiceSupported checks, so that method then
     * sends no 12333 request.
     */
    public static void setIContentServiceStatus(IContentServiceStatus iContentServiceStatus) {
        PushManagerHolder.instance.contentServiceStatus = iContentServiceStatus;
    }

    public static void setNotificationType(int notificationType) {
        setNotificationType(notificationType, null);
    }

    /**
     * Replaces the shared listener that register, getPushStatus, getNotificationStatus,
     * getRegister, setPushTime and requestNotificationPermission report to.
     */
    public static void setPushCallback(ICallBackResultService iCallBackResultService) {
        PushManagerHolder.instance.pushCallback = iCallBackResultService;
    }

    public static void setPushTime(List<Integer> list, int startHour, int startMin, int endHour, int endMin) {
        setPushTime(list, startHour, startMin, endHour, endMin, null);
    }

    /**
     * Overwrites the cached value that getRegisterID returns; nothing is sent to the remote side.
     */
    public static void setRegisterID(String registerId) {
        PushManagerHolder.instance.registerId = registerId;
    }

    /**
     * Wraps the single stat in a LinkedList, so both overloads go through reportStats with a list.
     */
    @Deprecated
    public static void statisticMessage(Context context, MessageStat messageStat) {
        LinkedList linkedList = new LinkedList();
        linkedList.add(messageStat);
        MessageStatReporter.reportStats(context, linkedList);
    }

    /**
     * Result codes through onResult are -2 for a null context, 41 for an empty channelId and 40001
     * for a rate limit on 12329. Otherwise the intent goes out through McsRequestSender.dispatch,
     * with an McsEventListener wrapping the callback, or null when no callback was given.
     */
    public static void subscribeServiceChannel(Context context, String channelId, IServiceChannelCallback iServiceChannelCallback) {
        PushManager pushManager = PushManagerHolder.instance;
        if (context == null) {
            if (iServiceChannelCallback != null) {
                iServiceChannelCallback.onResult(-2, "context is null");
                return;
            }
            return;
        }
        if (channelId == null || TextUtils.isEmpty(channelId)) {
            if (iServiceChannelCallback != null) {
                iServiceChannelCallback.onResult(41, "channelId is empty");
                return;
            }
            return;
        }
        if (pushManager.context == null) {
            pushManager.context = context.getApplicationContext();
        }
        if (pushManager.isRateLimited(12329)) {
            if (iServiceChannelCallback != null) {
                iServiceChannelCallback.onResult(40001, "api call too frequently");
                return;
            }
            return;
        }
        Intent intent = pushManager.buildIntent(12329, "", null);
        Context applicationContext = pushManager.context;
        // getExtras returns a copy or null. The id is written to that bundle, and putExtras merges
        // it back, keeping the keys buildIntent had set.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString("channelId", channelId);
        intent.putExtras(extras);
        McsLog.info("ServiceChannelManager", "ServiceChannel subscribeServiceChannel - eventType: 12329, channelId: " + channelId);
        McsRequestSender.dispatch(applicationContext, intent, iServiceChannelCallback != null ? new McsEventListener(3, "subscribeServiceChannel", iServiceChannelCallback) : null);
    }

    public static void unRegister() {
        unRegister(null);
    }

    /**
     * Pass the same context used in registerLiquidSettingChangeListener. unregisterReceiver throws
     * IllegalArgumentException for a receiver that was not registered on it.
     */
    public static void unRegisterLiquidChangeSettingObserver(Context context) {
        LiquidServiceConnection connection = LiquidServiceHolder.connection;
        if (connection.switchReceiver != null) {
            context.unregisterReceiver(connection.switchReceiver);
            connection.switchReceiver = null;
        }
    }

    /**
     * Same checks and codes as subscribeServiceChannel, using request 12330 and the unsubscribe
     * label.
     */
    public static void unsubscribeServiceChannel(Context context, String channelId, IServiceChannelCallback iServiceChannelCallback) {
        PushManager pushManager = PushManagerHolder.instance;
        if (context == null) {
            if (iServiceChannelCallback != null) {
                iServiceChannelCallback.onResult(-2, "context is null");
                return;
            }
            return;
        }
        if (channelId == null || TextUtils.isEmpty(channelId)) {
            if (iServiceChannelCallback != null) {
                iServiceChannelCallback.onResult(41, "channelId is empty");
                return;
            }
            return;
        }
        if (pushManager.context == null) {
            pushManager.context = context.getApplicationContext();
        }
        if (pushManager.isRateLimited(12330)) {
            if (iServiceChannelCallback != null) {
                iServiceChannelCallback.onResult(40001, "api call too frequently");
                return;
            }
            return;
        }
        Intent intent = pushManager.buildIntent(12330, "", null);
        Context applicationContext = pushManager.context;
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString("channelId", channelId);
        intent.putExtras(extras);
        McsLog.info("ServiceChannelManager", "ServiceChannel unsubscribeServiceChannel - eventType: 12330, channelId: " + channelId);
        McsRequestSender.dispatch(applicationContext, intent, iServiceChannelCallback != null ? new McsEventListener(3, "unsubscribeServiceChannel", iServiceChannelCallback) : null);
    }

    /**
     * Request 12308 goes out only once registered; otherwise the call only logs.
     */
    public static void clearNotificationType(JSONObject extra) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isRegistered()) {
            pushManager.sendRequest(12308, extra);
        } else {
            McsLog.warn("mcssdk---", "please call the register first!");
        }
    }

    /**
     * Gated by isInitialized, unlike the neighbouring calls that need isRegistered; sends request
     * 12311.
     */
    public static void clearNotifications(JSONObject extra) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isInitialized()) {
            pushManager.sendRequest(12311, extra);
        } else {
            McsLog.warn("mcssdk---", "please call the register first!");
        }
    }

    /**
     * When not registered, the fallback reply (-2, 0) goes to the shared pushCallback.
     */
    public static void getNotificationStatus(JSONObject extra) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isRegistered()) {
            pushManager.sendRequest(12309, extra);
            return;
        }
        ICallBackResultService iCallBackResultService = pushManager.pushCallback;
        if (iCallBackResultService != null) {
            iCallBackResultService.onGetNotificationStatus(-2, 0);
        }
    }

    /**
     * Sends 12289, the code register also uses, but it only needs isInitialized. It leaves appKey,
     * appSecret, pushCallback and the timeout counter untouched.
     */
    public static void getRegister(JSONObject extra) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isInitialized()) {
            pushManager.sendRequest(12289, extra);
            return;
        }
        ICallBackResultService iCallBackResultService = pushManager.pushCallback;
        if (iCallBackResultService != null) {
            iCallBackResultService.onRegister(-2, null, null, null);
        }
    }

    public static void openNotificationSettings(JSONObject extra) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isRegistered()) {
            pushManager.sendRequest(12310, extra);
        } else {
            McsLog.warn("mcssdk---", "please call the register first!");
        }
    }

    public static void pausePush(JSONObject extra) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isRegistered()) {
            pushManager.sendRequest(12299, extra);
        } else {
            McsLog.warn("mcssdk---", "please call the register first!");
        }
    }

    /**
     * Steps run in this order. The context is filled and push support is checked, with
     * onRegister(-2, ...) on failure. The push_register event is recorded while firstRegister is
     * true, and credentials and callback are stored. The extra is enriched, any TimeoutCounter is
     * stopped and started again, and then 12289 is sent. The callback is stored only after the
     * support check, so an unsupported device never replaces an earlier pushCallback.
     */
    public static void register(Context context, String appKey, String appSecret, JSONObject extra, ICallBackResultService iCallBackResultService) {
        PushManager pushManager = PushManagerHolder.instance;
        if (context == null) {
            if (iCallBackResultService != null) {
                iCallBackResultService.onRegister(-2, null, null, null);
                return;
            }
            return;
        }
        if (pushManager.context == null) {
            pushManager.context = context.getApplicationContext();
        }
        if (!pushManager.isPushSupported(pushManager.context)) {
            if (iCallBackResultService != null) {
                iCallBackResultService.onRegister(-2, null, null, null);
                return;
            }
            return;
        }
        if (pushManager.firstRegister) {
            McsLog.info("registerAction:", "Will static push_register event :");
            StatisticUtils.statisticEvent(pushManager.context, "push_register");
            pushManager.firstRegister = false;
        }
        pushManager.appKey = appKey;
        pushManager.appSecret = appSecret;
        pushManager.pushCallback = iCallBackResultService;
        // A caller-supplied extra is changed in place: the same JSONObject gains appVersionCode,
        // appVersionName, fail_type and registerFailedCount.
        if (extra == null) {
            extra = new JSONObject();
        }
        int timeoutCount = 0;
        try {
            extra.putOpt("appVersionCode", PackageUtils.getAppVersionCode(context));
            extra.putOpt("appVersionName", PackageUtils.getAppVersionName(context));
            // registerTimeoutCount falls back to 0 when the preferences are null or the key is
            // absent. fail_type is set to registerTimeout on every call.
            SharedPreferences preferences = TimeoutStore.INSTANCE.getPreferences();
            if (preferences != null) {
                timeoutCount = preferences.getInt("registerTimeoutCount", 0);
            }
            extra.putOpt("fail_type", "registerTimeout");
            extra.putOpt("registerFailedCount", Integer.valueOf(timeoutCount));
            if (McsLog.debug) {
                McsLog.info("d", "register() timeoutCount: " + timeoutCount);
            }
        } catch (JSONException e) {
            McsLog.error("register-Exception:" + e.getMessage());
        }
        // A repeat register call stops the counter started by an earlier call before the block
        // below starts it again.
        synchronized (pushManager) {
            TimeoutCounter timeoutCounter = pushManager.timeoutCounter;
            if (timeoutCounter != null) {
                timeoutCounter.stop();
            }
        }
        synchronized (pushManager) {
            // The handler is created on the main looper whatever thread calls register. The
            // handler and the counter are each created once and reused by later calls.
            if (pushManager.handler == null) {
                pushManager.handler = new Handler(Looper.getMainLooper());
            }
            if (pushManager.timeoutCounter == null) {
                pushManager.timeoutCounter = new TimeoutCounter(pushManager.handler);
            }
            pushManager.timeoutCounter.start();
        }
        pushManager.sendRequest(12289, extra);
    }

    public static void resumePush(JSONObject extra) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isRegistered()) {
            pushManager.sendRequest(12300, extra);
        } else {
            McsLog.warn("mcssdk---", "please call the register first!");
        }
    }

    public static void setNotificationType(int notificationType, JSONObject extra) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isRegistered()) {
            // The type travels as a decimal string through the three-argument sendRequest; for
            // example, 3 becomes "3".
            pushManager.sendRequest(12307, notificationType + "", extra);
            return;
        }
        McsLog.warn("mcssdk---", "please call the register first!");
    }

    public static void setPushTime(List<Integer> list, int startHour, int startMin, int endHour, int endMin, JSONObject extra) {
        PushManager pushManager = PushManagerHolder.instance;
        if (pushManager.isRegistered()) {
            // The rules are: at least one weekday, 0 ≤ startHour ≤ endHour ≤ 23, 0 ≤ startMin ≤ 59,
            // endMin ≤ 59, and the end not before the start, so 8:45 to 22:30 passes and 8:45 to
            // 8:30 fails. The upper bound on endHour also bounds startHour.
            if (list == null || list.size() <= 0 || startHour < 0 || startMin < 0 || endHour < startHour || endHour > 23 || startMin > 59 || endMin > 59 || endHour * 60 + endMin < startHour * 60 + startMin) {
                // Invalid parameters throw only after the registration check passes. Before
                // registration, the caller gets onSetPushTime(-2) instead.
                throw new IllegalArgumentException("params are not all right,please check params");
            }
            try {
                JSONObject pushTime = new JSONObject();
                // Each value is followed by &, so [1, 3, 5] yields "1&3&5&" with a trailing
                // separator, and a null element appends "null".
                StringBuilder weekDays = new StringBuilder();
                for (Integer day : list) {
                    weekDays.append(day);
                    weekDays.append("&");
                }
                pushTime.put("weekDays", weekDays.toString());
                pushTime.put("startHour", startHour);
                pushTime.put("startMin", startMin);
                pushTime.put("endHour", endHour);
                pushTime.put("endMin", endMin);
                // The JSON goes out as a string through the three-argument sendRequest, together
                // with the caller's extra unchanged.
                pushManager.sendRequest(12298, pushTime.toString(), extra);
                return;
            } catch (JSONException e) {
                McsLog.warn("mcssdk---", e.getLocalizedMessage());
                return;
            }
        }
        ICallBackResultService iCallBackResultService = pushManager.pushCallback;
        if (iCallBackResultService != null) {
            iCallBackResultService.onSetPushTime(-2, "please call the register first!");
        }
    }

    @Deprecated
    public static void statisticMessage(Context context, List<MessageStat> list) {
        MessageStatReporter.reportStats(context, list);
    }

    /**
     * Unlike the other entry points, this overwrites the stored context with this context's
     * application context rather than filling it only when null. It also replaces key, secret and
     * pushCallback before unregistering.
     */
    public static void unRegister(Context context, String appKey, String appSecret, JSONObject extra, ICallBackResultService iCallBackResultService) {
        PushManager pushManager = PushManagerHolder.instance;
        pushManager.appKey = appKey;
        pushManager.appSecret = appSecret;
        pushManager.context = context.getApplicationContext();
        pushManager.pushCallback = iCallBackResultService;
        pushManager.unregister(extra);
    }

    /**
     * Uses whatever key, secret, context and callback are already stored.
     */
    public static void unRegister(JSONObject extra) {
        PushManagerHolder.instance.unregister(extra);
    }

    public static PushNotificationManager getPushNotificationManager() {
        return PushNotificationManager.getInstance();
    }

    /**
     * The constant 4301 matches the "4.3.1" returned by getSDKVersionName.
     */
    public static int getSDKVersionCode() {
        return 4301;
    }

    public static String getSDKVersionName() {
        return "4.3.1";
    }

    public static void statisticEvent(Context context, String eventId, DataMessage dataMessage) {
        StatisticUtils.statisticEvent(context, eventId, dataMessage);
    }
}
