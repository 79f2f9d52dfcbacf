/*
 * Foreground service kept alive during export: each start command builds a notification from
 * ExportNotification.createNotification with -1 and promotes the service under
 * EXPORT_NOTIFICATION_ID with the data-sync type. If promotion throws, the failure is logged and
 * the service stops itself. onDestroy clears the shared running flag.
 */
package com.galmero.gv_native;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import android.content.pm.ServiceInfo;

import androidx.core.app.ServiceCompat;

/** 导出阶段前台服务 */
public final class GvExportService extends Service {

    /**
     * Volatile so other threads see the false written in onDestroy.
     */
    public static volatile boolean running;

    @Override
    public final void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = ExportNotification.createNotification(this, -1);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ServiceCompat.startForeground(this, ExportNotification.EXPORT_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                ServiceCompat.startForeground(this, ExportNotification.EXPORT_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
        } catch (Exception e) {
            Log.w("GvExportService", "startForeground 失败", e);
            stopSelf();
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Start-only service: returning null refuses every bind request.
        return null;
    }
}
