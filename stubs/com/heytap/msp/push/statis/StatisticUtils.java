// Stand-in for the Heytap push SDK's event statistics (not served by any registry): events are
// logged on the device and sent nowhere.
package com.heytap.msp.push.statis;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;

public final class StatisticUtils {
    private StatisticUtils() {
    }

    public static void statisticEvent(Context context, String eventId) {
        statisticEvent(context, eventId, null);
    }

    public static void statisticEvent(Context context, String eventId, DataMessage message) {
        Log.i("mcssdk-statistic", eventId + (message != null ? " " + message.messageID : ""));
    }
}
