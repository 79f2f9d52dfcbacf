package app.random;

import platform.DefaultPlatformRandom;
import sdk.SdkVersion;

public abstract class ApiLevelCompat {
    public static final PlatformRandom instance;

    static {
        Integer sdkVersion = SdkVersion.current;
        // Below SDK 34 this uses RandomSource; SDK 34 and above, or an unknown version, use the
        // default.
        instance = sdkVersion != null && sdkVersion.intValue() < 34 ? new RandomSource() : new DefaultPlatformRandom();
    }

    public ApiLevelCompat() {
    }

    public ApiLevelCompat(int i) {
    }
}
