package app.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewStructure;

import io.flutter.embedding.android.FlutterView;

import java.util.Locale;

/** Thin wrappers around platform calls that need newer API levels. */
public abstract class PlatformCompat {

    /** Requests pinning of a widget. */
    public static boolean requestPinWidget(AppWidgetManager mgr, ComponentName cn) {
        // With null extras and callback, no confirmation is delivered. This returns false when the
        // launcher does not support pinning.
        return mgr.requestPinAppWidget(cn, null, null);
    }

    /** Notification builder on the export channel. */
    public static Notification.Builder createExportNotificationBuilder(Context c) {
        // This channel id must match the one used in createExportChannel and getExportChannel, or
        // notifications post to a nonexistent channel.
        return new Notification.Builder(c, "gv_export");
    }

    /** New low-importance export-progress notification channel. */
    public static NotificationChannel createExportChannel() {
        // Low importance shows the channel without sound.
        return new NotificationChannel(
                "gv_export", "导出成长视频", NotificationManager.IMPORTANCE_LOW);
    }

    /** The export-progress channel, or null if it does not exist yet. */
    public static NotificationChannel getExportChannel(NotificationManager nm) {
        // The id here must stay identical to the one passed at channel creation.
        return nm.getNotificationChannel("gv_export");
    }

    /** New low-importance labor-mode notification channel. */
    public static NotificationChannel createLaborModeChannel(String name) {
        // This channel is separate from the export channel. Only the displayed name comes from the
        // caller.
        return new NotificationChannel("labor_mode", name,
                NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * The argument must follow the language-range syntax. A malformed range throws
     * IllegalArgumentException.
     */
    public static Locale.LanguageRange createLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }

    /** Marks the structure's autofill value as text. */
    public static void markAutofillText(ViewStructure struct) {
        struct.setAutofillType(View.AUTOFILL_TYPE_TEXT);
    }

    /** Marks the Flutter host view important for autofill. */
    public static void markImportantForAutofill(FlutterView fv) {
        fv.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
}
