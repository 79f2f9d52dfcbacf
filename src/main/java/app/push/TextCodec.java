/*
 * Decodes Base64 with the default flags and reads the bytes as UTF-8. Malformed Base64 makes
 * Base64.decode throw IllegalArgumentException.
 */
package app.push;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** The <s> text of channels 5 and 6: Base64 of UTF-8 text. */
public final class TextCodec {
    private TextCodec() {
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
