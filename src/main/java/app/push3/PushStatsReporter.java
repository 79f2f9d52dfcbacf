package app.push3;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.push.service.XMPushService;

public final class PushStatsReporter implements PacketListener, SlimPacketListener {
    public static volatile PushStatsReporter instance;
    public Context context;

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

    @Override
    public void onPacket(Packet packet) {
        XMPushService service = (XMPushService) this.context;
        if (!Constants.isStatsEnabled(service)) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        boolean connected = NetworkStatus.isConnected(service);
        FrameController.getInstance(service).schedule(new StatsTask(service, currentTimeMillis, connected, 1), 0);
    }

    @Override
    public void onSlimPacket(SlimPacket slimPacket) {
        XMPushService service = (XMPushService) this.context;
        // A PING packet on channel 0 is reported with type 2, anything else with type 1.
        if (slimPacket == null || slimPacket.header.channelId != 0 || !"PING".equals(slimPacket.header.command)) {
            if (!Constants.isStatsEnabled(service)) {
                return;
            }
        } else if (!Constants.isStatsEnabled(service)) {
            return;
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            boolean connected = NetworkStatus.isConnected(service);
            FrameController.getInstance(service).schedule(new StatsTask(service, currentTimeMillis, connected, 2), 0);
            return;
        }
        long currentTimeMillis2 = System.currentTimeMillis();
        boolean connected2 = NetworkStatus.isConnected(service);
        FrameController.getInstance(service).schedule(new StatsTask(service, currentTimeMillis2, connected2, 1), 0);
    }

    public void reportFromIntent(int eventCode, String source, Intent intent) {
        if (intent == null) {
            return;
        }
        String messageId = intent.getStringExtra("messageId");
        report(eventCode, source, TinyDataParser.eventTypeOf(intent.getIntExtra("eventMessageType", -1)), System.currentTimeMillis(), messageId, null);
    }

    public void report(int eventCode, String source, String eventType, long timestamp, String messageId, String extra) {
        if (TextUtils.isEmpty(eventType) || TextUtils.isEmpty(messageId)) {
            return;
        }
        events.EventItem eventItem = new events.EventItem();
        eventItem.primaryCode = 1000;
        eventItem.secondaryCode = 1001;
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

    public void reportCode5001FromIntent(String source, String extra, Intent intent) {
        if (intent == null) {
            return;
        }
        String messageId = intent.getStringExtra("messageId");
        report(5001, source, TinyDataParser.eventTypeOf(intent.getIntExtra("eventMessageType", -1)), System.currentTimeMillis(), messageId, extra);
    }

    public void reportCode5002(String source, String eventType, String messageId, String extra) {
        report(5002, source, eventType, System.currentTimeMillis(), messageId, extra);
    }

    public void submit(events.EventRecord eventRecord) {
        if (eventRecord instanceof events.PerfRecord) {
            events.PerfRecord perfRecord = (events.PerfRecord) eventRecord;
            stats.StatManager Start = stats.StatManager.getInstance(this.context);
            if (Start.getConfig().perfUploadEnabled) {
                Start.executor.execute(new app.dispatch.DispatchTask(Start, perfRecord, 15, false));
                return;
            }
            return;
        } else if (!(eventRecord instanceof events.EventItem)) {
            return;
        } else {
            events.EventItem eventItem = (events.EventItem) eventRecord;
            stats.StatManager Start2 = stats.StatManager.getInstance(this.context);
            if (Start2.getConfig().eventUploadEnabled) {
                Start2.executor.execute(new app.dispatch.DispatchTask(Start2, eventItem, 14, false));
                return;
            }
            return;
        }
    }

    public void reportCode5001(String source, String eventType, String messageId, String extra) {
        report(5001, source, eventType, System.currentTimeMillis(), messageId, extra);
    }
}
