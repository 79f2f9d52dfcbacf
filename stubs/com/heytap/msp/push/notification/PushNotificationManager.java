// Stand-in for the Heytap push SDK's notification manager (not served by any registry): the singleton only.
package com.heytap.msp.push.notification;

public final class PushNotificationManager {
    private static final PushNotificationManager INSTANCE = new PushNotificationManager();

    private PushNotificationManager() {
    }

    public static PushNotificationManager getInstance() {
        return INSTANCE;
    }
}
