/*
 * Turns a placeholder key into an extractor that reads that key from a JSONObject; the lookup
 * holds no state, so one instance can serve every caller.
 */
package com.lorradex.template;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Finds the value a placeholder key names in the data. */
public class PlaceholderLookup {

    public interface Extractor {
        Object extract(JSONObject data) throws JSONException;
    }

    // Null for an empty key; a key missing from the data throws JSONException when extracted.
    public Extractor find(String key) {
        return TextUtils.isEmpty(key) ? null : data -> data.get(key);
    }
}
