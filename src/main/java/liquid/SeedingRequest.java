/*
 * Immutable request carrying a key, a URL and a result callback; only the key and URL travel,
 * packed into a Bundle, while the callback stays with the local object.
 */
package liquid;

import android.os.Bundle;

/** A download the MCS app is asked to prepare: its key, its URL, and who hears the result. */
public final class SeedingRequest {
    public interface Callback {
        /** code 0 is done; anything else failed (-2: not sent). */
        void onResult(String key, int code);
    }

    public final String key;
    public final String url;
    public final Callback callback;

    public SeedingRequest(String key, String url, Callback callback) {
        this.key = key;
        this.url = url;
        this.callback = callback;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        bundle.putString("url", url);
        return bundle;
    }

    @Override
    public String toString() {
        // Key "a" with URL "b" prints as "a=b".
        return key + "=" + url;
    }
}
