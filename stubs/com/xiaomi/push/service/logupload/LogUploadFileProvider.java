// Stand-in for the Xiaomi push SDK's log file provider (not served by any registry): the content URI
// under which the Market app may read a compressed log.
package com.xiaomi.push.service.logupload;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class LogUploadFileProvider {
    public static Uri a(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".logupload")
                .appendPath(file.getName()).build();
    }
}
