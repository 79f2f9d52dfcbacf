/*
 * A performance record that writes its counters as one JSON object.
 */
package stats;

import org.json.JSONException;
import org.json.JSONObject;

/** A performance counter (eventCode, type) summed over count reports of value. */
public final class PerfRecord extends ReportItem {
    public int maxSize;
    public int maxCount;
    public int type;
    public String eventCode;
    public String detail;
    public String version;
    public long count;
    public long value;

    @Override
    public JSONObject toJson() throws JSONException {
        // type goes out as code and version as sdkVersion; maxSize and maxCount are never written,
        // and null strings are omitted by org.json.
        return new JSONObject().put("eventId", eventCode).put("code", type).put("detail", detail).put("count", count)
                .put("value", value).put("sdkVersion", version);
    }
}
