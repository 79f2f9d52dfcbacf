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
import androidx.camera.core.processing.TextHelper;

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
        return !(paramContext == null || TextUtils.isEmpty(paramString) || !TextUtils.equals(paramContext.getPackageName(), paramString));
    }

    /**
     * Returns 0 when the property is empty or contains anything but digits.
     */
    public static int getMiuiVersionCode() {
        String str = getSystemProperty("ro.miui.ui.version.code");
        return !TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str) ? Integer.parseInt(str) : 0;
    }

    /**
     * The value is cached. 0 means not yet known, 1 means at least one of the four ro.miui.* or
     * ro.mi.os.* properties is set, and 2 means none is. After an error the value stays 0, so the
     * next call tries again.
     */
    public static int getMiuiVersionType() {
        if (miuiVersionType == 0) {
            try {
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
            packageInfo = paramContext.getPackageManager().getPackageInfo(paramString, 16384);
        } catch (Exception exception) {}
        return (packageInfo != null) ? packageInfo.versionCode : 0;
    }

    /**
     * paramString must not be null. Returns null when the package is not found.
     */
    public static ApplicationInfo getAppInfo(Context paramContext, String paramString) {
        ApplicationInfo applicationInfo = null;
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
        ApplicationInfo applicationInfo = getAppInfo(paramContext, paramString);
        if (applicationInfo != null) {
            int f = applicationInfo.icon;
            if (f == 0)
                f = applicationInfo.logo;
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
            packageInfo = paramContext.getPackageManager().getPackageInfo(paramString, 16384);
        } catch (Exception exception) {}
        return (packageInfo != null) ? packageInfo.versionName : "1.0";
    }

    public static String intentToString(Intent paramIntent) {
        return (paramIntent == null) ? null : (paramIntent.toString() + " " + bundleToString(paramIntent.getExtras()));
    }

    /**
     * Array values are expanded with Arrays.toString, and nested bundles are handled by recursion.
     * For example, {a=1, b=int[]{1,2}} gives "Bundle[a=1, b=[1, 2]]", and a null bundle gives
     * "Bundle[null]".
     */
    public static String bundleToString(Bundle paramBundle) {
        StringBuilder stringBuilder = new StringBuilder("Bundle[");
        if (paramBundle == null) {
            stringBuilder.append("null");
        } else {
            boolean bool = true;
            for (String str : paramBundle.keySet()) {
                if (!bool)
                    stringBuilder.append(", ");
                stringBuilder.append(str);
                stringBuilder.append('=');
                Object object = paramBundle.get(str);
                if (object instanceof int[]) {
                    stringBuilder.append(Arrays.toString((int[]) object));
                } else if (object instanceof byte[]) {
                    stringBuilder.append(Arrays.toString((byte[]) object));
                } else if (object instanceof boolean[]) {
                    stringBuilder.append(Arrays.toString((boolean[]) object));
                } else if (object instanceof short[]) {
                    stringBuilder.append(Arrays.toString((short[]) object));
                } else if (object instanceof long[]) {
                    stringBuilder.append(Arrays.toString((long[]) object));
                } else if (object instanceof float[]) {
                    stringBuilder.append(Arrays.toString((float[]) object));
                } else if (object instanceof double[]) {
                    stringBuilder.append(Arrays.toString((double[]) object));
                } else if (object instanceof String[]) {
                    stringBuilder.append(Arrays.toString((Object[]) object));
                } else if (object instanceof CharSequence[]) {
                    stringBuilder.append(Arrays.toString((Object[]) object));
                } else if (object instanceof Parcelable[]) {
                    stringBuilder.append(Arrays.toString((Object[]) object));
                } else if (object instanceof Bundle) {
                    stringBuilder.append(bundleToString((Bundle) object));
                } else {
                    stringBuilder.append(object);
                }
                bool = false;
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    public static boolean isEmptyCollection(Collection paramCollection) {
        return (paramCollection == null || paramCollection.isEmpty());
    }

    public static void closeQuietly(Closeable paramCloseable) {
        if (paramCloseable != null)
            try {
                paramCloseable.close();
            } catch (Exception exception) {}
    }

    /**
     * Returns true if the file exists or was created, and false for a directory. Any exception
     * also gives false, including one from a path without a parent.
     */
    public static boolean createFile(File paramFile) {
        boolean bool = false;
        try {
            if (paramFile.isDirectory())
                return bool;
            if (paramFile.exists())
                return true;
            File file = paramFile.getParentFile();
            if (file.exists() || file.mkdirs()) {
                bool = paramFile.createNewFile();
                return bool;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return bool;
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
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(paramFile)));
            bufferedWriter.write(paramString);
        } catch (IOException iOException) {
            Logger.warn("write file :" + paramFile.getAbsolutePath() + " failure :" + iOException.getMessage());
        } finally {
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
            return null;
        } finally {
            closeQuietly(reader);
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
    public static void zipFile(ZipOutputStream paramZipOutputStream, File paramFile, String paramString) {
        FileInputStream fileInputStream = null;
        String prefix = "";
        if (paramString == null)
            paramString = "";
        try {
            if (paramFile.isDirectory()) {
                File[] arrayOfFile = paramFile.listFiles();
                paramZipOutputStream.putNextEntry(new ZipEntry(paramString + File.separator));
                // With an empty name, children are stored without a prefix instead of under a
                // leading separator.
                if (!TextUtils.isEmpty(paramString))
                    prefix = paramString + File.separator;
                for (int b = 0; b < arrayOfFile.length; b++)
                    zipFile(paramZipOutputStream, arrayOfFile[b], prefix + arrayOfFile[b].getName());
            } else {
                if (!TextUtils.isEmpty(paramString)) {
                    paramZipOutputStream.putNextEntry(new ZipEntry(paramString));
                } else {
                    Date date = new Date();
                    paramZipOutputStream.putNextEntry(new ZipEntry(date.getTime() + ".txt"));
                }
                fileInputStream = new FileInputStream(paramFile);
                byte[] arrayOfByte = new byte[1024];
                while (true) {
                    int j = fileInputStream.read(arrayOfByte);
                    if (j == -1)
                        break;
                    paramZipOutputStream.write(arrayOfByte, 0, j);
                }
            }
        } catch (IOException iOException) {
            Logger.error("zipFiction failed with exception:" + iOException.toString());
        } finally {
            closeQuietly(fileInputStream);
        }
    }

    /**
     * Reads a system property through reflection with "" as the default. An unset property gives
     * "" and a reflection failure gives null, so callers test with TextUtils.isEmpty to cover both
     * cases.
     */
    public static String getSystemProperty(String paramString) {
        try {
            try {
                return (String)ReflectionUtils.invokeStatic("android.os.SystemProperties", "get", new Object[] { paramString,
                            "" });
            } catch (Exception exception) {
                Logger.error("fail to get property. " + exception);
                return null;
            }
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Returns UNKNOWN for a null context, an empty package, a package that is not found, or any
     * reflection failure. The public notification check is tried first, and app ops are consulted
     * only when it is inconclusive.
     */
    public static PermissionState getAppOpMode(Context paramContext, String paramString, boolean paramBoolean) {
        if (paramContext == null || TextUtils.isEmpty(paramString))
            return PermissionState.UNKNOWN;
        try {
            ApplicationInfo applicationInfo = null;
            if (paramString.equals(paramContext.getPackageName())) {
                applicationInfo = paramContext.getApplicationInfo();
            } else {
                applicationInfo = paramContext.getPackageManager().getApplicationInfo(paramString, 0);
            }
            PermissionState permissionState = getNotificationState(applicationInfo, paramContext);
            if (permissionState != PermissionState.UNKNOWN)
                return permissionState;
            Integer integer = (Integer)ReflectionUtils.getStaticField(AppOpsManager.class, "OP_POST_NOTIFICATION");
            if (integer == null)
                return PermissionState.UNKNOWN;
            AppOpsManager appOpsManager = (AppOpsManager)paramContext.getSystemService("appops");
            Integer object = (Integer)ReflectionUtils.call(appOpsManager, "checkOpNoThrow", new Object[]{
                        integer, Integer.valueOf(applicationInfo.uid), paramString });
            Integer integer1 = (Integer)ReflectionUtils.getStaticField(AppOpsManager.class, "MODE_ALLOWED");
            Integer integer2 = (Integer)ReflectionUtils.getStaticField(AppOpsManager.class, "MODE_IGNORED");
            Logger.debug("get app mode " + object + "|" + integer1 + "|" + integer2);
            // If reflection cannot read the mode constants, the platform values MODE_ALLOWED = 0
            // and MODE_IGNORED = 1 are used.
            if (integer1 == null)
                integer1 = Integer.valueOf(0);
            if (integer2 == null)
                integer2 = Integer.valueOf(1);
            if (object != null) {
                // In lenient mode, any mode other than IGNORED counts as allowed, including a
                // default mode. In strict mode, only ALLOWED counts.
                if (paramBoolean)
                    return !object.equals(integer2) ? PermissionState.ALLOWED : PermissionState.NOT_ALLOWED;
                return object.equals(integer1) ? PermissionState.ALLOWED : PermissionState.NOT_ALLOWED;
            }
        } catch (Throwable throwable) {
            Logger.info("get app op error " + throwable);
        }
        return PermissionState.UNKNOWN;
    }

    /**
     * For the app's own package the public API is used. For another package it goes through
     * reflection: the notification service on API 29 and above, and the "security" service below
     * that. A null result or any exception gives UNKNOWN.
     */
    public static PermissionState getNotificationState(ApplicationInfo paramApplicationInfo, Context paramContext) {
        Boolean bool = null;
        int i = Build.VERSION.SDK_INT;
        if (paramApplicationInfo == null)
            return PermissionState.UNKNOWN;
        try {
            if (paramApplicationInfo.packageName.equals(paramContext.getPackageName())) {
                bool = ((NotificationManager)paramContext.getSystemService("notification")).areNotificationsEnabled();
            } else {
                Object object = null;
                if (i >= 29) {
                    object = ReflectionUtils.call(paramContext.getSystemService("notification"), "getService");
                } else {
                    object = paramContext.getSystemService("security");
                }
                if (object != null)
                    bool = (Boolean)ReflectionUtils.call(object, "areNotificationsEnabledForPackage", new Object[]{
                                paramApplicationInfo.packageName, Integer.valueOf(paramApplicationInfo.uid) });
            }
            if (bool != null)
                return bool.booleanValue() ? PermissionState.ALLOWED : PermissionState.NOT_ALLOWED;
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
        if (nonMiuiState < 0) {
            String str = "";
            try {
                str = PushUtils.getSystemProperty("ro.miui.ui.version.code", "");
            } catch (Exception exception) {}
            if (TextUtils.isEmpty(str))
                try {
                    str = PushUtils.getSystemProperty("ro.mi.os.version.code",
                            "");
                } catch (Exception exception) {}
            nonMiuiState = TextUtils.isEmpty(str) ? 1 : 0;
        }
        return (nonMiuiState > 0);
    }

    /**
     * Country codes are matched case-insensitively, because the input is upper-cased before
     * lookup. Any code not in the map, including "", gives Global. The map is built on first use.
     */
    public static Region getRegionByCountry(String paramString) {
        if (regionCountryMap == null) {
            regionCountryMap = new HashMap<>();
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
        Region region = (Region)regionCountryMap.get(paramString.toUpperCase());
        return (region == null) ? Region.Global : region;
    }

    /**
     * An empty or unknown region resolves to Global, so this returns true in that case.
     */
    public static boolean isOutsideChina() {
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
                String[] arrayOfString = str.split("-");
                if (arrayOfString.length > 0)
                    str = arrayOfString[0];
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

    public static void recordUpStats(XMPushService paramXMPushService, long paramLong, boolean paramBoolean) {
        // The class lock keeps the read, increment and write of the counters from interleaving
        // with the other record methods. start_time is read before initPowerStats, so the first
        // event of a window passes 0 and does not flush.
        synchronized (ProtoMessage.class) {
            int i;
            SharedPreferences sharedPreferences = paramXMPushService.getSharedPreferences("sp_power_stats", 0);
            long l = sharedPreferences.getLong("start_time", 0L);
            if (l <= 0L)
                initPowerStats(paramXMPushService, sharedPreferences, paramLong, paramBoolean ? 1 : 0);
            if (paramBoolean) {
                // true counts into the on_* keys and stores screen state 1; false counts into
                // off_* and stores 0. The new count goes to reportPowerStats for the overflow
                // check.
                int k = sharedPreferences.getInt("on_up_count", 0) + 1;
                sharedPreferences.edit().putInt("on_up_count", k).apply();
                i = k;
            } else {
                int k = sharedPreferences.getInt("off_up_count", 0) + 1;
                sharedPreferences.edit().putInt("off_up_count", k).apply();
                i = k;
            }
            reportPowerStats(paramXMPushService, l, paramLong, i, paramBoolean ? 1 : 0);
            return;
        }
    }

    public static void recordDownStats(XMPushService paramXMPushService, long paramLong, boolean paramBoolean) {
        synchronized (ProtoMessage.class) {
            int i;
            SharedPreferences sharedPreferences = paramXMPushService.getSharedPreferences("sp_power_stats", 0);
            long l = sharedPreferences.getLong("start_time", 0L);
            if (l <= 0L)
                initPowerStats(paramXMPushService, sharedPreferences, paramLong, paramBoolean ? 1 : 0);
            if (paramBoolean) {
                int k = sharedPreferences.getInt("on_down_count", 0) + 1;
                sharedPreferences.edit().putInt("on_down_count", k).apply();
                i = k;
            } else {
                int k = sharedPreferences.getInt("off_down_count", 0) + 1;
                sharedPreferences.edit().putInt("off_down_count", k).apply();
                i = k;
            }
            reportPowerStats(paramXMPushService, l, paramLong, i, paramBoolean ? 1 : 0);
            return;
        }
    }

    public static void recordPingStats(XMPushService paramXMPushService, long paramLong, boolean paramBoolean, int paramInt) {
        synchronized (ProtoMessage.class) {
            int i;
            SharedPreferences sharedPreferences = paramXMPushService.getSharedPreferences("sp_power_stats", 0);
            long l = sharedPreferences.getLong("start_time", 0L);
            if (l <= 0L)
                initPowerStats(paramXMPushService, sharedPreferences, paramLong, paramBoolean ? 1 : 0);
            if (paramBoolean) {
                int k = sharedPreferences.getInt("on_ping_count", 0) + 1;
                sharedPreferences.edit().putInt("on_ping_count", k).apply();
                i = k;
            } else {
                int k = sharedPreferences.getInt("off_ping_count", 0) + 1;
                sharedPreferences.edit().putInt("off_ping_count", k).apply();
                i = k;
            }
            // There is one extra counter per ping kind. For example, 3 becomes "ping_count_3" and
            // -1 becomes "ping_count_unknown". A kind outside the reported list is counted but
            // never reported, and the next flush clears it.
            String str = "ping_count_" + paramInt;
            if (paramInt == -1)
                str = "ping_count_unknown";
            int j = sharedPreferences.getInt(str, 0) + 1;
            sharedPreferences.edit().putInt(str, j).apply();
            reportPowerStats(paramXMPushService, l, paramLong, i, paramBoolean ? 1 : 0);
            return;
        }
    }

    public static void recordPongStats(XMPushService paramXMPushService, long paramLong, boolean paramBoolean) {
        synchronized (ProtoMessage.class) {
            int i;
            SharedPreferences sharedPreferences = paramXMPushService.getSharedPreferences("sp_power_stats", 0);
            long l = sharedPreferences.getLong("start_time", 0L);
            if (l <= 0L)
                initPowerStats(paramXMPushService, sharedPreferences, paramLong, paramBoolean ? 1 : 0);
            if (paramBoolean) {
                int k = sharedPreferences.getInt("on_pong_count", 0) + 1;
                sharedPreferences.edit().putInt("on_pong_count", k).apply();
                i = k;
            } else {
                int k = sharedPreferences.getInt("off_pong_count", 0) + 1;
                sharedPreferences.edit().putInt("off_pong_count", k).apply();
                i = k;
            }
            reportPowerStats(paramXMPushService, l, paramLong, i, paramBoolean ? 1 : 0);
            return;
        }
    }

    /**
     * Starts a new stats window at the given time. push_bundle_vc is always written as 0. The xmsf
     * version code is looked up only while the cached value is 0 or below, so a missing package is
     * queried again each time.
     */
    public static void initPowerStats(XMPushService paramXMPushService, SharedPreferences paramSharedPreferences, long paramLong, int paramInt) {
        SharedPreferences.Editor editor = paramSharedPreferences.edit().putLong("start_time", paramLong).putInt("current_screen_state", paramInt).putLong("current_screen_state_start_time", paramLong);
        if (xmsfVersionCode <= 0)
            xmsfVersionCode = getXmsfVersionCode(paramXMPushService);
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
    public static void reportPowerStats(XMPushService paramXMPushService, long paramLong1, long paramLong2, int paramInt1, int paramInt2) {
        // A start time of 0 means the record method has just run initPowerStats for this event. So
        // the first event after a reset never flushes, and no report has an unset start time.
        if (paramLong1 <= 0L)
            return;
        byte b = 0;
        if (firstPowerStats) {
            firstPowerStats = false;
            SharedPreferences sharedPreferences = paramXMPushService.getSharedPreferences("sp_power_stats", 0);
            int i = sharedPreferences.getInt("xmsf_vc", 0);
            int j = sharedPreferences.getInt("android_vc", 0);
            int k = sharedPreferences.getInt("push_bundle_vc", 0);
            if (xmsfVersionCode <= 0)
                xmsfVersionCode = getXmsfVersionCode(paramXMPushService);
            // A nonzero push_bundle_vc or a changed xmsf or Android version code forces a flush,
            // so one window never mixes counts from two versions.
            if (i != xmsfVersionCode || j != Build.VERSION.SDK_INT || k != 0) {
                b = 1;
            } else {
                b = 0;
            }
        }
        if (b != 0 || paramInt1 >= 1073741823 || paramLong2 - paramLong1 >= 86400000L) {
            // apply() updates the in-memory preferences at once, so the read below already sees
            // this end_time even before the disk write finishes.
            paramXMPushService.getSharedPreferences("sp_power_stats", 0).edit().putLong("end_time", paramLong2).apply();
            SharedPreferences sharedPreferences = paramXMPushService.getSharedPreferences("sp_power_stats", 0);
            int i = sharedPreferences.getInt("off_up_count", 0);
            int j = sharedPreferences.getInt("off_down_count", 0);
            int k = sharedPreferences.getInt("off_ping_count", 0);
            int m = sharedPreferences.getInt("off_pong_count", 0);
            long l4 = sharedPreferences.getLong("off_duration", 0L);
            int n = sharedPreferences.getInt("on_up_count", 0);
            int i1 = sharedPreferences.getInt("on_down_count", 0);
            int i2 = sharedPreferences.getInt("on_ping_count", 0);
            int i3 = sharedPreferences.getInt("on_pong_count", 0);
            long l5 = sharedPreferences.getLong("on_duration", 0L);
            CopyOnWriteArrayList copyOnWriteArrayList = W0.b(paramXMPushService).a;
            // With no ping kinds registered, the defaults -1, 0, 1 and 2 are seeded. Only
            // ping_count_* keys for listed kinds with a count above 0 are reported.
            if (copyOnWriteArrayList.isEmpty()) {
                copyOnWriteArrayList.add(Integer.valueOf(-1));
                copyOnWriteArrayList.add(Integer.valueOf(0));
                copyOnWriteArrayList.add(Integer.valueOf(1));
                copyOnWriteArrayList.add(Integer.valueOf(2));
            }
            // The work happens on a snapshot, so changes to the shared list during the loop do not
            // affect this report.
            ArrayList arrayList = new ArrayList((Collection)copyOnWriteArrayList);
            HashMap hashMap = new HashMap(arrayList.size());
            for (Integer integer : (ArrayList<Integer>) arrayList) {
                int intValue = integer.intValue();
                String str;
                if (intValue == -1) {
                    str = "ping_count_unknown";
                } else {
                    str = StringUtils.concat("ping_count_", intValue);
                }
                int i4 = sharedPreferences.getInt(str, 0);
                if (i4 > 0)
                    hashMap.put(str, Integer.valueOf(i4));
            }
            long l1 = sharedPreferences.getLong("start_time", 0L);
            long l2 = sharedPreferences.getLong("end_time", 0L);
            int i5 = sharedPreferences.getInt("xmsf_vc", 0);
            int i6 = sharedPreferences.getInt("android_vc", 0);
            int i7 = sharedPreferences.getInt("push_bundle_vc", 0);
            HashMap hashMap1 = new HashMap();
            TextHelper.putTwo(i, hashMap1, "off_up_ct", j, "off_dn_ct");
            TextHelper.putTwo(k, hashMap1, "off_ping_ct", m, "off_pong_ct");
            hashMap1.put("off_dur", Long.valueOf(l4));
            hashMap1.put("on_up_ct", Integer.valueOf(n));
            hashMap1.put("on_dn_ct", Integer.valueOf(i1));
            TextHelper.putTwo(i2, hashMap1, "on_ping_ct", i3, "on_pong_ct");
            hashMap1.put("on_dur", Long.valueOf(l5));
            hashMap1.putAll(hashMap);
            hashMap1.put("start_time", Long.valueOf(l1));
            hashMap1.put("end_time", Long.valueOf(l2));
            hashMap1.put("xmsf_vc", Integer.valueOf(i5));
            hashMap1.put("android_vc", Integer.valueOf(i6));
            hashMap1.put("uuid", e1.c((Context)paramXMPushService));
            hashMap1.put("push_bundle_vc", Integer.valueOf(i7));
            // Editor.clear() is applied before the puts in the same editor, whatever their order.
            // So the new window keeps its start time and screen state and drops every counter,
            // including ping_count_* keys left out of the report.
            SharedPreferences.Editor editor = paramXMPushService.getSharedPreferences("sp_power_stats", 0).edit().clear().putLong("start_time", paramLong2).putInt("current_screen_state", paramInt2).putLong("current_screen_state_start_time", paramLong2);
            if (xmsfVersionCode <= 0)
                xmsfVersionCode = getXmsfVersionCode(paramXMPushService);
            editor.putInt("xmsf_vc", xmsfVersionCode).putInt("push_bundle_vc", 0).putInt("android_vc", Build.VERSION.SDK_INT).apply();
            ConfigManager.getInstance(paramXMPushService).reportStats(hashMap1);
        }
    }

    public static void copyFile(File paramFile1, File paramFile2) throws IOException {
        // Copying a file onto itself would truncate it when the output stream opens, before
        // anything was read, so equal absolute paths return early. Otherwise the destination is
        // overwritten, and any IOException reaches the caller.
        if (paramFile1.getAbsolutePath().equals(paramFile2.getAbsolutePath()))
            return;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(paramFile1);
            fileOutputStream = new FileOutputStream(paramFile2);
            byte[] arrayOfByte = new byte[1024];
            while (true) {
                int i = fileInputStream.read(arrayOfByte);
                if (i >= 0) {
                    fileOutputStream.write(arrayOfByte, 0, i);
                    continue;
                }
                break;
            }
        } finally {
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
    public static String getOuid(IBinder paramIBinder, String paramString1, String paramString2) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel1.writeInterfaceToken("com.heytap.openid.IOpenID");
            parcel1.writeString(paramString1);
            parcel1.writeString(paramString2);
            parcel1.writeString("OUID");
            paramIBinder.transact(1, parcel1, parcel2, 0);
            parcel2.readException();
            return parcel2.readString();
        } finally {
            parcel2.recycle();
            parcel1.recycle();
        }
    }

    /**
     * On any failure the input comes back unchanged, so callers cannot assume the result is
     * compressed. Only a gzip result starts with the 0x1f 0x8b header.
     */
    public static byte[] gzip(byte[] paramArrayOfbyte) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gZIPOutputStream.write(paramArrayOfbyte);
            gZIPOutputStream.finish();
            gZIPOutputStream.close();
            byte[] arrayOfByte1 = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return arrayOfByte1;
        } catch (Exception exception) {
            return paramArrayOfbyte;
        }
    }

    /**
     * The buffer is sized from getCachedSize, so that size has to match what writeTo produces.
     * writeToBytes throws if fewer bytes are written.
     */
    public byte[] toByteArray() {
        int size = getCachedSize();
        byte[] arrayOfByte = new byte[size];
        writeToBytes(arrayOfByte, 0, size);
        return arrayOfByte;
    }

    /**
     * A nonzero lastTag after merging means the input stopped at an end-group tag that no start
     * matched. InvalidProtoMessageException is rethrown unchanged. Any other IOException from an
     * in-memory buffer is turned into a RuntimeException.
     */
    public void mergeFromBytes(byte[] paramArrayOfbyte, int paramInt1, int paramInt2) throws InvalidProtoMessageException {
        try {
            ProtoInputStream protoInputStream = new ProtoInputStream(paramArrayOfbyte, paramInt1, paramInt2);
            mergeFrom(protoInputStream);
            if (protoInputStream.lastTag != 0)
                throw new InvalidProtoMessageException("Protocol message end-group tag did not match expected tag.");
        } catch (InvalidProtoMessageException invalidProtoMessageException) {
            throw invalidProtoMessageException;
        } catch (IOException iOException) {
            throw new RuntimeException("Reading from a byte array threw an IOException (should never happen).");
        }
    }

    public void writeToBytes(byte[] paramArrayOfbyte, int paramInt1, int paramInt2) {
        try {
            ProtoOutputStream protoOutputStream = new ProtoOutputStream(paramArrayOfbyte, paramInt1, paramInt2);
            writeTo(protoOutputStream);
            // Every byte of the given range has to be filled. Any space left over means the size
            // and the written data disagree.
            if (protoOutputStream.limit - protoOutputStream.position != 0)
                throw new IllegalStateException("Did not write as much data as expected.");
        } catch (IOException iOException) {
            throw new RuntimeException("Serializing to a byte array threw an IOException (should never happen).");
        }
    }

    public abstract int getCachedSize();

    public abstract int getSerializedSize();

    public abstract ProtoMessage mergeFrom(ProtoInputStream paramProtoInputStream) throws IOException;

    public abstract void writeTo(ProtoOutputStream paramProtoOutputStream) throws IOException;
}
