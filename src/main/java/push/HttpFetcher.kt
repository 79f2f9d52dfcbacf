/*
 * Downloads a URL's body as text with 10 s connect and read limits, turning any status but 200
 * into an IOException.
 */
package push

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object HttpFetcher {
    /** GETs [url] and returns the body; a status other than 200 is an IOException. */
    @JvmStatic
    @Throws(IOException::class)
    fun fetch(context: Context?, url: URL): String? {
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            // Reading responseCode sends the request, so the timeouts above must be set before
            // this line to apply to it.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode} from $url")
            return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
    }
}
