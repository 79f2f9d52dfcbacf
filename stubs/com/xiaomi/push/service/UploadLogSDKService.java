// Stand-in for the Xiaomi push SDK's log upload service that the Market app binds (not served by any
// registry): its compressor zips the app's files/logs directory, and a() answers the Market caller.
package com.xiaomi.push.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipOutputStream;

import app.push.mcs.CallbackStub;
import app.push.ProtoMessage;
import app.push.UploadLogCallback;

public class UploadLogSDKService extends Service {
    /** Zips the logs; b is the error of the last failure (303 no logs, 304 too large, 305 I/O). */
    public final class Compressor {
        public int b;

        public File c(String retrievalId, long timestamp, long maxFileSize, UploadLogCallback callback) {
            File logs = new File(getFilesDir(), "logs");
            File[] files = logs.listFiles();
            if (files == null || files.length == 0) {
                b = 303;
                return null;
            }
            File zip = new File(getCacheDir(), "log_" + retrievalId + "_" + timestamp + ".zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                ProtoMessage.zipFile(out, logs, "");
            } catch (IOException e) {
                b = 305;
                return null;
            }
            if (zip.length() > maxFileSize) {
                zip.delete();
                b = 304;
                return null;
            }
            return zip;
        }
    }

    /** Busy while a request is handled. */
    public final AtomicBoolean b = new AtomicBoolean();
    public final Compressor a = new Compressor();

    @Override
    public IBinder onBind(Intent intent) {
        return new CallbackStub(this);
    }

    /** Answers the Market caller and takes the next request. */
    public void a(UploadLogCallback callback, Uri uri, int code) {
        b.set(false);
        if (callback != null) {
            try {
                callback.onLogUri(uri, code);
            } catch (RemoteException e) {
                Log.w("UploadLogSDKService", "callback failed: " + e.getMessage());
            }
        }
    }
}
