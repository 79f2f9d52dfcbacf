/*
 * Answers package-manager questions about this app or another, turning a missing package or a
 * lookup error into a default instead of an exception. The version and availability queries share
 * one lookup that yields null on any failure.
 */
package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Package lookups and small conversions the push clients share. */
public final class PackageUtils {
    private PackageUtils() {
    }

    private static PackageInfo packageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /** 0 when the package is not installed. */
    public static int getVersionCode(Context context, String packageName) {
        PackageInfo info = packageInfo(context, packageName);
        // The long version code is cast to int, which keeps only its low 32 bits.
        return info == null ? 0 : (int) info.getLongVersionCode();
    }

    /** "" when the package is not installed. */
    public static String getVersionName(Context context, String packageName) {
        PackageInfo info = packageInfo(context, packageName);
        // A package with no versionName also gives an empty string.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    public static String getAppVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    public static boolean isPackageAvailable(Context context, String packageName) {
        // Any lookup failure, not only absence, counts as unavailable.
        return packageInfo(context, packageName) != null;
    }

    /** The package's application meta-data flag metaKey. */
    public static boolean isFlagEnabled(Context context, String packageName, String metaKey) {
        try {
            // GET_META_DATA is needed for metaData to be filled; a missing key or a non-boolean
            // value reads as false.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null && metaData.getBoolean(metaKey, false);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /** Encoded strings are not decoded here: the text is handed on as it is. */
    public static String decodeString(String encoded) {
        return encoded;
    }

    /** 0 when the text is not a whole number. */
    public static int toInt(String text) {
        try {
            // Examples: " 42 " gives 42, while "4.2" and "3000000000" give 0, and null gives 0
            // because the NullPointerException is caught as well.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
