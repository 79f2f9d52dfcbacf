/*
 * Sends a batch of message statistics to another app's push service in one request. Each stat
 * becomes an object of message id, event id and time inside a JSON array, which is passed as text
 * in an explicit service intent.
 */
package util;

import android.content.Context;
import android.content.Intent;

import com.heytap.msp.push.mode.MessageStat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.push.mcs.PushManager;
import log.McsLog;

/** Sends message statistics to the MCS app in one request (command 12291, extra "list"). */
public final class MessageStatReporter {
    private MessageStatReporter() {
    }

    public static void reportStats(Context context, List<MessageStat> stats) {
        if (context == null || stats == null || stats.isEmpty()) {
            return;
        }
        try {
            JSONArray list = new JSONArray();
            for (MessageStat stat : stats) {
                list.put(new JSONObject().put("messageID", stat.messageId).put("eventID", stat.eventId).put("eventTime", stat.eventTime));
            }
            Intent intent = new Intent(PushManager.SDK_ACTION).setPackage(PushManager.getMcsPackageName(context));
            intent.putExtra("type", 12291);
            intent.putExtra("appPackage", context.getPackageName());
            intent.putExtra("list", list.toString());
            context.startService(intent);
        } catch (JSONException | RuntimeException e) {
            McsLog.error("reportStats: " + e);
        }
    }
}
