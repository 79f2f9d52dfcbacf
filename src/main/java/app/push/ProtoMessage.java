/*
 * Holds two roles: static device and package helpers, and an abstract base for protocol buffer
 * messages. The static side reads system properties by reflection, checks notification permission,
 * resolves a region from properties, reads, writes, zips and copies files, and counts power events
 * into the sp_power_stats preferences, flushing one report through ConfigManager when a window
 * ends. Several answers are cached in static fields, and only the power-stats methods hold the
 * class lock. Subclasses supply sizing, parsing and writing, which toByteArray, writeToBytes and
 * mergeFromBytes wrap with ProtoOutputStream and ProtoInputStream.
 */
package app.push;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.xiaomi.push.service.W0;
import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.e1;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import logging.Logger;
import text.StringUtils;
import text.TextHelper;

public abstract class ProtoMessage {
    public static Boolean cachedFlag = null;

    /**
     * -1 means not yet computed, 1 means neither version-code property is set, and 0 means one is.
     */
    public static int nonMiuiState = -1;

    /**
     * 0 means not yet computed. See getMiuiVersionType.
     */
    public static volatile int miuiVersionType;

    /**
     * Built on first use by getRegionByCountry and only read afterwards; keys are upper-case
     * country codes and values are Region constants.
     */
    public static HashMap regionCountryMap;

    /**
     * Cleared by the first reportPowerStats call, so the version check runs once per process.
     */
    public static boolean firstPowerStats = true;

    /**
     * Cached xmsf version code; 0 or below means it is looked up again.
     */
    public static int xmsfVersionCode;

    /**
     * Returns false for a null context or an empty name.
     */
    public static boolean isCurrentPackage(Context paramContext, String paramString) {
        // Otherwise true only for an exact, case-sensitive match with the context's package name.
        return !(paramContext == null || TextUtils.isEmpty(paramString) || !TextUtils.equals(paramContext.getPackageName(), paramString));
    }

