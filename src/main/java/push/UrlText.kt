/*
 * Form-encodes text for URL queries, so "a b&c" becomes "a+b%26c".
 */
package push

import java.net.URLEncoder

object UrlText {
    /** UTF-8 form encoding for a query value. */
    @JvmStatic
    fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
}
