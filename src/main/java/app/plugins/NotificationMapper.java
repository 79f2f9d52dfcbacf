/*
 * Turns a UMessage into an insertion-ordered map for the Flutter side. Title and body are always
 * present, with null replaced by the empty string, while custom and extra are added only when
 * non-null.
 */
package app.plugins;

import com.umeng.message.entity.UMessage;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class NotificationMapper {
    /**
     * msg must not be null, because its fields are read directly; both callers in
     * NotificationClickHandler check for null first.
     */
    public static LinkedHashMap toMap(UMessage msg) {
        LinkedHashMap map = new LinkedHashMap();
        String title = msg.title;
        map.put("title", title == null ? "" : title);
        String body = msg.text;
        map.put("body", body != null ? body : "");
        String custom = msg.custom;
        if (custom != null) {
            map.put("custom", custom);
        }
        Map extra = msg.extra;
        if (extra != null) {
            map.put("extra", extra);
        }
        return map;
    }
}
