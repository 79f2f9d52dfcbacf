/*
 * Serves a request for a compressed-log URI as a Runnable. It checks the calling uid, reports
 * status 3002 to the callback, and validates the request bundle. It then builds a file from it,
 * turns the file into a content URI and grants read access on it to com.xiaomi.market. Each
 * outcome ends by passing the callback, a URI or null, and a code to service.a.
 */
package app.push.work;

import app.push.mcs.CallbackStub;
import app.push.UploadLogCallback;
import security.CallerVerifier;
import logging.Logger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.push.service.UploadLogSDKService;
import com.xiaomi.push.service.logupload.LogUploadFileProvider;

import java.io.File;

/**
 * The Market app's log upload request: params is the request bundle, callback the callback,
 * callingUid the caller's uid, stub the service's binder stub.
 */
public final class PushTask implements Runnable {
    /**
     * Only kind 1 is handled in run, and the only constructor sets 1, so run does nothing for any
     * other value.
     */
    public final int kind;
    public final Object params;
    /**
     * Fields are Object and cast back in run, before the try, so a wrong type there is thrown out
     * of run rather than caught.
     */
    public final Object callback;
    public final int callingUid;
    public final Object stub;

    // Wraps the upload-log callback dispatch.
    public PushTask(CallbackStub stub, Bundle params, UploadLogCallback callback, int callingUid) {
        this.kind = 1;
        this.params = params;
        this.callback = callback;
        this.callingUid = callingUid;
        this.stub = stub;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                UploadLogSDKService service = (UploadLogSDKService) ((CallbackStub) stub).target;
                UploadLogCallback callback = (UploadLogCallback) this.callback;
                try {
                    // The uid check comes first, so a rejected caller gets code 302 with no status
                    // report and no bundle read.
                    if (!CallerVerifier.isMarketCaller(service, callingUid)) {
                        Logger.info("UploadLogSDKService",
                                "Caller is not market when handleGetCompressedLogUri.");
                        service.a(callback, null, 302);
                        return;
                    }
                    if (callback == null) {
                        Logger.info("UploadLogSDKService", "callback is null when reportStatus");
                    } else {
                        try {
                            // Status 3002 goes out before any input is checked; a RemoteException
                            // here is only logged and the request carries on.
                            callback.reportStatus(3002);
                        } catch (RemoteException e) {
                            Logger.warn("UploadLogSDKService",
                                    "report status failed: " + e.getMessage());
                        }
                    }
                    Bundle bundle = (Bundle) params;
                    if (bundle == null) {
                        Logger.info("UploadLogSDKService", "bundle is null when handleGetCompressedLogUri.");
                        service.a(callback, null, 301);
                        return;
                    }
                    String retrievalId = bundle.getString("retrievalId");
                    // An absent timestamp defaults to 0, which fails the check below; an absent
                    // maxFileSize becomes 5242880.
                    long timestamp = bundle.getLong("timestamp", 0L);
                    long maxFileSize = bundle.getLong("maxFileSize", 5242880L);
                    // For example, retrievalId "" or a missing timestamp ends the request with
                    // code 301.
                    if (TextUtils.isEmpty(retrievalId) || timestamp <= 0) {
                        Logger.info("UploadLogSDKService",
                                "retrievalId or timestamp is invalid when handleGetCompressedLogUri.");
                        service.a(callback, null, 301);
                        return;
                    }
                    File file = service.a.c(retrievalId, timestamp, maxFileSize, callback);
                    // A null file ends the request with the integer read from service.a.b as its
                    // code, passed on unchanged.
                    if (file == null) {
                        int i = service.a.b;
                        Logger.info("UploadLogSDKService", "compress logs failed, errorCode: " + i);
                        service.a(callback, null, i);
                        return;
                    }
                    Uri uri = null;
                    try {
                        // An exception here leaves uri null, so it is handled like a null result
                        // and gives code 306.
                        uri = LogUploadFileProvider.a(service, file);
                    } catch (Exception e) {
                        Logger.warn("UploadLogSDKService", "getUriForFile failed: " + e.getMessage());
                    }
                    if (uri == null) {
                        Logger.info("UploadLogSDKService", "get uri failed when handleGetCompressedLogUri.");
                        service.a(callback, null, 306);
                        return;
                    }
                    try {
                        // A failed grant is only logged, and
                        // the URI is still passed with code 0.
                        service.grantUriPermission("com.xiaomi.market", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                        Logger.warn("UploadLogSDKService", "grant permission failed: " + e.getMessage());
                    }
                    service.a(callback, uri, 0);
                    return;
                } catch (Exception e) {
                    // Any other exception in the steps above, including a null bundle value or a
                    // failure inside the callback path, ends with code 306.
                    Logger.warn("UploadLogSDKService", "handleGetCompressedLogUri exception: " + e.getMessage());
                    service.a(callback, null, 306);
                }
                return;
            }
        }
    }
}
