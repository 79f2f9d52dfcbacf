/*
 * Checks whether a uid belongs to one fixed package by asking the package manager.
 */
package security;

import android.content.Context;

public final class CallerVerifier {
    private CallerVerifier() {
    }

    /** Whether the calling uid belongs to the Xiaomi Market app. */
    public static boolean isMarketCaller(Context context, int uid) {
        // A uid may be shared by several packages, so every name is checked; an unknown uid gives
        // null and so false.
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages != null) {
            for (String packageName : packages) {
                if ("com.xiaomi.market".equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
