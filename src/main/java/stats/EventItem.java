/*
 * A push message event that serialises itself as one JSON object for upload.
 */
package stats;

import org.json.JSONException;
import org.json.JSONObject;

/** A push message event (received, shown, clicked...) for the statistics upload. */
public final class EventItem extends ReportItem {
    public int production;
    public int reportType;
    public String eventType;
    public String messageId;
    public int eventCode;
    public long timestamp;
    public String extra;
    public String source;
    public String sdkVersion;

    @Override
    public JSONObject toJson() throws JSONException {
        // Several keys differ from the fields: messageId goes out as msgId, eventCode as eventId
        // and timestamp as time; org.json drops a key whose value is null, so unset strings are
        // left out.
        return new JSONObject().put("production", production).put("reportType", reportType).put("eventType", eventType)
                .put("msgId", messageId).put("eventId", eventCode).put("time", timestamp).put("extra", extra)
                .put("source", source).put("sdkVersion", sdkVersion);
    }
}
