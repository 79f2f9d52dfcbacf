/*
 * Builds event records about push messages and queues them for upload through the stats manager.
 * The intent-based methods read the message id and a numeric event message type from extras and
 * map that type to a string. Every report path goes through report, which drops the record when
 * the type or id is empty. It then fills in fixed production, report-type and SDK version values
 * and passes the item to submit. Submit queues performance records and event items as dispatch
 * tasks, each only when the matching upload flag in the stats config is on.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public final class PushStatsReporter {
    public static volatile PushStatsReporter instance;
    public Context context;

    /**
     * Double-checked locking on the volatile field builds a single instance. Only the first
     * caller's context is stored; contexts passed on later calls are ignored.
     */
    public static PushStatsReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (PushStatsReporter.class) {
                if (instance == null) {
                    PushStatsReporter reporter = new PushStatsReporter();
                    reporter.context = context;
                    instance = reporter;
                }
            }
        }
        return instance;
    }

    public void reportFromIntent(int eventCode, String source, Intent intent) {
        if (intent == null) {
            return;
        }
        String messageId = intent.getStringExtra("messageId");
        // When the eventMessageType extra is absent, -1 is passed to the mapper. The timestamp is
        // taken at the moment of this call.
        report(eventCode, source, TinyDataParser.eventTypeOf(intent.getIntExtra("eventMessageType", -1)), System.currentTimeMillis(), messageId, null);
    }

    public void report(int eventCode, String source, String eventType, long timestamp, String messageId, String extra) {
        if (TextUtils.isEmpty(eventType) || TextUtils.isEmpty(messageId)) {
            return;
        }
        stats.EventItem eventItem = new stats.EventItem();
        eventItem.production = 1000;
        eventItem.reportType = 1001;
        eventItem.eventType = eventType;
        eventItem.messageId = messageId;
        eventItem.eventCode = eventCode;
        eventItem.timestamp = timestamp;
        eventItem.extra = extra;
        eventItem.source = source;
        eventItem.sdkVersion = "7_12_4-C";
        submit(eventItem);
    }

    public void reportWithCurrentTime(int eventCode, String source, String eventType, String messageId, String extra) {
        report(eventCode, source, eventType, System.currentTimeMillis(), messageId, extra);
    }

    /**
     * Works like reportFromIntent, but the event code is fixed to 5001 and the caller's extra is
     * kept.
     */
    public void reportCode5001FromIntent(String source, String extra, Intent intent) {
        if (intent == null) {
            return;
        }
        String messageId = intent.getStringExtra("messageId");
        report(5001, source, TinyDataParser.eventTypeOf(intent.getIntExtra("eventMessageType", -1)), System.currentTimeMillis(), messageId, extra);
    }

    /**
     * Same as reportCode5001, but with event code 5002. The current time is used as the timestamp.
     */
    public void reportCode5002(String source, String eventType, String messageId, String extra) {
        report(5002, source, eventType, System.currentTimeMillis(), messageId, extra);
    }

    /**
     * Records that are neither PerfRecord nor EventItem are dropped without notice. Performance
     * records are dispatched with code 15 and event items with code 14, so the two kinds stay
     * apart downstream.
     */
    public void submit(stats.ReportItem eventRecord) {
        if (eventRecord instanceof stats.PerfRecord) {
            stats.PerfRecord perfRecord = (stats.PerfRecord) eventRecord;
            stats.StatManager Start = stats.StatManager.getInstance(this.context);
            if (Start.getConfig().perfUploadEnabled) {
                Start.executor.execute(new app.dispatch.DispatchTask(Start, perfRecord, 15, false));
            }
        } else if (!(eventRecord instanceof stats.EventItem)) {
            return;
        } else {
            stats.EventItem eventItem = (stats.EventItem) eventRecord;
            stats.StatManager Start2 = stats.StatManager.getInstance(this.context);
            if (Start2.getConfig().eventUploadEnabled) {
                Start2.executor.execute(new app.dispatch.DispatchTask(Start2, eventItem, 14, false));
            }
        }
    }

    public void reportCode5001(String source, String eventType, String messageId, String extra) {
        report(5001, source, eventType, System.currentTimeMillis(), messageId, extra);
    }
}
