/*
 * Keeps the push client's registration state and talks to the MCS app by starting its service with
 * request intents. initContext must run first, because isInitialized, buildIntent and the
 * capability checks all read context; before it runs, sendRequest only logs the resulting
 * exception. appKey, appSecret and registerId are copied into every intent by buildIntent. The
 * capability checks combine the platform version, the device size and the installed MCS app's
 * version code. isRateLimited keeps a per-command time table that threads share under the instance
 * lock.
 */
package app.push.mcs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;
import com.heytap.msp.push.callback.IContentServiceStatus;
import com.heytap.msp.push.callback.IGetAppNotificationCallBackService;
import com.heytap.msp.push.callback.ISetAppNotificationCallBackService;

import org.json.JSONObject;

import java.util.HashMap;

import app.mcs.download.LiquidServiceHolder;
import log.McsLog;
import timeout.TimeoutCounter;
import util.PackageUtils;

/**
 * The push client's state and its link to the vendor's MCS app: requests go to the MCS app as
 * intents, results come back through the app's McsMessageService.
 */
public final class PushManager {
    /** Action of the MCS app's service that takes SDK requests. */
    public static final String SDK_ACTION = "com.heytap.mcs.action.RECEIVE_SDK_MESSAGE";
    /**
     * Package that getMcsPackageName returns and that buildIntent and isPushSupported target.
     */
    public static final String MCS_PACKAGE = "com.heytap.mcs";
    /** MCS versions from this one on serve the content service and liquid calls. */
    public static final int LIQUID_MIN_VERSION = 52808;
    // The callkit provider's URI, encoded; empty, so isSupportCallkit finds no provider.
    public static final String callkitProviderUri = "";
    public static Boolean batchSupported;

    /**
     * Holds the application context once initContext runs; null means not initialized.
     */
    public Context context;
    public String registerId;
    public String appKey;
    public String appSecret;
    public ICallBackResultService pushCallback;
    public IContentServiceStatus contentServiceStatus;
    public ISetAppNotificationCallBackService setSwitchCallback;
    public IGetAppNotificationCallBackService getSwitchCallback;
    public final NotifiPermissionCallbackStub notificationAdvanceStub = new NotifiPermissionCallbackStub(1);
    public final NotifiPermissionCallbackStub contentServiceStub = new NotifiPermissionCallbackStub(0);
    public boolean firstRegister = true;
    public Handler handler;
    public TimeoutCounter timeoutCounter;
    /**
     * Last accepted time per command, in elapsedRealtime milliseconds, guarded by this instance's
     * lock.
     */
    private final HashMap<Integer, Long> lastCalls = new HashMap<>();

    /** A second call of the same command within 1000 ms is refused. */
    public synchronized boolean isRateLimited(int command) {
        // elapsedRealtime is monotonic, so wall-clock changes can't shorten or stretch the window.
        long now = SystemClock.elapsedRealtime();
        Long last = lastCalls.get(command);
        if (last != null && now - last < 1000L) {
            return true;
        }
        // Refused calls don't update the entry, so the window runs from the last accepted call:
        // accepted at 0 ms, refused at 600, accepted at 1100.
        lastCalls.put(command, now);
        return false;
    }

    public boolean isInitialized() {
        return context != null;
    }

    /** Registered: initialized, with the app key and secret that register gives. */
    public boolean isRegistered() {
        return isInitialized() && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret);
    }

    public void initContext(Context context) {
        // Only the application context is kept, so this long-lived manager never holds the
        // caller's activity.
        this.context = context.getApplicationContext();
    }

    public void sendRequest(int command, JSONObject extra) {
        sendRequest(command, "", extra);
    }

    public void sendRequest(int command, String content, JSONObject extra) {
        try {
            // startService returns null when no service matches; buildIntent runs inside the try,
            // so a missing context is also just logged.
            if (context.startService(buildIntent(command, content, extra)) == null) {
                McsLog.error("mcs service not found for command " + command);
            }
        } catch (Exception e) {
            McsLog.error("sendRequest " + command + ": " + e);
        }
    }

    /** The request for the MCS app: the command, this app, its key and register id, content and extra. */
    public Intent buildIntent(int command, String content, JSONObject extra) {
        Intent intent = new Intent(SDK_ACTION);
        // An explicit package is required, since Android rejects implicit intents passed to
        // startService.
        intent.setPackage(getMcsPackageName(context));
        intent.putExtra("type", command);
        intent.putExtra("appPackage", context.getPackageName());
        intent.putExtra("appKey", appKey);
        intent.putExtra("appSecret", appSecret);
        intent.putExtra("registerID", registerId);
        intent.putExtra("sdkVersion", "4.3.1");
        intent.putExtra("content", content);
        // The JSON extra travels as a string; null becomes empty text.
        intent.putExtra("extra", extra != null ? extra.toString() : "");
        intent.putExtra("userIdentifier", getUserIdentifier(context));
        return intent;
    }

    public void unregister(JSONObject extra) {
        // Uninitialized clients never contact the MCS app; the callback, if set, gets -2 with null
        // values instead.
        if (isInitialized()) {
            sendRequest(12290, extra);
        } else if (pushCallback != null) {
            pushCallback.onUnRegister(-2, null, null);
        }
    }

    public boolean isContentSupported() {
        // Example: version code 52807 gives false and 52808 gives true; a null context gives false
        // without any package lookup.
        return context != null && PackageUtils.getVersionCode(context, getMcsPackageName(context)) >= LIQUID_MIN_VERSION;
    }

    public boolean isBatchSupported() {
        return isContentSupported();
    }

    public boolean isLiquidSupported(Context context) {
        // Seeds the context as a side effect, so isContentSupported below has one to read even
        // before initContext.
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        // The cheap platform checks come first; && stops before the package lookup as soon as one
        // fails.
        return isSdkAtLeast35() && LiquidServiceHolder.connection.isEnabled() && !isTablet() && isContentSupported();
    }

    /** The MCS app is there and takes SDK requests. */
    public boolean isPushSupported(Context context) {
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(SDK_ACTION).setPackage(getMcsPackageName(context));
        // resolveService returns null when the MCS app is absent or declares no matching service.
        return context.getPackageManager().resolveService(intent, 0) != null;
    }

    public static String getMcsPackageName(Context context) {
        return MCS_PACKAGE;
    }

    /** The action the app's McsMessageService takes MCS results on. */
    public static String getReceiveAction(Context context) {
        return "com.heytap.mcs.action.RECEIVE_MCS_MESSAGE";
    }

    public static boolean isTablet() {
        // Resources.getSystem reads the system configuration rather than this app's; a smallest
        // width of 600 dp or more counts as a tablet.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isSdkAtLeast35() {
        // VANILLA_ICE_CREAM is API level 35.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    public static boolean isActivityValid(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /** The Android user this app runs as. */
    public static int getUserIdentifier(Context context) {
        return Process.myUserHandle().hashCode();
    }

    /** The error reported for a refused command carries the command's code. */
    public static int getErrorCode(int command) {
        // The command code is returned unchanged, e.g. 12290 gives 12290.
        return command;
    }
}