    /**
     * Returns 0 when the property is empty or contains anything but digits.
     */
    public static int getMiuiVersionCode() {
        // getSystemProperty returns null when reflection fails, which isEmpty treats like an unset
        // property, so that case also gives 0.
        String str = getSystemProperty("ro.miui.ui.version.code");
        return !TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str) ? Integer.parseInt(str) : 0;
    }

    /**
     * The value is cached. 0 means not yet known, 1 means at least one of the four ro.miui.* or
     * ro.mi.os.* properties is set, and 2 means none is. After an error the value stays 0, so the
     * next call tries again.
     */
    public static int getMiuiVersionType() {
        // Only 0 triggers the property reads; once 1 or 2 is stored, later calls return it at
        // once.
        if (miuiVersionType == 0) {
            try {
                // All four properties have to be empty for 2. getSystemProperty catches its own
                // failures and returns null, which also counts as empty, so a failed read gives 2
                // here rather than reaching the catch below.
                miuiVersionType = TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.code")) && TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name")) && TextUtils.isEmpty(getSystemProperty("ro.mi.os.version.code")) && TextUtils.isEmpty(getSystemProperty("ro.mi.os.version.name")) ? 2 : 1;
            } catch (Throwable throwable) {
                Logger.error("get isMIUI failed", throwable);
                miuiVersionType = 0;
            }
            Logger.debug("isMIUI's value is: " + miuiVersionType);
        }
        return miuiVersionType;
    }

    /**
     * Matches only the fixed xmsf package name, and a null context gives false.
     */
    public static boolean isRunningInXmsf(Context paramContext) {
        return !(paramContext == null || !"com.xiaomi.xmsf".equals(paramContext.getPackageName()));
    }

    public static boolean isMiui() {
        // A value still 0 after a failed check counts as false, the same as 2.
        return (getMiuiVersionType() == 1);
    }

    /**
     * Returns false when the property is missing or not all digits. For example, code "2" with
     * paramInt 1 gives true.
     */
    public static boolean isMiuiOsAtLeast(int paramInt) {
        String str = getSystemProperty("ro.mi.os.version.code");
        return !(TextUtils.isEmpty(str) || !TextUtils.isDigitsOnly(str) || Integer.parseInt(str) < paramInt);
    }

    /**
     * Returns 0 for a null context or when the package is not installed.
     */
    public static int getXmsfVersionCode(Context paramContext) {
        if (paramContext == null)
            return 0;
        try {
            // Flag 0 asks for no extra package details; a missing package throws
            // NameNotFoundException, which the catch turns into 0.
            return paramContext.getPackageManager().getPackageInfo("com.xiaomi.xmsf",
                    0).versionCode;
        } catch (Exception exception) {
            return 0;
        } 
    }

    /**
     * Any lookup failure gives 0.
     */
    public static int getAppVersionCode(Context paramContext, String paramString) {
        PackageInfo packageInfo = null;
        try {
            // A null context or name throws inside the try and also yields 0; only versionCode is
            // read from the result.
            packageInfo = paramContext.getPackageManager().getPackageInfo(paramString, PackageManager.GET_CONFIGURATIONS);
        } catch (Exception exception) {}
        return (packageInfo != null) ? packageInfo.versionCode : 0;
    }

    /**
     * paramString must not be null. Returns null when the package is not found.
     */
    public static ApplicationInfo getAppInfo(Context paramContext, String paramString) {
        ApplicationInfo applicationInfo = null;
        // The own package is answered straight from the context, without a package manager lookup.
        if (paramString.equals(paramContext.getPackageName())) {
            applicationInfo = paramContext.getApplicationInfo();
        } else {
            try {
                applicationInfo = paramContext.getPackageManager().getApplicationInfo(paramString, 0);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                Logger.info("not found app info " + paramString);
            }
        }
        return applicationInfo;
    }

    /**
     * Falls back to the logo when the icon is 0. Returns 0 when neither is set or the app is not
     * found.
     */
    public static int getAppIconResId(Context paramContext, String paramString) {
        // Goes through getAppInfo, so a missing package is logged there once and gives 0 here.
        ApplicationInfo applicationInfo = getAppInfo(paramContext, paramString);
        if (applicationInfo != null) {
            int f = applicationInfo.icon;
            if (f == 0)
                f = applicationInfo.logo;
            // For example, icon 0 with a nonzero logo returns the logo id, and both 0 return 0.
            return f;
        }
        return 0;
    }

    /**
     * Any lookup failure gives "1.0".
     */
    public static String getAppVersionName(Context paramContext, String paramString) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = paramContext.getPackageManager().getPackageInfo(paramString, PackageManager.GET_CONFIGURATIONS);
        } catch (Exception exception) {}
        // A package that is found but has a null versionName returns null, not "1.0".
        return (packageInfo != null) ? packageInfo.versionName : "1.0";
    }

    public static String intentToString(Intent paramIntent) {
        // A null intent gives null; otherwise the intent's own text, a space, and bundleToString
        // of its extras, which print as Bundle[null] when the intent has none.
        return (paramIntent == null) ? null : (paramIntent.toString() + " " + bundleToString(paramIntent.getExtras()));
    }

    /**
     * Array values are expanded with Arrays.toString, and nested bundles are handled by recursion.
     * For example, {a=1, b=int[]{1,2}} gives "Bundle[a=1, b=[1, 2]]", and a null bundle gives
     * "Bundle[null]".
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder stringBuilder = new StringBuilder("Bundle[");
        if (bundle == null) {
            stringBuilder.append("null");
        } else {
            boolean first = true;
            for (String key : bundle.keySet()) {
                // The separator goes before every entry but the first, so a single entry has no
                // comma.
                if (!first)
                    stringBuilder.append(", ");
                stringBuilder.append(key);
                stringBuilder.append('=');
                Object value = bundle.get(key);
                // Arrays need their own branches because appending an array directly prints its
                // type and hash code rather than its elements.
                if (value instanceof int[]) {
                    stringBuilder.append(Arrays.toString((int[]) value));
                } else if (value instanceof byte[]) {
                    stringBuilder.append(Arrays.toString((byte[]) value));
                } else if (value instanceof boolean[]) {
                    stringBuilder.append(Arrays.toString((boolean[]) value));
                } else if (value instanceof short[]) {
                    stringBuilder.append(Arrays.toString((short[]) value));
                } else if (value instanceof long[]) {
                    stringBuilder.append(Arrays.toString((long[]) value));
                } else if (value instanceof float[]) {
                    stringBuilder.append(Arrays.toString((float[]) value));
                } else if (value instanceof double[]) {
                    stringBuilder.append(Arrays.toString((double[]) value));
                } else if (value instanceof String[]) {
                    // Object arrays print each element's toString, so arrays nested inside them
                    // are not expanded.
                    stringBuilder.append(Arrays.toString((Object[]) value));
                } else if (value instanceof CharSequence[]) {
                    stringBuilder.append(Arrays.toString((Object[]) value));
                } else if (value instanceof Parcelable[]) {
                    stringBuilder.append(Arrays.toString((Object[]) value));
                } else if (value instanceof Bundle) {
                    // Recursion handles bundles inside bundles, giving text such as
                    // Bundle[k=Bundle[x=1]].
                    stringBuilder.append(bundleToString((Bundle) value));
                } else {
                    // Everything else, null included, goes through append(Object), so a null value
                    // prints as null.
                    stringBuilder.append(value);
                }
                first = false;
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    public static boolean isEmptyCollection(Collection collection) {
        // Treats null and an empty collection the same way.
        return (collection == null || collection.isEmpty());
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is skipped and any close failure is swallowed, so this can run in a finally block
        // without replacing an earlier exception.
        if (closeable != null)
            try {
                closeable.close();
            } catch (Exception exception) {}
    }

    /**
     * Returns true if the file exists or was created, and false for a directory. Any exception
     * also gives false, including one from a path without a parent.
     */
    public static boolean createFile(File file) {
        boolean created = false;
        try {
            // A directory is never turned into a file, so it gives false at once.
            if (file.isDirectory())
                return created;
            // An existing file counts as success and is left untouched.
            if (file.exists())
                return true;
            File parent = file.getParentFile();
            // mkdirs runs only when the parent is missing; createNewFile then returns false if the
            // file appeared after the exists check.
            if (parent.exists() || parent.mkdirs()) {
                created = file.createNewFile();
                return created;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // Reached when the parent could not be created or after an exception.
        return created;
    }

    /**
     * Overwrites the file using the default charset. Parent directories are created only when the
     * file does not exist yet. Write errors are logged and not thrown.
     */
    public static void writeStringToFile(File paramFile, String paramString) {
        if (!paramFile.exists()) {
            Logger.warn("mkdir " + paramFile.getAbsolutePath());
            paramFile.getParentFile().mkdirs();
        }
        BufferedWriter bufferedWriter = null;
        try {
            // FileOutputStream truncates the file when it opens, so the string replaces any old
            // content.
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(paramFile)));
            bufferedWriter.write(paramString);
        } catch (IOException iOException) {
            Logger.warn("write file :" + paramFile.getAbsolutePath() + " failure :" + iOException.getMessage());
        } finally {
            // Closing the buffered writer is what flushes the text to the file; an exception from
            // that close is discarded by closeQuietly.
            closeQuietly(bufferedWriter);
        }
    }

    /**
     * Returns null on any read error, including a missing file. The file is decoded with the
     * default charset.
     */
    public static String readFileToString(File paramFile) {
        StringWriter stringWriter = new StringWriter();
        Reader reader = null;
        try {
            // The input is buffered underneath, and 2048-char chunks are appended to a
            // StringWriter until read returns -1.
            reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(paramFile)));
            char[] arrayOfChar = new char[2048];
            while (true) {
                int i = reader.read(arrayOfChar);
                if (i == -1)
                    break;
                stringWriter.write(arrayOfChar, 0, i);
            }
        } catch (IOException iOException) {
            Logger.warn("read file :" + paramFile.getAbsolutePath() + " failure :" + iOException.getMessage());
            // Failure is marked by null rather than an empty string, so callers can tell a failed
            // read from an empty file.
            return null;
        } finally {
            closeQuietly(reader);
            // Closing a StringWriter has no effect, so its text can still be read after this
            // finally block.
            closeQuietly(stringWriter);
        }
        return stringWriter.toString();
    }

    /**
     * Writes a file or a directory tree into the caller's stream. The caller owns the stream and
     * closes it. Each putNextEntry closes the previous entry. Directory entries end in
     * File.separator. A file with an empty name is stored as "<current millis>.txt". An
     * IOException is logged and ends only this call.
     */
    public static void zipFile(ZipOutputStream out, File file, String entryName) {
        FileInputStream fileInputStream = null;
        String prefix = "";
        // A null name is treated as empty, so a file gets the timestamp name and a directory gets
        // an entry named only by the separator.
        if (entryName == null)
            entryName = "";
        try {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                // The directory entry is written before its children, so it precedes them in the
                // archive.
                out.putNextEntry(new ZipEntry(entryName + File.separator));
                // With an empty name, children are stored without a prefix instead of under a
                // leading separator.
                if (!TextUtils.isEmpty(entryName))
                    prefix = entryName + File.separator;
                for (int i = 0; i < children.length; i++)
                    zipFile(out, children[i], prefix + children[i].getName());
            } else {
                if (!TextUtils.isEmpty(entryName)) {
                    out.putNextEntry(new ZipEntry(entryName));
                } else {
                    out.putNextEntry(new ZipEntry(new Date().getTime() + ".txt"));
                }
                fileInputStream = new FileInputStream(file);
                // Copies the file in 1024-byte chunks into the entry opened just above.
                byte[] buffer = new byte[1024];
                while (true) {
                    int count = fileInputStream.read(buffer);
                    if (count == -1)
                        break;
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            // Inside the recursion the parent's loop then carries on with the next sibling, so one
            // unreadable file leaves the rest of the archive in place.
            Logger.error("zipFiction failed with exception:" + e.toString());
        } finally {
            closeQuietly(fileInputStream);
        }
    }

    /**
     * Reads a system property through reflection with "" as the default. An unset property gives
     * "" and a reflection failure gives null, so callers test with TextUtils.isEmpty to cover both
     * cases.
     */
    public static String getSystemProperty(String key) {
        try {
            try {
                // SystemProperties is hidden platform API, so it is reached by class name through
                // ReflectionUtils.invokeStatic with the key and an empty default.
                return (String)ReflectionUtils.invokeStatic("android.os.SystemProperties", "get", new Object[] { key,
                            "" });
            } catch (Exception exception) {
                Logger.error("fail to get property. " + exception);
                return null;
            }
        } catch (Throwable throwable) {
            // The outer catch covers Throwables that are not Exceptions and returns null without
            // logging.
            return null;
        }
    }

    /**
     * Returns UNKNOWN for a null context, an empty package, a package that is not found, or any
     * reflection failure. The public notification check is tried first, and app ops are consulted
     * only when it is inconclusive.
     */
    public static PermissionState getAppOpMode(Context context, String packageName, boolean lenient) {
        if (context == null || TextUtils.isEmpty(packageName))
            return PermissionState.UNKNOWN;
        try {
            ApplicationInfo applicationInfo = null;
            // Another package that is missing throws NameNotFoundException, which the catch at the
            // end turns into UNKNOWN.
            if (packageName.equals(context.getPackageName())) {
                applicationInfo = context.getApplicationInfo();
            } else {
                applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            }
            PermissionState permissionState = getNotificationState(applicationInfo, context);
            if (permissionState != PermissionState.UNKNOWN)
                return permissionState;
            // The op code is read by reflection; a null result leaves no op to check and gives
            // UNKNOWN.
            Integer op = (Integer)ReflectionUtils.getStaticField(AppOpsManager.class, "OP_POST_NOTIFICATION");
            if (op == null)
                return PermissionState.UNKNOWN;
            // "appops" is the service name that yields AppOpsManager.
            AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService("appops");
            // checkOpNoThrow is given the op code, the app's uid and the package name; a null
            // result skips the mode checks and falls through to UNKNOWN.
            Integer mode = (Integer)ReflectionUtils.call(appOpsManager, "checkOpNoThrow", new Object[]{
                        op, Integer.valueOf(applicationInfo.uid), packageName });
            Integer modeAllowed = (Integer)ReflectionUtils.getStaticField(AppOpsManager.class, "MODE_ALLOWED");
            Integer modeIgnored = (Integer)ReflectionUtils.getStaticField(AppOpsManager.class, "MODE_IGNORED");
            Logger.debug("get app mode " + mode + "|" + modeAllowed + "|" + modeIgnored);
            // If reflection cannot read the mode constants, the platform's MODE_ALLOWED and
            // MODE_IGNORED are used.
            if (modeAllowed == null)
                modeAllowed = Integer.valueOf(AppOpsManager.MODE_ALLOWED);
            if (modeIgnored == null)
                modeIgnored = Integer.valueOf(AppOpsManager.MODE_IGNORED);
            if (mode != null) {
                // In lenient mode, any mode other than IGNORED counts as allowed, including a
                // default mode. In strict mode, only ALLOWED counts.
                if (lenient)
                    return !mode.equals(modeIgnored) ? PermissionState.ALLOWED : PermissionState.NOT_ALLOWED;
                return mode.equals(modeAllowed) ? PermissionState.ALLOWED : PermissionState.NOT_ALLOWED;
            }
        } catch (Throwable throwable) {
            // Any failure here, such as a ClassCastException on a reflective result, ends with
            // UNKNOWN.
            Logger.info("get app op error " + throwable);
        }
        return PermissionState.UNKNOWN;
    }

    /**
     * For the app's own package the public API is used. For another package it goes through
     * reflection: the notification service on API 29 and above, and the "security" service below
     * that. A null result or any exception gives UNKNOWN.
     */
    public static PermissionState getNotificationState(ApplicationInfo appInfo, Context context) {
        Boolean enabled = null;
        // A null appInfo gives UNKNOWN before any service is touched.
        if (appInfo == null)
            return PermissionState.UNKNOWN;
        try {
            if (appInfo.packageName.equals(context.getPackageName())) {
                // areNotificationsEnabled is the public NotificationManager call, available from
                // API 24.
                enabled = ((NotificationManager)context.getSystemService("notification")).areNotificationsEnabled();
            } else {
                Object service = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // getService is called reflectively on the NotificationManager, and its result
                    // receives the per-package call below.
                    service = ReflectionUtils.call(context.getSystemService("notification"), "getService");
                } else {
                    service = context.getSystemService("security");
                }
                // Both branches call areNotificationsEnabledForPackage with the package name and
                // uid; a result that is not a Boolean fails the cast and reaches the catch.
                if (service != null)
                    enabled = (Boolean)ReflectionUtils.call(service, "areNotificationsEnabledForPackage", new Object[]{
                                appInfo.packageName, Integer.valueOf(appInfo.uid) });
            }
            if (enabled != null)
                return enabled.booleanValue() ? PermissionState.ALLOWED : PermissionState.NOT_ALLOWED;
        } catch (Exception exception) {
            Logger.info("are notifications enabled error " + exception);
        }
        return PermissionState.UNKNOWN;
    }

    /**
     * The result is cached in nonMiuiState. Only the two version-code properties are checked, not
     * the name properties that getMiuiVersionType also reads.
     */
    public static boolean isNonMiui() {
        // nonMiuiState starts at -1; once 0 or 1 is stored, the properties are not read again.
        if (nonMiuiState < 0) {
            String str = "";
            try {
                // PushUtils.getSystemProperty is given an explicit "" default here; an exception
                // leaves str at its previous empty value.
                str = PushUtils.getSystemProperty("ro.miui.ui.version.code", "");
            } catch (Exception exception) {}
            if (TextUtils.isEmpty(str))
                try {
                    str = PushUtils.getSystemProperty("ro.mi.os.version.code",
                            "");
                } catch (Exception exception) {}
            // For example, an empty ui code and a ro.mi.os.version.code of "1" store 0, so this
            // method returns false.
            nonMiuiState = TextUtils.isEmpty(str) ? 1 : 0;
        }
        return (nonMiuiState > 0);
    }

    /**
     * Country codes are matched case-insensitively, because the input is upper-cased before
     * lookup. Any code not in the map, including "", gives Global. The map is built on first use.
     */
    public static Region getRegionByCountry(String countryCode) {
        if (regionCountryMap == null) {
            regionCountryMap = new HashMap<>();
            // Only "CN" maps to China, "RU" to Russia and "IN" to India; every other listed code
            // maps to Europe.
            regionCountryMap.put("CN", Region.China);
            regionCountryMap.put("FI", Region.Europe);
            regionCountryMap.put("SE", Region.Europe);
            regionCountryMap.put("NO", Region.Europe);
            regionCountryMap.put("FO", Region.Europe);
            regionCountryMap.put("EE", Region.Europe);
            regionCountryMap.put("LV", Region.Europe);
            regionCountryMap.put("LT", Region.Europe);
            regionCountryMap.put("BY", Region.Europe);
            regionCountryMap.put("MD", Region.Europe);
            regionCountryMap.put("UA", Region.Europe);
            regionCountryMap.put("PL", Region.Europe);
            regionCountryMap.put("CZ", Region.Europe);
            regionCountryMap.put("SK", Region.Europe);
            regionCountryMap.put("HU", Region.Europe);
            regionCountryMap.put("DE", Region.Europe);
            regionCountryMap.put("AT", Region.Europe);
            regionCountryMap.put("CH", Region.Europe);
            regionCountryMap.put("LI", Region.Europe);
            regionCountryMap.put("GB", Region.Europe);
            regionCountryMap.put("IE", Region.Europe);
            regionCountryMap.put("NL", Region.Europe);
            regionCountryMap.put("BE", Region.Europe);
            regionCountryMap.put("LU", Region.Europe);
            regionCountryMap.put("FR", Region.Europe);
            regionCountryMap.put("RO", Region.Europe);
            regionCountryMap.put("BG", Region.Europe);
            regionCountryMap.put("RS", Region.Europe);
            regionCountryMap.put("MK", Region.Europe);
            regionCountryMap.put("AL", Region.Europe);
            regionCountryMap.put("GR", Region.Europe);
            regionCountryMap.put("SI", Region.Europe);
            regionCountryMap.put("HR", Region.Europe);
            regionCountryMap.put("IT", Region.Europe);
            regionCountryMap.put("SM", Region.Europe);
            regionCountryMap.put("MT", Region.Europe);
            regionCountryMap.put("ES", Region.Europe);
            regionCountryMap.put("PT", Region.Europe);
            regionCountryMap.put("AD", Region.Europe);
            regionCountryMap.put("CY", Region.Europe);
            regionCountryMap.put("DK", Region.Europe);
            regionCountryMap.put("IS", Region.Europe);
            // "UK" and "EL" are listed alongside "GB" and "GR", so both spellings map to Europe.
            regionCountryMap.put("UK", Region.Europe);
            regionCountryMap.put("EL", Region.Europe);
            regionCountryMap.put("RU", Region.Russia);
            regionCountryMap.put("IN", Region.India);
        }
        // For example, "de" becomes "DE" and maps to Europe, while "US" is not in the map and
        // gives Global.
        Region region = (Region)regionCountryMap.get(countryCode.toUpperCase());
        return (region == null) ? Region.Global : region;
    }

    /**
     * An empty or unknown region resolves to Global, so this returns true in that case.
     */
    public static boolean isOutsideChina() {
        // Enum names are compared ignoring case, which makes this true for every region except
        // China; getRegion returning "CN" gives false.
        return !Region.China.name().equalsIgnoreCase(getRegionByCountry(getRegion()).name());
    }

    /**
     * Once ro.mi.os.version.code is 1 or more, the version comes from the property, and it can be
     * null if the property read fails. Otherwise the build's incremental version is returned.
     */
    public static String getOsIncrementalVersion() {
        if (isMiuiOsAtLeast(1))
            return getSystemProperty("ro.mi.os.version.incremental");
        return Build.VERSION.INCREMENTAL;
    }

    /**
     * Region properties are tried in a fixed order, and the first non-empty one wins. The default
     * locale's country is the last fallback, and it may be "".
     */
    public static String getRegion() {
        String str;
        if (TextUtils.isEmpty(str = PushUtils.getSystemProperty("ro.miui.region", "")))
            str = PushUtils.getSystemProperty("persist.sys.oppo.region", "");
        if (TextUtils.isEmpty(str))
            str = PushUtils.getSystemProperty("ro.oppo.regionmark", "");
        if (TextUtils.isEmpty(str))
            str = PushUtils.getSystemProperty("ro.vendor.oplus.regionmark", "");
        if (TextUtils.isEmpty(str))
            str = PushUtils.getSystemProperty("ro.hw.country", "");
        if (TextUtils.isEmpty(str))
            str = PushUtils.getSystemProperty("ro.csc.countryiso_code", "");
        if (TextUtils.isEmpty(str)) {
            str = PushUtils.getSystemProperty("ro.product.country.region", "");
            if (!TextUtils.isEmpty(str)) {
                // Only the part before the first '-' is kept. For example, "AB-CD" yields "AB".
                String[] parts = str.split("-");
                // A value that starts with '-', such as "-AB", yields "", so the lookup moves on
                // to the next property.
                if (parts.length > 0)
                    str = parts[0];
            }
        }
        if (TextUtils.isEmpty(str))
            str = PushUtils.getSystemProperty("gsm.vivo.countrycode", "");
        if (TextUtils.isEmpty(str))
            str = PushUtils.getSystemProperty("persist.sys.oem.region", "");
        if (TextUtils.isEmpty(str))
            str = PushUtils.getSystemProperty("ro.product.locale.region", "");
        if (TextUtils.isEmpty(str))
            str = PushUtils.getSystemProperty("persist.sys.country", "");
        if (!TextUtils.isEmpty(str))
            Logger.info("get region from system, region = " + str);
        if (TextUtils.isEmpty(str)) {
            str = Locale.getDefault().getCountry();
            Logger.info("locale.default.country = " + str);
        }
        return str;
    }

    /**
     * Counts one upstream event in the current screen-state bucket of sp_power_stats and lets
     * reportPowerStats decide whether the window is full.
     */
    public static void recordUpStats(XMPushService service, long now, boolean screenOn) {
        // The class lock keeps the read, increment and write of the counters from interleaving
        // with the other record methods. start_time is read before initPowerStats, so the first
        // event of a window passes 0 and does not flush.
        synchronized (ProtoMessage.class) {
            int count;
            // Every power-stats method opens the same preferences name, so they share one counter
            // set and one window.
            SharedPreferences sharedPreferences = service.getSharedPreferences("sp_power_stats", Context.MODE_PRIVATE);
            long startTime = sharedPreferences.getLong("start_time", 0L);
            if (startTime <= 0L)
                initPowerStats(service, sharedPreferences, now, screenOn ? 1 : 0);
            if (screenOn) {
                // true counts into the on_* keys and stores screen state 1; false counts into
                // off_* and stores 0. The new count goes to reportPowerStats for the overflow
                // check.
                count = sharedPreferences.getInt("on_up_count", 0) + 1;
                sharedPreferences.edit().putInt("on_up_count", count).apply();
            } else {
                count = sharedPreferences.getInt("off_up_count", 0) + 1;
                sharedPreferences.edit().putInt("off_up_count", count).apply();
            }
            // screenState is passed on so that a flush can seed the next window's
            // current_screen_state.
            reportPowerStats(service, startTime, now, count, screenOn ? 1 : 0);
        }
    }

    /**
     * Same flow as recordUpStats, counting downstream events into on_down_count or off_down_count.
     */
    public static void recordDownStats(XMPushService service, long now, boolean screenOn) {
        synchronized (ProtoMessage.class) {
            int count;
            SharedPreferences sharedPreferences = service.getSharedPreferences("sp_power_stats", Context.MODE_PRIVATE);
            long startTime = sharedPreferences.getLong("start_time", 0L);
            if (startTime <= 0L)
                initPowerStats(service, sharedPreferences, now, screenOn ? 1 : 0);
            if (screenOn) {
                count = sharedPreferences.getInt("on_down_count", 0) + 1;
                sharedPreferences.edit().putInt("on_down_count", count).apply();
            } else {
                count = sharedPreferences.getInt("off_down_count", 0) + 1;
                sharedPreferences.edit().putInt("off_down_count", count).apply();
            }
            // count is the bucket just incremented, so only that counter is tested against the
            // overflow limit.
            reportPowerStats(service, startTime, now, count, screenOn ? 1 : 0);
        }
    }

    /**
     * Same flow as recordUpStats for pings, plus one counter per ping kind.
     */
    public static void recordPingStats(XMPushService service, long now, boolean screenOn, int pingKind) {
        synchronized (ProtoMessage.class) {
            int count;
            SharedPreferences sharedPreferences = service.getSharedPreferences("sp_power_stats", Context.MODE_PRIVATE);
            long startTime = sharedPreferences.getLong("start_time", 0L);
            if (startTime <= 0L)
                initPowerStats(service, sharedPreferences, now, screenOn ? 1 : 0);
            if (screenOn) {
                count = sharedPreferences.getInt("on_ping_count", 0) + 1;
                sharedPreferences.edit().putInt("on_ping_count", count).apply();
            } else {
                count = sharedPreferences.getInt("off_ping_count", 0) + 1;
                sharedPreferences.edit().putInt("off_ping_count", count).apply();
            }
            // There is one extra counter per ping kind. For example, 3 becomes "ping_count_3" and
            // -1 becomes "ping_count_unknown". A kind outside the reported list is counted but
            // never reported, and the next flush clears it.
            String key = "ping_count_" + pingKind;
            if (pingKind == -1)
                key = "ping_count_unknown";
            // The per-kind counter is not passed to reportPowerStats, so its size never triggers a
            // flush.
            int pingCount = sharedPreferences.getInt(key, 0) + 1;
            sharedPreferences.edit().putInt(key, pingCount).apply();
            reportPowerStats(service, startTime, now, count, screenOn ? 1 : 0);
        }
    }

    /**
     * Same flow as recordUpStats, counting pongs into on_pong_count or off_pong_count.
     */
    public static void recordPongStats(XMPushService service, long now, boolean screenOn) {
        synchronized (ProtoMessage.class) {
            int count;
            SharedPreferences sharedPreferences = service.getSharedPreferences("sp_power_stats", Context.MODE_PRIVATE);
            long startTime = sharedPreferences.getLong("start_time", 0L);
            if (startTime <= 0L)
                initPowerStats(service, sharedPreferences, now, screenOn ? 1 : 0);
            if (screenOn) {
                count = sharedPreferences.getInt("on_pong_count", 0) + 1;
                sharedPreferences.edit().putInt("on_pong_count", count).apply();
            } else {
                count = sharedPreferences.getInt("off_pong_count", 0) + 1;
                sharedPreferences.edit().putInt("off_pong_count", count).apply();
            }
            reportPowerStats(service, startTime, now, count, screenOn ? 1 : 0);
        }
    }

    /**
     * Starts a new stats window at the given time. push_bundle_vc is always written as 0. The xmsf
     * version code is looked up only while the cached value is 0 or below, so a missing package is
     * queried again each time.
     */
    public static void initPowerStats(XMPushService service, SharedPreferences prefs, long startTime, int screenState) {
        // The screen-state start time begins equal to the window start; no method in this class
        // writes off_duration or on_duration, so they read as 0 unless stored under the same
        // preferences some other way.
        SharedPreferences.Editor editor = prefs.edit().putLong("start_time", startTime).putInt("current_screen_state", screenState).putLong("current_screen_state_start_time", startTime);
        if (xmsfVersionCode <= 0)
            xmsfVersionCode = getXmsfVersionCode(service);
        // android_vc stores SDK_INT so that reportPowerStats can detect a later OS update on its
        // first call in a process.
        editor.putInt("xmsf_vc", xmsfVersionCode).putInt("push_bundle_vc", 0).putInt("android_vc", Build.VERSION.SDK_INT).apply();
    }

    /**
     * Flushes the accumulated power counters into one report window. A flush happens when the
     * stored versions differ from the running ones (checked only on the first call in a process),
     * when a counter reaches 1073741823 (2^30 - 1, well below Integer.MAX_VALUE), or when the
     * window reaches 86400000 ms (24 h). For example, start 1000 and now 86401000 give a
     * difference of exactly 86400000, so the window flushes. Callers hold the ProtoMessage class
     * lock, which also guards firstPowerStats.
     */
    public static void reportPowerStats(XMPushService service, long startTime, long now, int count, int screenState) {
        // A start time of 0 means the record method has just run initPowerStats for this event. So
        // the first event after a reset never flushes, and no report has an unset start time.
        if (startTime <= 0L)
            return;
        // versionChanged stays 0 on every call after the first in a process, so only counter size
        // or window age can flush then.
        byte versionChanged = 0;
        if (firstPowerStats) {
            firstPowerStats = false;
            SharedPreferences sharedPreferences = service.getSharedPreferences("sp_power_stats", Context.MODE_PRIVATE);
            // These are the values the last initPowerStats or flush stored; each is 0 when no
            // window was ever started.
            int storedXmsfVc = sharedPreferences.getInt("xmsf_vc", 0);
            int storedAndroidVc = sharedPreferences.getInt("android_vc", 0);
            int storedPushBundleVc = sharedPreferences.getInt("push_bundle_vc", 0);
            // A cached value of 0 or below, as when the package is missing, is looked up again and
            // may still be 0.
            if (xmsfVersionCode <= 0)
                xmsfVersionCode = getXmsfVersionCode(service);
            // A nonzero push_bundle_vc or a changed xmsf or Android version code forces a flush,
            // so one window never mixes counts from two versions.
            if (storedXmsfVc != xmsfVersionCode || storedAndroidVc != Build.VERSION.SDK_INT || storedPushBundleVc != 0) {
                versionChanged = 1;
            } else {
                versionChanged = 0;
            }
        }
        // For example, with versionChanged 0, count 5 and a window of 3600000 ms (1 h), nothing
        // happens and the counters keep growing.
        if (versionChanged != 0 || count >= 1073741823 || now - startTime >= DateUtils.DAY_IN_MILLIS) {
            // apply() updates the in-memory preferences at once, so the read below already sees
            // this end_time even before the disk write finishes.
            service.getSharedPreferences("sp_power_stats", Context.MODE_PRIVATE).edit().putLong("end_time", now).apply();
            // Fetched again after apply, so the counters and end_time are read from the same
            // in-memory map.
            SharedPreferences sharedPreferences = service.getSharedPreferences("sp_power_stats", Context.MODE_PRIVATE);
            int offUp = sharedPreferences.getInt("off_up_count", 0);
            int offDown = sharedPreferences.getInt("off_down_count", 0);
            int offPing = sharedPreferences.getInt("off_ping_count", 0);
            int offPong = sharedPreferences.getInt("off_pong_count", 0);
            long offDuration = sharedPreferences.getLong("off_duration", 0L);
            int onUp = sharedPreferences.getInt("on_up_count", 0);
            int onDown = sharedPreferences.getInt("on_down_count", 0);
            int onPing = sharedPreferences.getInt("on_ping_count", 0);
            int onPong = sharedPreferences.getInt("on_pong_count", 0);
            long onDuration = sharedPreferences.getLong("on_duration", 0L);
            // The defaults below are added to the list object that W0.b(service).a returns, not to
            // a local copy.
            CopyOnWriteArrayList pingKinds = W0.b(service).a;
            // With no ping kinds registered, the defaults -1, 0, 1 and 2 are seeded. Only
            // ping_count_* keys for listed kinds with a count above 0 are reported.
            if (pingKinds.isEmpty()) {
                pingKinds.add(Integer.valueOf(-1));
                pingKinds.add(Integer.valueOf(0));
                pingKinds.add(Integer.valueOf(1));
                pingKinds.add(Integer.valueOf(2));
            }
            // The work happens on a snapshot, so changes to the shared list during the loop do not
            // affect this report.
            ArrayList kinds = new ArrayList(pingKinds);
            // Sized to the number of kinds, since at most one entry per kind is added.
            HashMap pingCounts = new HashMap(kinds.size());
            for (Integer kind : (ArrayList<Integer>) kinds) {
                int intValue = kind.intValue();
                String key;
                if (intValue == -1) {
                    key = "ping_count_unknown";
                } else {
                    // This key has to match the ping_count_<kind> string recordPingStats builds
                    // with +, or that kind's count is never reported.
                    key = StringUtils.concat("ping_count_", intValue);
                }
                int pingCount = sharedPreferences.getInt(key, 0);
                // Kinds with a count of 0 or none stored are left out, so the report names only
                // kinds that occurred.
                if (pingCount > 0)
                    pingCounts.put(key, Integer.valueOf(pingCount));
            }
            long windowStart = sharedPreferences.getLong("start_time", 0L);
            long windowEnd = sharedPreferences.getLong("end_time", 0L);
            int xmsfVc = sharedPreferences.getInt("xmsf_vc", 0);
            int androidVc = sharedPreferences.getInt("android_vc", 0);
            int pushBundleVc = sharedPreferences.getInt("push_bundle_vc", 0);
            HashMap report = new HashMap();
            TextHelper.putTwo(offUp, report, "off_up_ct", offDown, "off_dn_ct");
            TextHelper.putTwo(offPing, report, "off_ping_ct", offPong, "off_pong_ct");
            report.put("off_dur", Long.valueOf(offDuration));
            report.put("on_up_ct", Integer.valueOf(onUp));
            report.put("on_dn_ct", Integer.valueOf(onDown));
            TextHelper.putTwo(onPing, report, "on_ping_ct", onPong, "on_pong_ct");
            report.put("on_dur", Long.valueOf(onDuration));
            // Per-kind counts are merged in after the summary fields; their ping_count_ keys
            // cannot collide with the _ct, _dur or version keys.
            report.putAll(pingCounts);
            report.put("start_time", Long.valueOf(windowStart));
            report.put("end_time", Long.valueOf(windowEnd));
            report.put("xmsf_vc", Integer.valueOf(xmsfVc));
            report.put("android_vc", Integer.valueOf(androidVc));
            report.put("uuid", e1.c(service));
            report.put("push_bundle_vc", Integer.valueOf(pushBundleVc));
            // Editor.clear() is applied before the puts in the same editor, whatever their order.
            // So the new window keeps its start time and screen state and drops every counter,
            // including ping_count_* keys left out of the report.
            SharedPreferences.Editor editor = service.getSharedPreferences("sp_power_stats", Context.MODE_PRIVATE).edit().clear().putLong("start_time", now).putInt("current_screen_state", screenState).putLong("current_screen_state_start_time", now);
            // Fetched again if needed so the new window stores the current version, which the
            // first report of a later process compares against.
            if (xmsfVersionCode <= 0)
                xmsfVersionCode = getXmsfVersionCode(service);
            editor.putInt("xmsf_vc", xmsfVersionCode).putInt("push_bundle_vc", 0).putInt("android_vc", Build.VERSION.SDK_INT).apply();
            // The preferences are reset before reportStats runs, so an exception from that call
            // still leaves the fresh window in place.
            ConfigManager.getInstance(service).reportStats(report);
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        // Copying a file onto itself would truncate it when the output stream opens, before
        // anything was read, so equal absolute paths return early. Otherwise the destination is
        // overwritten, and any IOException reaches the caller.
        if (source.getAbsolutePath().equals(target.getAbsolutePath()))
            return;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(source);
            fileOutputStream = new FileOutputStream(target);
            byte[] buffer = new byte[1024];
            while (true) {
                int count = fileInputStream.read(buffer);
                // read returns -1 only at the end; a count of 0 writes nothing and the loop reads
                // again.
                if (count >= 0) {
                    fileOutputStream.write(buffer, 0, count);
                    continue;
                }
                break;
            }
        } finally {
            // Whichever streams were opened are closed, also when a read or write failed.
            if (fileInputStream != null)
                fileInputStream.close();
            if (fileOutputStream != null)
                fileOutputStream.close();
        }
    }

    /**
     * Calls the remote binder by hand with transaction code 1. The interface token has to match
     * the remote descriptor, and the three strings are read in this order. readException rethrows
     * a failure reported by the remote side. Both parcels are recycled on every path.
     */
    public static String getOuid(IBinder binder, String paramString1, String paramString2) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.heytap.openid.IOpenID");
            data.writeString(paramString1);
            data.writeString(paramString2);
            data.writeString("OUID");
            // Flags 0 make this a blocking call that returns once the reply parcel is filled.
            binder.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * On any failure the input comes back unchanged, so callers cannot assume the result is
     * compressed. Only a gzip result starts with the 0x1f 0x8b header.
     */
    public static byte[] gzip(byte[] data) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gZIPOutputStream.write(data);
            gZIPOutputStream.finish();
            // finish writes the gzip trailer, so the buffer holds a complete stream before
            // toByteArray reads it.
            gZIPOutputStream.close();
            byte[] compressed = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return compressed;
        } catch (Exception exception) {
            // A null input throws inside write and lands here too, so null comes back.
            return data;
        }
    }

    /**
     * The buffer is sized from getCachedSize, so that size has to match what writeTo produces.
     * writeToBytes throws if fewer bytes are written.
     */
    public byte[] toByteArray() {
        int size = getCachedSize();
        byte[] bytes = new byte[size];
        writeToBytes(bytes, 0, size);
        return bytes;
    }

    /**
     * A nonzero lastTag after merging means the input stopped at an end-group tag that no start
     * matched. InvalidProtoMessageException is rethrown unchanged. Any other IOException from an
     * in-memory buffer is turned into a RuntimeException.
     */
    public void mergeFromBytes(byte[] data, int offset, int length) throws InvalidProtoMessageException {
        try {
            // Only the bytes from offset up to offset + length are read.
            ProtoInputStream protoInputStream = new ProtoInputStream(data, offset, length);
            mergeFrom(protoInputStream);
            if (protoInputStream.lastTag != 0)
                throw new InvalidProtoMessageException("Protocol message end-group tag did not match expected tag.");
        } catch (InvalidProtoMessageException e) {
            throw e;
        } catch (IOException e) {
            // The original exception is not attached as the cause, so only this message is logged.
            throw new RuntimeException("Reading from a byte array threw an IOException (should never happen).");
        }
    }

    public void writeToBytes(byte[] buffer, int offset, int length) {
        try {
            ProtoOutputStream protoOutputStream = new ProtoOutputStream(buffer, offset, length);
            writeTo(protoOutputStream);
            // Every byte of the given range has to be filled. Any space left over means the size
            // and the written data disagree.
            if (protoOutputStream.limit - protoOutputStream.position != 0)
                throw new IllegalStateException("Did not write as much data as expected.");
        } catch (IOException e) {
            throw new RuntimeException("Serializing to a byte array threw an IOException (should never happen).");
        }
    }

    /**
     * Gives the size toByteArray allocates; it has to equal the number of bytes writeTo emits.
     */
    public abstract int getCachedSize();

    public abstract int getSerializedSize();

    /**
     * Implementations stop at readTag's 0 for a clean end; mergeFromBytes rejects a return that
     * leaves any other lastTag.
     */
    public abstract ProtoMessage mergeFrom(ProtoInputStream in) throws IOException;

    /**
     * Has to fill exactly getCachedSize bytes; writeToBytes throws IllegalStateException when
     * fewer arrive.
     */
    public abstract void writeTo(ProtoOutputStream out) throws IOException;
}
