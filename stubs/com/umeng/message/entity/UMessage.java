// Stand-in for Umeng's UMessage: a push message as the click handlers see it (title, text, custom payload and
// extra key/values), read from the plain JSON that the local push service puts in a notification's intent.
package com.umeng.message.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class UMessage {
    public String title;
    public String text;
    public String custom;
    public Map<String, String> extra;

    public UMessage() {
    }

    /** Reads {title, text, custom, extra: {key: value}}; absent members stay null. */
    public UMessage(JSONObject json) {
        title = json.isNull("title") ? null : json.optString("title");
        text = json.isNull("text") ? null : json.optString("text");
        custom = json.isNull("custom") ? null : json.optString("custom");
        JSONObject extras = json.optJSONObject("extra");
        if (extras != null) {
            extra = new LinkedHashMap<>();
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extras.optString(key));
            }
        }
    }
}
