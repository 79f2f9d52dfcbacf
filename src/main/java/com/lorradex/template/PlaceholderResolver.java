/*
 * Swaps a whole-string "${key}" placeholder for the value an extractor, found through the
 * SdkContext lookup, pulls from the JSON data; any miss or error returns the input unchanged.
 */
package com.lorradex.template;

import android.text.TextUtils;

import com.lorradex.core.SdkContext;
import com.lorradex.logging.ErrorLog;

import org.json.JSONObject;

public class PlaceholderResolver {

    // Resolves a "${key}" expression against the given data; anything else is returned unchanged.
    public static String resolve(String src, JSONObject data) {
        if (TextUtils.isEmpty(src) || data == null) {
            return src;
        }
        try {
            if (src.startsWith("${") && src.endsWith("}")) {
                PlaceholderLookup lookup = SdkContext.getInstance().getLookup();
                if (lookup != null) {
                    // Strips the "${" and "}" so "${user.id}" is looked up as "user.id".
                    PlaceholderLookup.Extractor extractor = lookup.find
                            (src.substring(2, src.length() - 1));
                    if (extractor != null) {
                        return (String) extractor.extract(data);
                    }
                }
            }
        } catch (Throwable t) {
            // A non-String result fails the cast and lands here too, then src is returned.
            ErrorLog.log(t);
        }
        return src;
    }
}
