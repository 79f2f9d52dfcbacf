// Stand-in for Umeng's UMConfigure: init records that the app started the SDK with its app key, after which the
// local push service (com.umeng.message.PushAgent) registers. Nothing is sent anywhere, so the channel, device
// type and push secret are taken and not used.
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static volatile String appKey;

    private UMConfigure() {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        if (appKey == null || appKey.trim().isEmpty()) throw new IllegalArgumentException("appKey is empty");
        UMConfigure.appKey = appKey;
    }

    public static boolean getInitStatus() {
        return appKey != null;
    }
}
