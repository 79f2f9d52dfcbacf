/*
 * Finds the Android API level by reflection, leaving null when that lookup throws anything, so the
 * class loads off Android too.
 */
package sdk;

/** The Android SDK level this runs on; null off Android. */
public final class SdkVersion {
    public static final Integer current;

    static {
        Integer sdk = null;
        try {
            sdk = Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null);
        } catch (Throwable ignored) {
        }
        current = sdk;
    }

    private SdkVersion() {
    }
}
