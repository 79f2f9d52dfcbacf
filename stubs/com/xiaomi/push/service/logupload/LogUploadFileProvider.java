// Stand-in for the Xiaomi push SDK's log file provider (not served by any registry), handed on to androidx.core's
// FileProvider: the content URI under which the Market app may read a compressed log (the manifest declares it
// under <package>.logupload with res/xml/log_upload_paths.xml).
package com.xiaomi.push.service.logupload;

import android.content.Context;
import android.net.Uri;
import androidx.core.content.FileProvider;

import java.io.File;

public class LogUploadFileProvider extends FileProvider {
    public static Uri a(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".logupload", file);
    }
}
