/*
 * Picks one PlatformRandom for the process when the class loads: RandomSource if
 * SdkVersion.current is known and below UPSIDE_DOWN_CAKE, otherwise DefaultPlatformRandom.
 */
package app.random;

import android.os.Build;

import platform.DefaultPlatformRandom;
import sdk.SdkVersion;

public abstract class ApiLevelCompat {
    public static final PlatformRandom instance;

    static {
        Integer sdkVersion = SdkVersion.current;
        // Example: a reported version of 33 gives RandomSource, while 34 or a null version gives
        // DefaultPlatformRandom.
        instance = sdkVersion != null && sdkVersion.intValue() < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new RandomSource() : new DefaultPlatformRandom();
    }

    public ApiLevelCompat() {
    }

    public ApiLevelCompat(int i) {
    }
}
